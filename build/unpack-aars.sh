#!/usr/bin/env bash
# Unzips each AAR that android-libs copied into target/aars: its classes.jar into target/classes (the
# module's jar), its res/ and AndroidManifest.xml into target/aar/NAME for aapt.
set -euo pipefail
target=$1
mkdir -p "$target/classes"
rm -rf "$target/aar"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  # aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
