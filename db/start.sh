#!/usr/bin/env bash
# Instala (si falta) y arranca el MariaDB local del proyecto en 127.0.0.1:3306, y crea la base de
# datos, el usuario de conexion.properties y las tablas de schema.sql que aun no existan.
set -eu
cd "$(dirname "$0")"
DATOS="$PWD/datos"
SOCKET="$DATOS/mysqld.sock"
SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO=sudo

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    $SUDO apt-get update
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
export PATH="$PATH:/usr/sbin"

responde() { mariadb-admin --protocol=tcp -h127.0.0.1 -P3306 ping >/dev/null 2>&1; }

if ! responde; then
    if [ ! -d "$DATOS/mysql" ]; then
        mkdir -p "$DATOS"
        mariadb-install-db --datadir="$DATOS" --user="$(id -un)" --auth-root-authentication-method=socket \
            --skip-test-db >"$DATOS/install.log" 2>&1
    fi
    nohup mariadbd --datadir="$DATOS" --socket="$SOCKET" --pid-file="$DATOS/mariadbd.pid" \
        --log-error="$DATOS/error.log" --bind-address=127.0.0.1 --port=3306 \
        --lower-case-table-names=1 --user="$(id -un)" >/dev/null 2>&1 &
    for i in $(seq 60); do responde && break; sleep 1; done
    responde || { echo "MariaDB no arranca: vease $DATOS/error.log" >&2; exit 1; }
fi

propiedad() { sed -n "s/^$1=//p" ../src/main/resources/conexion.properties; }
USUARIO=$(propiedad user)
CLAVE=$(propiedad pwd)
BD=$(propiedad url | sed 's|.*/||; s|?.*||')
cliente() { mariadb --protocol=tcp -h127.0.0.1 -P3306 -u"$USUARIO" -p"$CLAVE" "$@"; }

if ! cliente "$BD" -e 'select 1' >/dev/null 2>&1; then
    mariadb --socket="$SOCKET" -u"$(id -un)" <<SQL
CREATE DATABASE IF NOT EXISTS $BD;
CREATE USER IF NOT EXISTS '$USUARIO'@'localhost' IDENTIFIED BY '$CLAVE';
CREATE USER IF NOT EXISTS '$USUARIO'@'127.0.0.1' IDENTIFIED BY '$CLAVE';
GRANT ALL ON $BD.* TO '$USUARIO'@'localhost';
GRANT ALL ON $BD.* TO '$USUARIO'@'127.0.0.1';
SQL
fi
cliente "$BD" <schema.sql
echo "MariaDB listo en 127.0.0.1:3306, base de datos $BD"
