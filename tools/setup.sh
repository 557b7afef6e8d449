#!/usr/bin/env bash
# Installs what the build needs besides Maven: Debian's aapt and framework resources, and the
# AndroidX AARs converted to jars in the local Maven repository (tools/android.py aars).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
python3 tools/android.py aars
