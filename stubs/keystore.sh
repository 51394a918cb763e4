#!/bin/sh
# Makes the stand-in server's self-signed key pair, with every host of stubs/hosts as a subject
# alternative name, and a trust store holding its certificate.
# Usage: sh stubs/keystore.sh [output directory, default target/stubs] [password, default standin]
set -e
hosts="$(dirname "$0")/hosts"
out="${1:-target/stubs}"
pass="${2:-standin}"
if [ -f "$out/keystore.p12" ] && [ -f "$out/truststore.p12" ] && [ "$out/keystore.p12" -nt "$hosts" ]; then
    exit 0
fi
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/standin.crt"
san="$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
    -ext "SAN=$san" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias standin -rfc -file "$out/standin.crt" -keystore "$out/keystore.p12" -storepass "$pass"
keytool -importcert -noprompt -alias standin -file "$out/standin.crt" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass "$pass"
