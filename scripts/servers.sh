#!/usr/bin/env bash
# Starts (start) or stops (stop) the stand-in of the app's servers, stubs/PromoServers.java, or
# runs a command with it up (run COMMAND...), and
# makes the settings that point the app at it: target/stub/hosts, maps the app's server hosts to
# 127.0.0.1, and target/stub/trust.p12 holds the stand-in's certificate (pom.xml's argLine).
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stub
hosts="promo-server.example errorreports.example app-backend.example profiles-host.example promo-tools.example"
case "${1:-}" in
start)
  "$0" stop
  mkdir -p $dir
  rm -f $dir/stub.p12 $dir/trust.p12 $dir/stub.cer $dir/reports.txt
  san=$(for h in $hosts localhost; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
    -ext "SAN=${san%,}" -storetype PKCS12 -keystore $dir/stub.p12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $dir/stub.p12 -storepass changeit -file $dir/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $dir/stub.cer -storetype PKCS12 -keystore $dir/trust.p12 -storepass changeit >/dev/null 2>&1
  echo "127.0.0.1 $hosts localhost" > $dir/hosts
  java stubs/PromoServers.java $dir > $dir/server.log 2>&1 &
  echo $! > $dir/server.pid
  for i in $(seq 1 100); do
    grep -q listening $dir/server.log 2>/dev/null && exit 0
    kill -0 "$(cat $dir/server.pid)" 2>/dev/null || break
    sleep 0.2
  done
  cat $dir/server.log; exit 1 ;;
stop)
  [ -f $dir/server.pid ] && kill "$(cat $dir/server.pid)" 2>/dev/null || true
  rm -f $dir/server.pid ;;
run)
  shift
  "$0" start
  status=0
  "$@" || status=$?
  "$0" stop
  exit $status ;;
*) echo "usage: $0 start|stop|run COMMAND..."; exit 2 ;;
esac
