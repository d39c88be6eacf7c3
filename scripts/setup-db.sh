#!/usr/bin/env bash
# Installs MariaDB (it plays MySQL here) when missing, starts it, and creates the database and the
# user that src/main/resources/config.yml names. Run as root.
set -e
if ! command -v mariadbd >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS getcase;
CREATE USER IF NOT EXISTS 'getcase'@'localhost' IDENTIFIED BY 'getcase';
GRANT ALL ON getcase.* TO 'getcase'@'localhost';"
