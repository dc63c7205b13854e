#!/bin/bash
# Starts, on loopback only, the servers that the programs and their tests talk to:
#   PostgreSQL (a private cluster) and the Oracle stand-in (an H2 TCP server in Oracle mode),
#   both with the archive schema loaded anew; and a GSI test bed: a throwaway CA, host and user
#   certificates, the user's proxy as grid-proxy-init writes it, a MyProxy server holding the
#   user's credential, and two GridFTP servers, one allowing popen for tar and one not.
# bash scripts/servers.sh [start|stop]      (start is the default; it stops the old servers first)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STATE=${ARCHIVE_STATE:-/tmp/archive-servers}
PG_PORT=${ARCHIVE_PG_PORT:-55432}
ORACLE_PORT=${ARCHIVE_ORACLE_PORT:-1521}
DB_USER=archive DB_PWD=archive
MP_PORT=${ARCHIVE_MYPROXY_PORT:-17512} MP_USER=testuser MP_PWD=testpass1
FTP_POPEN_PORT=${ARCHIVE_GRIDFTP_POPEN_PORT:-12811} FTP_PLAIN_PORT=${ARCHIVE_GRIDFTP_PLAIN_PORT:-12812}

stop() {
  if [ -s $STATE/pg/data/postmaster.pid ]; then
    pid=$(head -1 $STATE/pg/data/postmaster.pid); kill $pid 2>/dev/null && echo "stopped postgres ($pid)"
    while kill -0 $pid 2>/dev/null; do sleep 0.1; done
  fi
  for f in $STATE/*.pid; do
    [ -s "$f" ] || continue
    pid=$(cat $f); kill $pid 2>/dev/null && echo "stopped $(basename $f .pid) ($pid)"; rm -f $f
  done
}
stop; [ "${1:-start}" = stop ] && exit 0

need=""
command -v javac >/dev/null || need="$need openjdk-17-jdk-headless"
command -v mvn >/dev/null || need="$need maven"
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || need="$need postgresql"
for p in globus-gridftp-server-progs libglobus-xio-popen-driver myproxy-server myproxy \
         globus-proxy-utils globus-gsi-cert-utils-progs openssl; do
  dpkg -s $p >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq --no-install-recommends $need >/dev/null
fi

rm -rf $STATE; mkdir -p $STATE/pg $STATE/h2; chmod 755 $STATE

# PostgreSQL: a cluster of its own, reached by TCP on 127.0.0.1 with a password
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
chown postgres $STATE/pg
su postgres -c "$PGBIN/initdb -D $STATE/pg/data --auth-local=trust --auth-host=scram-sha-256" >/dev/null
su postgres -c "$PGBIN/pg_ctl -s -w -D $STATE/pg/data -l $STATE/pg/log \
  -o '-c listen_addresses=127.0.0.1 -p $PG_PORT -k $STATE/pg' start"
psql() { su postgres -c "$PGBIN/psql -q -v ON_ERROR_STOP=1 -h $STATE/pg -p $PG_PORT $*"; }
psql "-c \"create user $DB_USER password '$DB_PWD'\" -c \"create database archive owner $DB_USER\""
psql "-U $DB_USER -d archive -f $ROOT/src/main/sql/schema.sql" >/dev/null

# The Oracle stand-in: H2's TCP server; the database morph is made on first use
cd $ROOT && mvn -q -B process-classes
H2=$(ls $ROOT/target/lib/h2-*.jar)
nohup java -Dh2.bindAddress=127.0.0.1 -cp $H2 org.h2.tools.Server -tcp -tcpPort $ORACLE_PORT \
  -baseDir $STATE/h2 -ifNotExists > $STATE/h2/log 2>&1 &
echo $! > $STATE/h2.pid
for i in $(seq 100); do
  java -cp $H2 org.h2.tools.RunScript -url "jdbc:h2:tcp://127.0.0.1:$ORACLE_PORT/morph;MODE=Oracle" \
    -user $DB_USER -password $DB_PWD -script $ROOT/src/main/sql/schema.sql 2>/dev/null && break
  [ $i = 100 ] && { cat $STATE/h2/log; exit 1; }; sleep 0.2
done

# GSI: CA with its trust directory (hash.0 and hash.signing_policy), host and user certificates
B=$STATE/gsi DN="/O=Grid/OU=GlobusTest"
mkdir -p $B/ca $B/certificates $B/host $B/user $B/myproxy/store $STATE/ftp-popen $STATE/ftp-plain
chmod 700 $B/myproxy/store; cd $B/ca
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 30 -subj "$DN/CN=Test CA" \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign \
  -keyout cakey.pem -out cacert.pem 2>/dev/null
H=$(openssl x509 -in cacert.pem -noout -hash); cp cacert.pem $B/certificates/$H.0
printf "access_id_CA X509 '%s'\npos_rights globus CA:sign\ncond_subjects globus '\"%s/*\"'\n" \
  "$DN/CN=Test CA" "$DN" > $B/certificates/$H.signing_policy
printf '%s\n' '[host]' 'basicConstraints=critical,CA:FALSE' 'extendedKeyUsage=serverAuth,clientAuth' \
  'subjectAltName=DNS:localhost,IP:127.0.0.1' '[user]' 'basicConstraints=critical,CA:FALSE' > ext.cnf
issue() { # name subject-CN key-options...
  local n=$1 cn=$2; shift 2
  openssl req -newkey rsa:2048 -sha256 -subj "$DN/CN=$cn" "$@" -keyout $B/$n/${n}key.pem -out $n.csr 2>/dev/null
  openssl x509 -req -in $n.csr -CA cacert.pem -CAkey cakey.pem -set_serial $RANDOM -days 30 -sha256 \
    -extfile ext.cnf -extensions $n -out $B/$n/${n}cert.pem 2>/dev/null; chmod 600 $B/$n/${n}key.pem; }
issue host localhost -nodes
issue user "Test User" -passout pass:userpass
echo "\"$DN/CN=Test User\" root" > $B/grid-mapfile
: > $B/gridftp.conf
printf '%s\n' 'accepted_credentials "*"' 'authorized_retrievers "*"' 'default_retrievers "*"' \
  'authorized_renewers "*"' 'default_renewers "none"' > $B/myproxy/myproxy-server.config
export X509_CERT_DIR=$B/certificates X509_USER_PROXY=$B/user/x509up
USERCRED="X509_USER_CERT=$B/user/usercert.pem X509_USER_KEY=$B/user/userkey.pem"
HOSTCRED="X509_USER_CERT=$B/host/hostcert.pem X509_USER_KEY=$B/host/hostkey.pem"
echo userpass | env $USERCRED grid-proxy-init -q -pwstdin -hours 12

# MyProxy and the two GridFTP servers, loopback only, as root; each writes its own pid file
env $HOSTCRED myproxy-server -l 127.0.0.1 -p $MP_PORT -c $B/myproxy/myproxy-server.config \
  -s $B/myproxy/store --pidfile $STATE/myproxy.pid
gridftp() { # name port port-range options...
  local n=$1 port=$2 range=$3; shift 3
  env $HOSTCRED GRIDMAP=$B/grid-mapfile globus-gridftp-server -c $B/gridftp.conf -S -p $port \
    -control-interface 127.0.0.1 -data-interface 127.0.0.1 -port-range $range -allow-root \
    -home-dir $STATE/$n -d ERROR,WARN -l $STATE/$n.log -pidfile $STATE/$n.pid "$@"; }
gridftp ftp-popen $FTP_POPEN_PORT 50000,50100 -fs-whitelist file,popen,ordering -popen-whitelist tar:/bin/tar
gridftp ftp-plain $FTP_PLAIN_PORT 50101,50200
for i in $(seq 100); do
  [ -s $STATE/myproxy.pid ] && [ -s $STATE/ftp-popen.pid ] && [ -s $STATE/ftp-plain.pid ] && break; sleep 0.1
done
printf 'userpass\n%s\n' $MP_PWD | env $USERCRED myproxy-init -s localhost -p $MP_PORT -l $MP_USER -S -a >/dev/null

echo "postgres: 127.0.0.1:$PG_PORT/archive user $DB_USER password $DB_PWD (pid $(head -1 $STATE/pg/data/postmaster.pid))"
echo "oracle stand-in: 127.0.0.1:$ORACLE_PORT:morph user $DB_USER password $DB_PWD (pid $(cat $STATE/h2.pid))"
echo "myproxy: 127.0.0.1:$MP_PORT user $MP_USER passphrase $MP_PWD (pid $(cat $STATE/myproxy.pid))"
echo "gridftp with popen: 127.0.0.1:$FTP_POPEN_PORT home $STATE/ftp-popen (pid $(cat $STATE/ftp-popen.pid))"
echo "gridftp without popen: 127.0.0.1:$FTP_PLAIN_PORT home $STATE/ftp-plain (pid $(cat $STATE/ftp-plain.pid))"
echo "java flags: -DX509_CERT_DIR=$X509_CERT_DIR -DX509_USER_PROXY=$X509_USER_PROXY"
echo "export ARCHIVE_PG_PORT=$PG_PORT ARCHIVE_ORACLE_PORT=$ORACLE_PORT ARCHIVE_MYPROXY_PORT=$MP_PORT" \
  "ARCHIVE_GRIDFTP_POPEN_PORT=$FTP_POPEN_PORT ARCHIVE_GRIDFTP_PLAIN_PORT=$FTP_PLAIN_PORT ARCHIVE_STATE=$STATE"
