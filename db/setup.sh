#!/usr/bin/env bash
# Installs MariaDB when it is missing, starts it, creates the database and user named in
# src/main/resources/simple_config.xml and loads db/schema.sql. Run as root.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
settings="$here/../src/main/resources/simple_config.xml"
setting() { sed -n "s/.*name=\"$1\" value=\"\([^\"]*\)\".*/\1/p" "$settings"; }
url=$(setting URL); user=$(setting USER); pwd=$(setting PWD)
db=${url##*/}; db=${db%%\?*}

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start
fi
for _ in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pwd';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pwd';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1';
SQL
mariadb "$db" < "$here/schema.sql"
echo "database $db ready for $user"
