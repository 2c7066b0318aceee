#!/usr/bin/env bash
# Developer commands:
#   ./run.sh test   bring up PostgreSQL and the stand-ins, then build and run the tests
#   ./run.sh start  bring up PostgreSQL and the stand-ins, then start the service on port 8080
#   ./run.sh token EMAIL   print a bearer token for EMAIL (sign-in stand-in, stubs/jwt)
set -euo pipefail
cd "$(dirname "$0")"

as_postgres() {
  if [ "$(id -u)" = 0 ]; then su postgres -c "$1"; else sudo -u postgres sh -c "$1"; fi
}

# PostgreSQL from Debian's packages: installed when missing, started, user and databases created.
database() {
  if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  fi
  local version
  version=$(ls /usr/lib/postgresql | sort -n | tail -1)
  pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main >/dev/null
  pg_lsclusters -h | grep -q "^$version main .* online" || pg_ctlcluster "$version" main start
  as_postgres "psql -q -tc \"select 1 from pg_roles where rolname='webservice'\" | grep -q 1 || psql -q -c \"create user webservice with password 'webservice'\""
  for db in webservice webservice_test; do
    as_postgres "psql -q -tc \"select 1 from pg_database where datname='$db'\" | grep -q 1 || createdb -O webservice $db"
  done
}

# The Enin and OpenAI stand-ins (stubs/enin, stubs/openai), started once in the background.
stand_ins() {
  mkdir -p target
  for stub in enin:8091 openai:8092; do
    local name=${stub%%:*} port=${stub##*:}
    if [ -f "stubs/$name/server.py" ] && ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
      nohup python3 "stubs/$name/server.py" "$port" >"target/stub-$name.log" 2>&1 &
      for _ in $(seq 1 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
    fi
  done
}

case "${1:-}" in
  test) database; stand_ins; mvn -B test ;;
  start) database; stand_ins; mvn -B -DskipTests spring-boot:run ;;
  token) stubs/jwt/token.sh "${2:?usage: ./run.sh token EMAIL}" ;;
  *) sed -n '2,5p' "$0"; exit 2 ;;
esac
