#!/usr/bin/env bash
# Makes the local servers' key and self-signed certificate for every name in stubs/server/hosts
# (run by Maven before the tests).  $1 = project base dir, $2 = build dir (target)
# Output: $2/server-keystore.p12 (password changeit): server.LocalServers serves https with it and the test JVM
# trusts it (-Djavax.net.ssl.trustStore).
set -euo pipefail
HOSTS=$1/stubs/server/hosts; OUT=$2/server-keystore.p12
[ "$OUT" -nt "$HOSTS" ] && exit 0
SAN=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$HOSTS")
mkdir -p "$2"; rm -f "$OUT"
keytool -genkeypair -keystore "$OUT" -storetype PKCS12 -storepass changeit -alias local -keyalg RSA -keysize 2048 \
  -validity 3650 -dname "CN=local servers" -ext "SAN=$SAN" -noprompt
