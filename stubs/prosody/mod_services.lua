-- Stand-in for the chat service's own servers: what the chat client asks of them and what Prosody
-- has no module for. Loaded on the VirtualHost of stubs/prosody/prosody.cfg.lua.
--  * iq <query xmlns="urn:x-client:services" name="FEATURE"> with <item key="K">V</item> items:
--    a set stores the items under the user and FEATURE (key "remove" deletes), every request is
--    answered with what is stored (phone number, e-mail, preferences, community accounts, update
--    url, invitations), else with the server's setting services_FEATURE (the mobile networks, the
--    languages, the group size: prosody.cfg.lua). Features with work of their own: "call" (the
--    callee's stored number to dial, a missed call for the callee, pushed to a callee who is
--    online), "buzz" (a message to the contact), "missed" (the calls and messages missed while
--    offline), "media" (files and voice messages: upload in chunks, a message telling the
--    recipients, download in chunks, a saved copy for the user; an upload to
--    "avatar" becomes the vCard photo, which a profile save keeps, and the contacts are told).
--  * on the room service (loaded there too): the occupants of a room, as its disco#items; the
--    most people a room holds (services_room_size, in the room's disco#info).
--  * presence carrying <invisible xmlns="urn:x-client:invisible"/>: the session is online but its
--    presence goes to no contact.
--  * HTTP under /webreg: captcha (PNG with a random code), register (creates the account),
--    verify (is a phone number stored), avatar (the vCard photo).
local st = require "util.stanza";
local jid = require "util.jid";
local usermanager = require "core.usermanager";
local rostermanager = require "core.rostermanager";
local base64 = require "util.encodings".base64;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local hashes = require "util.hashes";
local http = require "util.http";
local uuid = require "util.uuid";

local NS = "urn:x-client:services";
local host = module.host;

if module:get_host_type() == "component" then
	-- On the room service: a room's disco#items lists the people in it to its occupants
	-- (Prosody lists none).
	module:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", function (event)
		local room = prosody.hosts[host].modules.muc.get_room_from_jid(event.stanza.attr.to);
		if not room or not room:get_occupant_by_real_jid(event.stanza.attr.from) then return; end
		local reply = st.reply(event.stanza):query("http://jabber.org/protocol/disco#items");
		for nick in room:each_occupant() do reply:tag("item", { jid = nick, name = jid.resource(nick) }):up(); end
		event.origin.send(reply);
		return true;
	end, 1);
	-- The most people a room holds (setting services_room_size): shown in its info (the room
	-- list's counts), and a join beyond it is refused as XEP-0045 does.
	local size = module:get_option_number("services_room_size", 20);
	module:hook("muc-disco#info", function (event)
		table.insert(event.form, { name = "muc#roomconfig_maxusers", label = "Maximum number of occupants" });
		event.formdata["muc#roomconfig_maxusers"] = tostring(size);
	end);
	module:hook("muc-occupant-pre-join", function (event)
		if require "util.iterators".count(event.room:each_occupant()) >= size then
			event.origin.send(st.error_reply(event.stanza, "cancel", "service-unavailable", nil, event.room.jid));
			return true;
		end
	end);
	return;
end

local store = module:open_store("services");
local vcards = module:open_store("vcard");
local media = {}; -- uploads by id: to, name, size, length (ms), text, chunks
local captchas = {}; -- answers by session id
local told = {}; -- the caller an online callee was last told of, by the callee's bare JID

local function load(user) return store:get(user) or {}; end

local function items(reply, t)
	for k, v in pairs(t or {}) do
		if type(v) == "table" then -- missed entries
			reply:tag("item", { key = "id", id = k, jid = v.jid, kind = v.kind, stamp = v.stamp, media = v.media }):text(v.text or ""):up();
		else
			reply:tag("item", { key = k }):text(v):up();
		end
	end
	return reply;
end

-- The sessions of a bare JID, by resource (none while it is offline).
local function sessions(bare)
	local user = prosody.bare_sessions[bare];
	return user and user.sessions or {};
end

local function online(bare) return next(sessions(bare)) ~= nil; end

-- Stores a missed call or message for to, stamped now; answers its id.
local function add_missed(to, entry)
	entry.stamp = os.date("!%Y-%m-%dT%H:%M:%SZ");
	local node = jid.split(to);
	local data = load(node);
	local id = uuid.generate();
	data.missed = data.missed or {};
	data.missed[id] = entry;
	store:set(node, data);
	return id;
end

local function push(to, id, t)
	module:send(items(st.iq({ type = "set", from = host, to = to, id = id }):tag("query", { xmlns = NS, name = "media" }), t));
end

local function fetch_next(m, to, id)
	m.sent = (m.sent or 0) + 1;
	if m.chunks[m.sent] then
		push(to, id, { seq = tostring(m.sent - 1), data = m.chunks[m.sent] });
	else
		push(to, id, { ["end"] = "true" });
	end
end

-- The bytes of an upload (its chunks are base64 each).
local function bytes(m)
	local parts = {};
	for i, part in ipairs(m.chunks) do parts[i] = base64.decode(part); end
	return table.concat(parts);
end

local function set_avatar(user, m)
	local data = bytes(m);
	local vcard = vcards:get(user) and st.deserialize(vcards:get(user)) or st.stanza("vCard", { xmlns = "vcard-temp" });
	vcard:maptags(function (tag) if tag.name == "PHOTO" then return nil; end return tag; end);
	vcard:tag("PHOTO"):tag("BINVAL"):text(base64.encode(data)):up():up();
	vcards:set(user, st.preserialize(vcard));
	local hash = hashes.sha1(data, true);
	module:send(st.iq({ type = "set", from = host, to = user.."@"..host, id = "avatar" }):tag("avatar", { xmlns = NS }));
	for contact, item in pairs(rostermanager.load_roster(user, host) or {}) do
		if contact and (item.subscription == "both" or item.subscription == "from") then
			for _, session in pairs(sessions(contact)) do
				module:send(st.iq({ type = "set", from = host, to = session.full_jid, id = "avatar" })
					:tag("avatar", { xmlns = NS, jid = user.."@"..host, md5 = hash }));
			end
		end
	end
end

-- Tells each of the recipients (JIDs separated by spaces) of the upload id from origin's user: a
-- message with the notice of the file or voice message (length in seconds) and its description,
-- which reaches one who is offline at the next sign-in. The upload stays until each declined it.
local function deliver(origin, recipients, m, id)
	for to in (recipients or ""):gmatch("%S+") do
		m.left[jid.bare(to)] = true;
		module:send(st.message({ from = origin.username.."@"..host, to = to })
			:tag("x", { xmlns = NS, type = m.length and "voicemessage" or "file", id = id, size = m.size,
				length = m.length and tostring((tonumber(m.length) + 500) // 1000) }):up()
			:tag("body"):text(m.text));
	end
end

local function media_request(origin, stanza, f)
	if f.folder and not f.seq then -- a new upload, or the picker type of one
		local m = media[f.folder] or { chunks = {}, left = {} };
		media[f.folder] = m;
		m.to, m.name, m.size, m.length, m.text = f.to or m.to, f.name or m.name, f.sequence or m.size,
			f.length or m.length, f.description or m.text;
		return { folder = f.folder };
	elseif f.folder then -- a chunk; an empty one ends the upload
		local m = media[f.folder];
		if not m then return nil, "item-not-found"; end
		if f.data and f.data ~= "" then
			m.chunks[#m.chunks + 1] = f.data;
		elseif m.to == "avatar" then
			set_avatar(origin.username, m);
		else -- the recipients ask for it by its name (made unique)
			local id = media[m.name] and f.folder.."-"..m.name or m.name;
			media[f.folder], media[id] = nil, m;
			deliver(origin, m.to, m, id);
		end
		return { folder = f.folder };
	elseif f.fetch then -- a download: the first push announces the length
		local m = media[f.fetch];
		if not m then return nil, "item-not-found"; end
		m.sent = 0;
		origin.send(st.reply(stanza));
		push(origin.full_jid, f.fetch, { length = tostring(#bytes(m)) });
		return false;
	elseif f.next then
		local m = media[f.next];
		if not m then return nil, "item-not-found"; end
		origin.send(st.reply(stanza));
		fetch_next(m, origin.full_jid, f.next);
		return false;
	elseif f.forward then
		local m = media[f.forward];
		if not m then return nil, "item-not-found"; end
		deliver(origin, f.to, m, f.forward);
		return {};
	elseif f.done then -- the end of a download was taken
		origin.send(st.reply(stanza));
		push(origin.full_jid, f.done, { complete = "true" });
		return false;
	elseif f.keep then -- saved: the user's copy of the bytes
		local m = media[f.keep];
		if not m then return nil, "item-not-found"; end
		local data = load(origin.username);
		data.saved = data.saved or {};
		data.saved[f.keep] = base64.encode(bytes(m));
		store:set(origin.username, data);
		return {};
	elseif f.delete then -- declined by this recipient
		local m = media[f.delete] or { left = {} };
		m.left[origin.username.."@"..host] = nil;
		if not next(m.left) then media[f.delete] = nil; end
		return {};
	end
	return {}; -- cancel: nothing more to send
end

local function handle(event)
	local origin, stanza = event.origin, event.stanza;
	local q = stanza.tags[1];
	local name = q.attr.name or "";
	local f = {};
	for item in q:childtags("item") do f[item.attr.key] = item:get_text(); end
	local user = origin.username;
	local data = load(user);
	local answer, err;
	if name == "media" then
		answer, err = media_request(origin, stanza, f);
		if answer == false then return true; end
	elseif name == "call" then
		answer = { group = f.group };
		if f.action then
			answer = {};
		else
			for callee in (f.jid or ""):gmatch("%S+") do
				local number = (load(jid.split(callee)).number or {}).number;
				local bare, entry = jid.bare(callee), { jid = user.."@"..host, kind = "call" };
				if told[entry.jid] == bare then -- the answer to the call the user was told of
					told[entry.jid] = nil;
				else -- a missed call; a callee who is online is told at once, in each session
					local id = add_missed(callee, entry);
					told[bare] = online(bare) and entry.jid or nil;
					for _, session in pairs(sessions(bare)) do
						module:send(items(st.iq({ type = "set", from = host, to = session.full_jid, id = "missed" })
							:tag("query", { xmlns = NS, name = "missed" }), { [id] = entry }));
					end
				end
				answer.number = answer.number or number;
				answer.jid = answer.jid or callee;
			end
			if not answer.number then err = "item-not-found"; end
		end
	elseif name == "buzz" then
		module:send(st.message({ type = "chat", from = origin.full_jid, to = f.jid }):tag("body"):text(f.text or ""));
		if not online(jid.bare(f.jid)) then
			add_missed(f.jid, { jid = user.."@"..host, kind = f.kind, text = f.text });
		end
		answer = {};
	elseif name == "missed" then
		data.missed = data.missed or {};
		if f.remove then data.missed[f.remove] = nil; store:set(user, data); end
		answer = data.missed;
	else
		local t = data[name] or stanza.attr.type == "get" and module:get_option("services_"..name) or {};
		if stanza.attr.type == "set" then
			if f.remove then
				t = {};
			else
				for k, v in pairs(f) do t[k] = v; end
			end
			data[name] = next(t) and t or nil;
			store:set(user, data);
		end
		answer = t;
	end
	if err then
		origin.send(st.error_reply(stanza, "cancel", err));
	else
		origin.send(items(st.reply(stanza):tag("query", { xmlns = NS, name = name }), answer));
	end
	return true;
end

module:hook("iq-get/host/"..NS..":query", handle);
module:hook("iq-set/host/"..NS..":query", handle);

-- A profile save sends the own vCard's fields only; the stored picture goes into it before
-- mod_vcard replaces the stored vCard.
module:hook("iq/bare/vcard-temp:vCard", function (event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "set" or stanza.attr.to then return; end
	local stored = vcards:get(event.origin.username);
	local photo = stored and st.deserialize(stored):get_child("PHOTO");
	if photo and not stanza.tags[1]:get_child("PHOTO") then stanza.tags[1]:add_child(photo); end
end, 1);

-- Invisible presence: the session counts as online (messages reach it, contacts are probed),
-- but the presence is sent to nobody.
module:hook("presence/bare", function (event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or stanza.attr.to or not stanza:get_child("invisible", "urn:x-client:invisible") then return; end
	local first = not origin.presence;
	origin.presence = stanza;
	if first then
		for contact, item in pairs(origin.roster or {}) do
			if contact and (item.subscription == "both" or item.subscription == "to") then
				module:send(st.presence({ from = origin.full_jid, to = contact, type = "probe" }));
			end
		end
		module:fire_event("message/offline/broadcast", { origin = origin });
	end
	return true;
end, 10);

-- HTTP side channel.

-- A grey PNG of the code's digits (3x5 font, scaled), zlib data in stored blocks.
local FONT = { "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
	"111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };

local function crc32(s)
	local crc = 0xFFFFFFFF;
	for i = 1, #s do
		crc = crc ~ s:byte(i);
		for _ = 1, 8 do crc = (crc >> 1) ~ (0xEDB88320 & -(crc & 1)); end
	end
	return crc ~ 0xFFFFFFFF;
end

local function chunk(kind, body)
	return string.pack(">I4", #body)..kind..body..string.pack(">I4", crc32(kind..body));
end

local function png(code, w, h)
	local scale = math.max(1, math.min(w // (#code * 4 + 1), h // 7));
	local rows = {};
	for y = 0, h - 1 do
		local row = { "\0" };
		for x = 0, w - 1 do
			local cx, cy = x // scale - 1, y // scale - 1;
			local d, dx = cx // 4 + 1, cx % 4;
			local on = cx >= 0 and cy >= 0 and cy < 5 and dx < 3 and d <= #code
				and FONT[tonumber(code:sub(d, d)) + 1]:sub(cy * 3 + dx + 1, cy * 3 + dx + 1) == "1";
			row[#row + 1] = on and "\0" or "\255";
		end
		rows[#rows + 1] = table.concat(row);
	end
	local raw = table.concat(rows);
	local a, b = 1, 0;
	for i = 1, #raw do a = (a + raw:byte(i)) % 65521; b = (b + a) % 65521; end
	local z = { "\120\1" };
	for i = 1, #raw, 65535 do
		local part = raw:sub(i, i + 65534);
		z[#z + 1] = string.pack("<BI2I2", i + 65535 > #raw and 1 or 0, #part, #part ~ 0xFFFF)..part;
	end
	z[#z + 1] = string.pack(">I4", (b << 16) | a);
	return "\137PNG\r\n\26\n"..chunk("IHDR", string.pack(">I4I4BBBBB", w, h, 8, 0, 0, 0, 0))
		..chunk("IDAT", table.concat(z))..chunk("IEND", "");
end

local function number_known(number)
	for user in usermanager.users(host) do
		if (load(user).number or {}).number == number then return true; end
	end
	return false;
end

-- The parameters of a GET request.
local function query(event) return http.formdecode(event.request.url.query or "") or {}; end

module:depends("http");
module:provides("http", {
	default_path = "/webreg";
	route = {
		["GET /captcha"] = function (event)
			local q = query(event);
			local w, h = math.min(tonumber(q.width) or 120, 240), math.min(tonumber(q.height) or 50, 120);
			local code = tostring(math.random(1000, 9999));
			local sid = uuid.generate();
			captchas[sid] = code;
			event.response.headers["Session-Id"] = sid;
			event.response.headers.content_type = "image/png";
			return png(code, w, h);
		end;
		["POST /register"] = function (event)
			local f = http.formdecode(event.request.body or "") or {};
			if not f.sid or not captchas[f.sid] then return "408"; end
			if f.captcha ~= captchas[f.sid] then return "403"; end
			captchas[f.sid] = nil;
			local user = nodeprep(f.username or "");
			if not user or user == "" or not f.password or f.password == "" then return "400"; end
			if usermanager.user_exists(user, host) then return "409"; end
			return usermanager.create_user(user, f.password, host) and "OK" or "500";
		end;
		["GET /verify"] = function (event)
			local q = query(event);
			return number_known(q.number) and "<result>known</result>" or "<error>unknown</error>";
		end;
		["GET /avatar"] = function (event)
			local q = query(event);
			local user = jid.split(q.jid or "");
			local vcard = user and vcards:get(user);
			local photo = vcard and st.deserialize(vcard):get_child("PHOTO");
			local binval = photo and photo:get_child_text("BINVAL");
			local data = binval and base64.decode((binval:gsub("%s", "")));
			local hash = data and hashes.sha1(data, true);
			if not data or hash == q.hash then
				event.response.status_code = 304;
				return "";
			end
			event.response.headers["Content-MD5"] = hash;
			event.response.headers.content_type = "image/png";
			return data;
		end;
	};
});
