#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class path (target/classes, and the test-only ones
# in target/test-classes), and runs Debian's aapt once to make R for the app and every library
# package plus the resource table that Robolectric reads (target/resources.ap_).
# Usage: bash src/main/aapt.sh <framework-res.apk>
set -euo pipefail
fres=$1
t=target
rm -rf "$t/aars" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

unpack() {  # unpack() <aar> <classes dir>
  local d="$t/aars/$(basename "$1" .aar)"
  mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
}
for a in "$t"/aar/main/*/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aar/test/*/*.aar; do [ -e "$a" ] && unpack "$a" "$t/test-classes"; done

# aapt v1 reads ids only as <item type="id" name=.../>.
grep -rl '<id name=' "$t"/aars/*/res 2>/dev/null | xargs -r sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g'

res=(); pkgs=()
for d in "$t"/aars/*/; do
  # test-only AARs bring classes, no resources for the app
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  case "$(basename "$d")" in monitor-*|espresso-*) continue ;; esac
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fres" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
