#!/usr/bin/env bash
# Run by Maven in generate-sources, with the build folder as argument: puts the AAR libraries'
# classes into the app's classes (androidx.test:monitor's into the test classes), makes R and the
# binary resources with Debian's aapt, and points Robolectric at them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] || continue
  case "$dir" in
    */androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" ;;
    *) unzip -q -o "$dir/classes.jar" -d "$target/classes" ;;
  esac
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.core \
  -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$(echo "$target"/aar/androidx.core.core-1.*/res)" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.gartenia.android.clipboard_trial
PROPS
