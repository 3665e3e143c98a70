#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts the AARs' classes on the class path, makes R
# with Debian's aapt from src/main/res and the AARs' res, and builds the native stand-in
# libMusic.so from stubs/native.
# Usage: prepare-android.sh <target dir> <java home>
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/native"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libMusic.so" "$base/stubs/native/Music.c" -lcrypto
