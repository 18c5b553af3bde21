#!/usr/bin/env bash
# Start command: runs LoadJpg.jnlp in IcedTea-Web's javaws against the camera stand-in,
# stubs/ImageServer.java, on port 9123 with the JNLP's ID and PASSWORD.
# Usage: stubs/run-viewer.sh PICTURE...   (needs Debian's icedtea-netx and a display)
set -eu
[ $# -ge 1 ] || { echo "usage: $0 PICTURE..." >&2; exit 2; }
top=$(cd "$(dirname "$0")/.." && pwd)
[ -f "$top/target/LoadJpg.jar" ] || (cd "$top" && mvn -B -q package -DskipTests)
param() { sed -n "s/.*name=\"$1\" value=\"\([^\"]*\)\".*/\1/p" "$top/LoadJpg.jnlp"; }
config=$(mktemp -d)
java "$top/stubs/ImageServer.java" 9123 2 "$(param ID)" "$(param PASSWORD)" "$@" &
server=$!
trap 'kill $server 2>/dev/null; rm -rf "$config"' EXIT
# IcedTea-Web lets the applet connect only where it was loaded from: grant the image port.
mkdir "$config/icedtea-web"
echo 'grant { permission java.net.SocketPermission "localhost:9123", "connect,resolve"; };' > "$config/icedtea-web/LoadJpg.policy"
echo "deployment.system.security.policy=file:$config/icedtea-web/LoadJpg.policy" > "$config/icedtea-web/deployment.properties"
XDG_CONFIG_HOME=$config javaws -Xnofork "$top/LoadJpg.jnlp"
