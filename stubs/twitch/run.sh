#!/usr/bin/env bash
# Starts the Twitch stand-in for one app and one streamer: bash stubs/twitch/run.sh <client-id> <client-secret> <streamer>
# It binds port 443 of 127.0.0.2 and 127.0.0.3, so it runs as root. Console: "say <viewer> <text>", "ping".
set -euo pipefail
top=$(cd "$(dirname "$0")/../.." && pwd)
(cd "$top" && mvn -q -B -DskipTests package)
cd "$top/stubs/twitch"
exec java -cp "target/classes:$(cat target/classpath.txt)" twitch.stub.TwitchStub target/tls "$@"
