#!/usr/bin/env bash
# Installs what the build and the tests need on a Debian machine, as root: Debian's aapt and
# framework-res.apk to link the resources, unzip for the AARs, and iputils ping linked at the
# paths where the app runs the device's ping (/system/bin/ping and /system/bin/ping6).
set -euo pipefail
packages="aapt android-framework-res iputils-ping unzip"
if ! dpkg -s $packages > /dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages
fi
mkdir -p /system/bin
ln -sf /usr/bin/ping /system/bin/ping
ln -sf /usr/bin/ping6 /system/bin/ping6
