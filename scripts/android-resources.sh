#!/usr/bin/env bash
# Turns the AAR libraries into what a plain Maven build can use: their classes go into the class output,
# their resources are merged with src/main/res by Debian's aapt into R classes and target/resources.ap_,
# and Robolectric is told where the resource table and the manifest are.
# Usage: scripts/android-resources.sh <build dir>
set -euo pipefail
B=$(realpath -m "$1"); cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-aar-classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"
rm -rf "$B/aar"; mkdir -p "$B/aar"; RES=(); PKGS=com.cynovik.sdk.core
unpack() {  # aar, classes dir
  local d="$B/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
}
for a in "$B"/aars/*.aar; do unpack "$a" "$B/classes"; done
for a in "$B"/test-aars/*.aar; do unpack "$a" "$B/test-aar-classes"; done
# aapt v1 does not read three newer resource forms that the libraries use.
python3 - "$B/aar" <<'PY'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).glob('*/res/*/*.xml'):
    t = f.read_text(encoding='utf-8'); o = t
    if f.parent.name.startswith('values'):
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'(<declare-styleable.*?</declare-styleable>)',
                   lambda m: re.sub(r'<attr ([^>]*?)\s*format="[^"]*"([^>]*name="android:)', r'<attr \1\2',
                                     re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', m.group(1))), t, flags=re.S)
    elif f.parent.name.startswith('layout'):
        t = t.replace('"@id/', '"@+id/')
    if t != o: f.write_text(t, encoding='utf-8')
PY
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${RES[@]}" \
  -J "$B/generated-sources/r" --extra-packages "$PKGS" --custom-package com.cynovik.guide -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
