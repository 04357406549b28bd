#!/bin/sh
# One-time machine setup for the Maven build (needs root; Debian 12).
#   maven, openjdk-17-jdk-headless - the build itself
#   aapt                 - aapt v1 (Debian build of Android 10's aapt), called by the pom via antrun
#   android-framework-res - /usr/share/android-framework-res/framework-res.apk (API 29), aapt's -I
#   unzip                - the pom explodes .aar files with it (Maven's unpacker has no 'aar' support)
set -e
if command -v mvn >/dev/null 2>&1 && command -v javac >/dev/null 2>&1 \
   && command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 \
   && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y maven openjdk-17-jdk-headless aapt android-framework-res unzip
