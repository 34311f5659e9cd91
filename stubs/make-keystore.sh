#!/bin/sh
# Makes the stand-in server's TLS key and certificate (also the app JVM's trust store) at PATH,
# unless the file already exists. Usage: stubs/make-keystore.sh [PATH]  (default target/stub-keystore.p12)
set -e
KS="${1:-target/stub-keystore.p12}"
[ -f "$KS" ] && exit 0
KEYTOOL=keytool
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KEYTOOL="$JAVA_HOME/bin/keytool"
mkdir -p "$(dirname "$KS")"
"$KEYTOOL" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$KS" -storepass changeit -keypass changeit -dname CN=cms.ride-service.example \
    -ext SAN=dns:cms.ride-service.example,dns:maps.googleapis.com,dns:reports.example,dns:localhost,ip:127.0.0.1
