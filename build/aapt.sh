#!/usr/bin/env bash
# Unpacks the resolved AARs, puts their classes where javac and surefire see them, and runs
# Debian's aapt over the app's and every AAR's resources: R classes for the app and each
# library package, and the resource apk that Robolectric reads through test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.mirivex.sassvault
PROPS
