#!/usr/bin/env bash
# Installs what the build needs on a new machine (as root): Debian's aapt and the framework-res.apk
# it links against, then lays the device stand-in of stubs/.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
bash "$(dirname "$0")/stubs/device.sh"
