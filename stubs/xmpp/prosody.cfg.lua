-- A stand-in for the app's chat server, which can't be had: Debian's prosody, run by stubs/start
-- (from the repo root, so the paths below are under its target/). One VirtualHost, the host and
-- domain the app's MainService uses (prilario.chat); no certificates, so no STARTTLS is offered
-- (the app's trust store could not pass a self-signed one); plain login without TLS; in-band
-- registration, through which the stub server gives every user its account (userID, loginToken).
pidfile = "../prosody.pid" -- relative to data_path: target/xmpp/prosody.pid
data_path = "target/xmpp/data"
run_as_root = true
log = { info = "target/xmpp/prosody.log" }
modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "ping"; "posix"; "offline" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
authentication = "internal_plain"
certificates = "../../target/xmpp" -- none there (relative to this file): no TLS
VirtualHost (ENV_PRILARIO_CHAT or "127.0.0.1") -- prilario.chat, from stubs/start
