#!/bin/bash
# Starts, on loopback only, the servers that the programs and their tests talk to:
#   PostgreSQL (a private cluster) and the Oracle stand-in (an H2 TCP server in Oracle mode),
#   both with the archive schema loaded anew.
# bash scripts/servers.sh [start|stop]      (start is the default; it stops the old servers first)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STATE=${ARCHIVE_STATE:-/tmp/archive-servers}
PG_PORT=${ARCHIVE_PG_PORT:-55432}
ORACLE_PORT=${ARCHIVE_ORACLE_PORT:-1521}
DB_USER=archive DB_PWD=archive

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

echo "postgres: 127.0.0.1:$PG_PORT/archive user $DB_USER password $DB_PWD (pid $(head -1 $STATE/pg/data/postmaster.pid))"
echo "oracle stand-in: 127.0.0.1:$ORACLE_PORT:morph user $DB_USER password $DB_PWD (pid $(cat $STATE/h2.pid))"
echo "export ARCHIVE_PG_PORT=$PG_PORT ARCHIVE_ORACLE_PORT=$ORACLE_PORT"
