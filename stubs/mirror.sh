#!/usr/bin/env bash
# Package mirror stand-in (not part of the app): jolz's `pkg` talks HTTP to package mirrors that
# cannot be had here. This serves the sample repository in stubs/repo (three packages: hello depends
# on hello-lib; motd stands alone) with python3's http.server on 127.0.0.1, laid out as the app asks:
# dists/stable/main/binary-<arch>/Packages and pool/main/<Filename>, each package a gzipped tar whose
# paths (bin/hello, etc/motd, ...) are extracted into the prefix (files/usr). Under Robolectric the
# device ABI is armeabi-v7a, so <arch> is "arm".
# Usage: bash stubs/mirror.sh [port]   (default 8080); then in jolz:
#   pkg mirror add http://127.0.0.1:8080 local && pkg mirror select http://127.0.0.1:8080
exec python3 -m http.server "${1:-8080}" --bind 127.0.0.1 --directory "$(dirname "$0")/repo"
