#!/usr/bin/env bash
# Stand-in for the platform's database host: installs MariaDB when missing, starts it on 127.0.0.1:3306
# with lower_case_table_names=1, and creates the database and user named in stubs/resources/bap-host.properties.
set -euo pipefail
DB=${BPM_DB_NAME:-bpm}; USER=${BPM_DB_USER:-bpm}; PASS=${BPM_DB_PASSWORD:-bpm}
if ! command -v mariadbd >/dev/null 2>&1 && ! [ -x /usr/sbin/mariadbd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
cat > /etc/mysql/mariadb.conf.d/99-bpm.cnf <<CNF
[mysqld]
bind-address = 127.0.0.1
lower_case_table_names = 1
character-set-server = utf8mb4
collation-server = utf8mb4_general_ci
CNF
if ! mysqladmin ping --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (nohup mysqld_safe --user=mysql >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
mysqladmin ping --silent
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$USER'@'127.0.0.1' IDENTIFIED BY '$PASS';
CREATE USER IF NOT EXISTS '$USER'@'localhost' IDENTIFIED BY '$PASS';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$USER'@'localhost';
FLUSH PRIVILEGES;
SQL
