#!/usr/bin/env bash
# Makes the test PKI again (openssl and keytool): a CA, component keys and certificates, a CRL.
set -euo pipefail
cd "$(dirname "$0")"
P=changeit; D=10000; C=urn:geant:edugain:component; w=$(mktemp -d); trap 'rm -rf "$w"' EXIT
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days $D -subj "/O=eduGAIN test/CN=eduGAIN test CA" \
  -keyout $w/ca.key -out $w/ca.crt
printf '[ca]\ndefault_ca=d\n[d]\ndatabase=%s/index.txt\ncrlnumber=%s/crlnumber\ndefault_md=sha256\ndefault_crl_days=%s\n' \
  $w $w $D > $w/ca.cnf
touch $w/index.txt; echo 01 > $w/crlnumber
printf 'subjectAltName=DNS:localhost\n' > $w/ext
# cert NAME CN [self]: a key and certificate for CN, issued by the CA (or self-signed), in NAME.jks
cert() {
  if [ "${3:-}" = self ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days $D -subj "/O=eduGAIN test/CN=$2" \
      -addext subjectAltName=DNS:localhost -keyout $w/$1.key -out $w/$1.crt
  else
    openssl req -newkey rsa:2048 -nodes -subj "/O=eduGAIN test/CN=$2" -keyout $w/$1.key -out $w/$1.csr
    openssl x509 -req -sha256 -days $D -in $w/$1.csr -CA $w/ca.crt -CAkey $w/ca.key -set_serial 0x$(openssl rand -hex 8) \
      -extfile $w/ext -out $w/$1.crt
  fi
  openssl pkcs12 -export -name $1 -in $w/$1.crt -inkey $w/$1.key -certfile $w/ca.crt -passout pass:$P -out $w/$1.p12
  rm -f $1.jks
  keytool -importkeystore -noprompt -srckeystore $w/$1.p12 -srcstoretype PKCS12 -srcstorepass $P \
    -destkeystore $1.jks -deststoretype JKS -deststorepass $P -destkeypass $P
}
cert be1 $C:be:FED1:be1
cert mds $C:mds:FED1:mds
cert revoked $C:be:FED1:revoked
cert rogue $C:be:FED1:rogue self
cert unlisted $C:be:FED1:unlisted
rm -f truststore.jks
keytool -importcert -noprompt -alias ca -file $w/ca.crt -keystore truststore.jks -storetype JKS -storepass $P
openssl ca -config $w/ca.cnf -keyfile $w/ca.key -cert $w/ca.crt -revoke $w/revoked.crt
openssl ca -config $w/ca.cnf -keyfile $w/ca.key -cert $w/ca.crt -gencrl -out $w/crl.pem
openssl crl -in $w/crl.pem -outform DER -out crl.der
