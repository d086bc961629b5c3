#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, makes R and the resource apk with Debian's aapt,
# brings json.org's sources in under the package com.xmltojson, and tells Robolectric where the resources are.
set -euo pipefail
base=$1 target=$2 indirizzo=${3:-}
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/unpacked/$name
  case "$aar" in */test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
  if [ ! -e "$dir/.done" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar" && if [ -f classes.jar ]; then cd "$classes" && jar xf "$dir/classes.jar"; fi)
    rm -rf "$classes/META-INF"
    touch "$dir/.done"
  fi
  case "$aar" in */test/*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
extra=$(IFS=:; echo "${packages[*]}")
# -Dindirizzo=<url> points the app at another backend: a values overlay that takes precedence
overlay=()
if [ -n "$indirizzo" ]; then
  mkdir -p "$target/res-overlay/values"
  printf '<resources><string name="indirizzo">%s</string></resources>\n' "$indirizzo" > "$target/res-overlay/values/indirizzo.xml"
  overlay=(-S "$target/res-overlay")
else
  rm -rf "$target/res-overlay"
fi
aapt package -f -m --auto-add-overlay --custom-package com.pellaTia.apptc20.commons \
  -M "$base/src/main/AndroidManifest.xml" "${overlay[@]}" -S "$base/src/main/res" "${res_args[@]}" \
  $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
# com.xmltojson is json.org's JSON-java under another package name
json=$target/generated-sources/xmltojson/com/xmltojson
if [ ! -e "$json/.done" ]; then
  mkdir -p "$json" && (cd "$json" && jar xf "$target"/json-sources/json-sources.jar)
  find "$json/org/json" -name '*.java' -exec mv {} "$json/" \;
  rm -rf "$json/org" "$json/META-INF"
  sed -i 's/\borg\.json\b/com.xmltojson/g' "$json"/*.java
  touch "$json/.done"
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
