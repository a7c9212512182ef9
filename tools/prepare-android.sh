#!/usr/bin/env bash
# Build step (run by exec-maven-plugin in generate-sources): puts the classes of every AAR on the
# class path and generates the R classes of the app and of the libraries with Debian's aapt.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

packages=()
res_args=()
unpack() { # aar, classes folder
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  [ -d "$work/$name" ] && return 0
  mkdir -p "$work/$name"
  unzip -q -o "$aar" -d "$work/$name"
  [ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$dest"
  for lib in "$work/$name"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$dest"; done
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$work/$name/res" ]; then
    # aapt (Android 10) can't read resources of API 30 and above, nor <id name=".."/> short forms
    find "$work/$name/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$work/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$work/$name/res")
  fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/test-classes"; done

mkdir -p "$root/src/main/assets"
app_res=()
[ -d "$root/src/main/res" ] && app_res=(-S "$root/src/main/res")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" \
  -A "$root/src/main/assets" -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
