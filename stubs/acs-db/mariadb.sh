#!/usr/bin/env bash
# The ACS database stand-in: starts a MariaDB server (Debian's package mariadb-server) on
# 127.0.0.1:3305, root without password, with its files in data/acs-db, and loads schema.sql
# into it afresh. "stop" stops that server.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
here=$(cd "$(dirname "$0")" && pwd)
dir=$here/../../data/acs-db
client=(--no-defaults --protocol=TCP -h127.0.0.1 -P3305 -uroot)
case "${1:-start}" in
    start)
        if ! mariadb-admin "${client[@]}" ping >/dev/null 2>&1; then
            rm -rf "$dir"
            mkdir -p "$dir"
            mariadb-install-db --no-defaults --user=root --datadir="$dir/data" \
                --auth-root-authentication-method=normal --skip-test-db >"$dir/install.log" 2>&1
            nohup mariadbd --no-defaults --user=root --datadir="$dir/data" --port=3305 --bind-address=127.0.0.1 \
                --socket="$dir/mariadb.sock" --pid-file="$dir/mariadb.pid" --log-error="$dir/mariadb.err" \
                >/dev/null 2>&1 &
            for _ in $(seq 1 60); do
                mariadb-admin "${client[@]}" ping >/dev/null 2>&1 && break
                sleep 1
            done
        fi
        mariadb "${client[@]}" --default-character-set=utf8mb4 < "$here/schema.sql"
        echo "ACS database stand-in ready on 127.0.0.1:3305"
        ;;
    stop)
        if [ -f "$dir/mariadb.pid" ]; then
            kill "$(cat "$dir/mariadb.pid")"
        fi
        ;;
esac
