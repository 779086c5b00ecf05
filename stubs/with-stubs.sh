#!/usr/bin/env bash
# Runs CMD... with the stand-in servers of stubs/StandInServers.java up: makes the TLS stores in
# stubs/tls/ when missing, exports the variables the library reads, starts the stand-in, waits for
# its ports, runs the command and stops the stand-in on exit.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
tls=$stubs/tls
password=stand-in-stores
# the trust store has a password of its own, so that a mix-up of the two passwords shows
trust_password=stand-in-trust
mkdir -p "$tls"
if [ ! -f "$tls/keystore.p12" ] || ! keytool -list -keystore "$tls/truststore.p12" -storepass "$trust_password" >/dev/null 2>&1; then
  rm -f "$tls/keystore.p12" "$tls/truststore.p12" "$tls/stand-in.crt"
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:ws-ingress,dns:mnc-admin,dns:userprofile.example,dns:nspos-keycloak,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$tls/keystore.p12" -storepass "$password" -keypass "$password"
  keytool -exportcert -rfc -alias stand-in -keystore "$tls/keystore.p12" -storepass "$password" -file "$tls/stand-in.crt"
  keytool -importcert -noprompt -alias stand-in -file "$tls/stand-in.crt" \
    -storetype PKCS12 -keystore "$tls/truststore.p12" -storepass "$trust_password"
fi
export SSO_CLIENT_EXTERNAL_KEYSTORE=$tls/keystore.p12
export SSO_CLIENT_EXTERNAL_TRUSTSTORE=$tls/truststore.p12
export SSL_EXTERNAL_KEYSTORE_PASSWORD=$password
export SSL_EXTERNAL_TRUSTSTORE_PASSWORD=$trust_password
export INGRESS_IP=localhost
export INGRESS_MAIN_PORT=8443

java "-Djdk.net.hosts.file=$stubs/hosts" "$stubs/StandInServers.java" "$stubs/users.properties" >"$tls/stand-in.log" 2>&1 &
stand_in=$!
trap 'kill $stand_in 2>/dev/null || true' EXIT
for port in 8443 8548; do
  for _ in $(seq 120); do
    if (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; then break; fi
    kill -0 $stand_in 2>/dev/null || { cat "$tls/stand-in.log"; exit 1; }
    sleep 0.5
  done
done
"$@"
