#!/usr/bin/env bash
# Build step run by Maven before compiling: puts each AAR's classes into target/classes and has
# Debian's aapt make R.java (the app's and the AAR packages' that need theirs at run time) and the
# resource APK that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
resources=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt 1 reads neither <id name="x"/> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    resources+=(-S "$dir/res")
  fi
done
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.core:androidx.lifecycle.runtime:androidx.startup:androidx.work \
  -m -J "$target/generated-sources/r" -F "$target/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galtavan.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$target/resources.apk" \
  > "$target/classes/com/android/tools/test_config.properties"
