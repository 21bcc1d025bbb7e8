#!/bin/bash
# Starts Debian's prosody (the XMPP server online play uses) with stubs/prosody/prosody.cfg.lua in
# the background, unless something already listens on 127.0.0.1:5299; then waits until the port
# accepts connections. Safe to call more than once (start script, CI, tests).
cd "$(dirname "$0")/.." || exit 1
up() { (exec 3<>/dev/tcp/127.0.0.1/5299) 2>/dev/null; }
up && exit 0
mkdir -p /tmp/word-prosody/data
# A lock keeps two callers at once from starting two servers.
exec 9>/tmp/word-prosody/start.lock
flock -w 20 9
if ! up; then
	# The server must not inherit the lock, or it would hold it for as long as it runs.
	prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" -D 9>&-
fi
for i in $(seq 1 100); do
	up && exit 0
	sleep 0.1
done
echo "prosody did not start: see /tmp/word-prosody/prosody.log" >&2
exit 1
