#!/usr/bin/env bash
# Runs Maven on this project (mvn -B -ntp "$@"), first installing Debian's aapt and
# android-framework-res when they are missing: the build makes R and the resource apk with them.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    sudo=""
    [ "$(id -u)" -eq 0 ] || sudo="sudo"
    $sudo apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq aapt android-framework-res >/dev/null
fi
exec mvn -B -ntp "$@"
