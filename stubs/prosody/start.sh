#!/bin/bash
# Starts Prosody on loopback for the chat client (stand-in for the service's servers, see
# README "Server"): installs it where missing, runs it in the background with prosody.cfg.lua
# and a data folder of its own (SERVER_DATA, default /tmp/chat-server), and creates the
# accounts given as user:password arguments.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
DATA=${SERVER_DATA:-/tmp/chat-server}
if ! command -v prosody >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
	service prosody stop >/dev/null 2>&1 || true
fi
mkdir -p "$DATA"
chown -R prosody:prosody "$DATA" 2>/dev/null || true
export SERVER_HOME="$HERE" SERVER_DATA="$DATA"
RUN=""
[ "$(id -u)" = 0 ] && RUN="runuser -u prosody --"
if ! $RUN prosodyctl --config "$HERE/prosody.cfg.lua" status >/dev/null 2>&1; then
	$RUN prosody --config "$HERE/prosody.cfg.lua" -F >"$DATA/console.log" 2>&1 &
	for i in 1 2 3 4 5 6 7 8 9 10; do
		(exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null && break
		sleep 1
	done
fi
for account in "$@"; do
	user=${account%%:*}
	$RUN prosodyctl --config "$HERE/prosody.cfg.lua" register "$user" localhost "${account#*:}" || true
done
