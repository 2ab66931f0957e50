#!/usr/bin/env bash
# Installiert und startet MariaDB, erlaubt root den Login ueber TCP mit leerem Passwort,
# legt die Datenbank habbo an und laedt habbo.sql (bestehende Zeilen bleiben erhalten).
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -u root -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD(''); CREATE DATABASE IF NOT EXISTS habbo;"
mariadb -u root habbo < habbo.sql
