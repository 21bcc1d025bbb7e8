-- Configuration for Debian's prosody, the XMPP server online play uses (stubs/prosody.sh starts it).
-- Loopback only: players log in anonymously on 127.0.0.1:5299 and wait in the lobby, a chat room
-- on conference.localhost (mpf.u in the score server's properties), so no TLS and no server links.

-- Launchers and CI may run as root in a container; prosody refuses that unless told.
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_ports = { 5299 }
c2s_require_encryption = false
-- No other server is ever reached, and no HTTP or component ports are opened.
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }
-- roster: Smack asks every login for its (here empty) contact list.
modules_enabled = { "saslauth", "disco", "roster" }

data_path = "/tmp/word-prosody/data"
-- No certificates: nothing here speaks TLS.
certificates = "/tmp/word-prosody/data"
pidfile = "/tmp/word-prosody/prosody.pid"
log = { info = "/tmp/word-prosody/prosody.log" }

VirtualHost "localhost"
	-- Each connection gets a fresh random address; the game keeps its own user ids.
	authentication = "anonymous"

Component "conference.localhost" "muc"
	-- The lobby room is made by whoever enters it first and goes away when the last player leaves.
	restrict_room_creation = false
	-- Players entering together must not find the room locked while its maker configures it.
	muc_room_locking = false
