#!/usr/bin/env bash
# The machine's part, shared by README's start, the tests and .ci/run: installs the Debian packages
# that the build and the app's hosts need when they are missing.
set -euo pipefail
cd "$(dirname "$0")/.."

packages=(aapt android-framework-res)
missing=()
for p in "${packages[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
