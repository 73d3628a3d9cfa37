#!/usr/bin/env bash
# Builds the mod and starts the game stand-in with it, in a game folder of its own (default: run/).
# Type the player's lines: "/twitch connect", "key 67" (the key C), ...
set -euo pipefail
top=$(cd "$(dirname "$0")/../.." && pwd)
game=$(realpath -m "${1:-$top/run}")
(cd "$top" && mvn -q -B -DskipTests package)
mkdir -p "$game/resourcepacks"
[ -d "$game/resourcepacks/emotePack1.21" ] || cp -r "$top/neoforge/resourcepacks/emotePack1.21" "$game/resourcepacks/"
# Twitch's host names lead to the Twitch stand-in, once it has written its hosts file and certificate
tls=$top/stubs/twitch/target/tls
twitch=()
if [ -f "$tls/hosts" ] && [ -f "$tls/truststore.p12" ]; then
    twitch=(-Djdk.net.hosts.file="$tls/hosts" -Djavax.net.ssl.trustStore="$tls/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit)
fi
cd "$game"
exec java "${twitch[@]}" -cp "$top/neoforge/target/classes:$(cat "$top/neoforge/target/classpath.txt")" net.minecraft.client.main.Main
