#!/usr/bin/env bash
# Debian packages the Maven build needs (root). A no-op when all are present.
# Maven runs it in the 'initialize' phase; .ci/run runs it first too.
set -euo pipefail
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v gcc  >/dev/null 2>&1 || need+=(gcc libc6-dev)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "${need[@]}" >/dev/null
fi
