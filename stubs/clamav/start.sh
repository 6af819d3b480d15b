#!/bin/sh
# Stand-in setup for the antivirus tests (run as root by .ci/run before the tests).
# The ClamAV database mirror can't be reached, so this machine is the mirror: sample.hdb (the MD5
# signature of sample.txt, made here with sigtool) is served on 127.0.0.1:8770, freshclam.conf
# (installed as the machine's freshclam config) fetches it into /var/lib/clamav, then clamd
# starts with that one database.
set -e
D=$(cd "$(dirname "$0")" && pwd)
PORT=8770
sigtool --md5 "$D/sample.txt" > "$D/sample.hdb"
install -m 644 "$D/freshclam.conf" /etc/clamav/freshclam.conf
mkdir -p /run/clamav /var/log/clamav
chown clamav:clamav /run/clamav /var/log/clamav
python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$D" >/dev/null 2>&1 &
HTTP=$!
trap 'kill $HTTP' EXIT
for i in $(seq 50); do
    python3 -c "import socket; socket.create_connection(('127.0.0.1', $PORT), 1)" 2>/dev/null && break
    sleep 0.2
done
freshclam
clamdscan --ping 1 >/dev/null 2>&1 || clamd
clamdscan --ping 30:1
