#!/usr/bin/env bash
# For the replacement backend (stubs/host): a certificate for the app's backend host names, the
# trust store the JVM is given, and a hosts file that maps those names to this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/host
names="app.shipping.example shipment.shipping.example test.shipping.example jp.shipping.example sg.shipping.example"
mkdir -p $d
echo "127.0.0.1 localhost $names" > $d/hosts
[[ -f $d/trust.p12 ]] && exit 0
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=app.shipping.example" \
  -ext "SAN=${san%,}" -storetype PKCS12 -keystore $d/server.p12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias backend -keystore $d/server.p12 -storepass changeit -file $d/server.cer 2>/dev/null
keytool -importcert -noprompt -alias backend -file $d/server.cer -storetype PKCS12 -keystore $d/trust.p12 \
  -storepass changeit 2>/dev/null
