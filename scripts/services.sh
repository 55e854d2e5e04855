#!/usr/bin/env bash
# The machine's part, shared by README's start, the tests and .ci/run: installs the Debian packages
# that the build and the app's hosts need when they are missing, lays the sample config.xml files
# afresh in the FTP root, and starts MariaDB, the FTP server and the stand-ins, each only once.
set -euo pipefail
cd "$(dirname "$0")/.."

packages=(aapt android-framework-res mariadb-server python3-pyftpdlib)
missing=()
for p in "${packages[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

run=/tmp/webdatadomo
mkdir -p "$run"
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
# starts a program in the background, its output in $run/<name>.log, and waits for its port
start() {
  local name=$1 port=$2; shift 2
  listening "$port" && return
  setsid nohup "$@" >"$run/$name.log" 2>&1 </dev/null &
  for _ in $(seq 50); do listening "$port" && return; sleep 0.2; done
  echo "$name did not start: see $run/$name.log" >&2; exit 1
}

# customer database: schema, sample customers, and the account that the app uses
mysqladmin ping >/dev/null 2>&1 || service mariadb start >/dev/null
mysql < src/main/sql/webdatasystem_clients.sql
mysql < samples/clients.sql
mysql -e "ALTER USER 'mysql'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('<PASSWORD>');
          GRANT SELECT ON webdatasystem_clients.* TO 'mysql'@'localhost';"

# FTP server: one folder a login, each with its config.xml
rm -rf "$run/ftp" && mkdir -p "$run/ftp" && cp -r samples/ftp/. "$run/ftp/"
start ftp 21 /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 21 -w -d "$run/ftp" -u User -P '<PASSWORD>'

# IMO controller stand-in of the sample direct-mode installation (maison)
start imo 10001 java stubs/imo/AutomateIMO_StandIn.java 10001 stubs/imo/maison.properties

# WebDataSystem server stand-in of the sample server-mode installation (immeuble), lock code 1234
start serveur 10100 java stubs/serveur/Serveur_StandIn.java 10100 samples/ftp/immeuble/config.xml stubs/serveur/immeuble.properties 1234
