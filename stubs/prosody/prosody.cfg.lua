-- Prosody for the chat client, loopback only (see README, "Server"). start.sh exports
-- SERVER_HOME (this folder, for mod_services) and SERVER_DATA (a data folder of its own).
admins = { }
plugin_paths = { ENV_SERVER_HOME }
modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "register"; "blocklist"; "offline";
	"ping"; "time"; "uptime"; "version"; "bosh"; "services";
}
modules_disabled = { "s2s"; "tls"; }
data_path = ENV_SERVER_DATA
pidfile = ENV_SERVER_DATA.."/prosody.pid"
log = { info = ENV_SERVER_DATA.."/prosody.log"; error = "*console"; }
certificates = ENV_SERVER_DATA
authentication = "internal_hashed"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { 8080 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
http_paths = { bosh = "/http-bind"; services = "/webreg" }
http_default_host = "localhost"

consider_bosh_secure = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
min_seconds_between_registrations = 0
bosh_max_inactivity = 60
bosh_max_polling = 5

VirtualHost "localhost"
	-- mod_services: the mobile networks a phone number can be on, the languages of an SMS
	-- invitation, and the most people in a group chat or call
	services_networks = { ["1"] = "Mobile network" }
	services_languages = { eng = "English", deu = "German", fra = "French" }
	services_limits = { group = "10" }
Component "conference.localhost" "muc"
	muc_room_locking = false
	muc_room_default_public = true
	modules_enabled = { "services" }
