#!/usr/bin/env bash
# Makes the stand-in server's TLS key store (self-signed, for the app's fixed host names) with the
# JDK's keytool, unless it exists. Usage: stubs/keystore.sh [path, default target/stubs.jks]
set -e
cd "$(dirname "$0")/.."
store=${1:-target/stubs.jks}
[ -f "$store" ] && exit 0
mkdir -p "$(dirname "$store")"
keytool -genkeypair -noprompt -keystore "$store" -storetype JKS -storepass changeit -keypass changeit \
    -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend.service.example" \
    -ext "SAN=dns:backend.service.example,dns:graph.facebook.com,dns:maps.googleapis.com,dns:pubsub.pubnub.com,dns:*.pubnub.com,dns:localhost,ip:127.0.0.1"
