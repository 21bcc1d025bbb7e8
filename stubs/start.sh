#!/bin/bash
# Starts the app as a phone would: builds it if needed, starts the stand-in servers it talks to
# (the score server and prosody, shared by every launcher on this machine), then runs the launcher
# that plays the phone, taking the user's actions from the script file given, or standard input.
#   bash stubs/start.sh [script]
set -e
cd "$(dirname "$0")/.."
mkdir -p target

# Two launchers started together build once: the second waits for the first.
(
	flock 9
	if [ ! -f target/.built ] || [ -n "$(find pom.xml src stubs -newer target/.built -print -quit)" ]; then
		echo "building..." >&2
		# Maven's own output (errors only, with -q) goes with the build message, not the session's.
		{ mvn -B -q -o test-compile || mvn -B -q test-compile; } >&2
		touch target/.built
	fi
) 9>target/.build.lock

CP="target/classes:target/test-classes:target/aar/classes.jar:$(cat target/classpath.txt)"

# The score server stand-in, unless one already answers on its port.
if ! (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null; then
	if [ -f target/test-classes/stubs/ScoreServer.class ]; then
		nohup java -cp "$CP" stubs.ScoreServer 8765 stubs/server.properties >target/scoreserver.log 2>&1 &
		for i in $(seq 50); do
			(exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break
			sleep 0.2
		done
	else
		echo "no score server stand-in yet: the app runs without one" >&2
	fi
fi

# prosody, the XMPP server for online play, with its configuration from stubs/.
if [ -f stubs/prosody.sh ]; then
	bash stubs/prosody.sh
else
	echo "no prosody configuration yet: online play has no server" >&2
fi

exec java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" stubs.Launcher "$@"
