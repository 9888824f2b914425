# Sourced by scripts/jvm/bin/java and the start command: starts the stand-in servers of stubs/servers inside
# the namespace $NS (helpers in_ns, $RUN, $JAVA, PIDS and EXTRA come from the caller).
wait_port() { in_ns bash -c "for i in \$(seq 150); do (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && exit 0; sleep 0.2; done; exit 1"; }
# Wireless relay (stubs/servers/RelayServer.java), for WirelessRelay through quarilix.relayOrigin.
in_ns "$JAVA" "$ROOT/stubs/servers/RelayServer.java" 8701 > "$RUN/relay.log" 2>&1 &
PIDS+=($!)
wait_port 8701
EXTRA+=(-Dquarilix.relayOrigin=http://127.0.0.1:8701)
# Device-link and allowance services (stubs/servers/AccountServices.java) on 127.0.0.1:443, reached under
# their fixed host names through a hosts file and a certificate made for this run.
KEYTOOL="$(dirname "$JAVA")/keytool"
"$KEYTOOL" -genkeypair -keystore "$RUN/account.p12" -storepass quarilix -alias account -keyalg EC -validity 2 \
  -dname CN=device-link.example -ext SAN=dns:device-link.example,dns:allowance-service.example,dns:localhost >/dev/null 2>&1
"$KEYTOOL" -exportcert -keystore "$RUN/account.p12" -storepass quarilix -alias account -file "$RUN/account.cer" >/dev/null 2>&1
"$KEYTOOL" -importcert -noprompt -keystore "$RUN/trust.p12" -storepass quarilix -alias account -file "$RUN/account.cer" >/dev/null 2>&1
echo "127.0.0.1 localhost $(hostname) device-link.example allowance-service.example" >> "$RUN/hosts"
in_ns "$JAVA" "$ROOT/stubs/servers/AccountServices.java" "$RUN/account.p12" quarilix > "$RUN/account.log" 2>&1 &
PIDS+=($!)
wait_port 443
EXTRA+=(-Djdk.net.hosts.file="$RUN/hosts" -Djavax.net.ssl.trustStore="$RUN/trust.p12" -Djavax.net.ssl.trustStorePassword=quarilix)
