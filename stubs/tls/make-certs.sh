#!/bin/sh
# Makes the stand-ins' TLS files once (they are checked in): a test-only CA whose certificate
# goes into truststore.p12 (password "stand-ins"), and a server certificate it signs, valid for
# every name in ../hosts, kept with its key in server.pem. The CA key is not kept: to add a
# name, add it to ../hosts and run this again. Needs openssl and keytool.
set -e
cd "$(dirname "$0")"
names=$(grep -v '^#' ../hosts | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u)
san=$(for n in $names; do printf 'DNS:%s,' "$n"; done)IP:127.0.0.1
work=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -days 7300 -subj '/CN=Stand-in test CA' \
  -addext 'basicConstraints=critical,CA:TRUE' -addext 'keyUsage=critical,keyCertSign,cRLSign' \
  -keyout "$work/ca.key" -out "$work/ca.pem" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj '/CN=stand-ins' -keyout "$work/server.key" -out "$work/server.csr" 2>/dev/null
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$san" > "$work/ext"
openssl x509 -req -in "$work/server.csr" -CA "$work/ca.pem" -CAkey "$work/ca.key" -CAcreateserial \
  -days 7300 -extfile "$work/ext" -out "$work/server.crt" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$work/server.key" -out "$work/server.pk8"
cat "$work/server.crt" "$work/server.pk8" > server.pem
cp "$work/ca.pem" ca.pem
rm -f truststore.p12
keytool -importcert -noprompt -alias stand-in-ca -file ca.pem -keystore truststore.p12 \
  -storetype PKCS12 -storepass stand-ins >/dev/null
rm -rf "$work"
