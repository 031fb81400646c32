#!/usr/bin/env bash
# Runs COMMAND while the local stand-in station (stubs/KeinStation.java) serves on loopback.
# Usage, from the repo root: bash stubs/station.sh COMMAND [ARGS...]
set -euo pipefail
[ $# -gt 0 ] || { echo "usage: bash stubs/station.sh COMMAND [ARGS...]" >&2; exit 2; }
D=target/station S=src/main/java/com/dorralor/keinradio K=(-storepass changeit -storetype PKCS12)
mkdir -p $D/classes
javac -d $D/classes stubs/KeinStation.java $S/CaptionFingerprint.java $S/KeinReleaseProof.java
if [ ! -f $D/station.p12 ]; then
    rm -f $D/truststore.p12
    keytool -genkeypair -alias station -keyalg RSA -keysize 2048 -validity 3650 -keystore $D/station.p12 \
        "${K[@]}" -dname CN=radio-station.example -ext SAN=dns:radio-station.example
fi
if [ ! -f $D/truststore.p12 ]; then
    keytool -exportcert -rfc -alias station -keystore $D/station.p12 "${K[@]}" -file $D/station.pem
    keytool -importcert -noprompt -alias station -file $D/station.pem -keystore $D/truststore.p12 "${K[@]}"
fi
echo "127.0.0.1 radio-station.example stream.station.example" > $D/hosts
up() { (: </dev/tcp/localhost/10880 && : </dev/tcp/localhost/1310) 2>/dev/null; }
if (: </dev/tcp/localhost/10880 || : </dev/tcp/localhost/1310) 2>/dev/null; then
    echo "port 10880 or 1310 already in use" >&2; exit 1
fi
java -cp $D/classes com.dorralor.keinradio.KeinStation $D/station.p12 > $D/station.log 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null; wait $PID 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM
for i in $(seq 60); do
    kill -0 $PID 2>/dev/null || { cat $D/station.log >&2; echo "station exited" >&2; exit 1; }
    up && break
    [ $i -lt 60 ] || { echo "station did not start within 30 s" >&2; exit 1; }
    sleep 0.5
done
set +e
"$@"
exit $?
