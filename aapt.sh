#!/usr/bin/env bash
# Builds the Android part that plain Maven can't: takes each aar apart (classes.jar onto the
# classpath, res/ into the resources), then runs Debian's aapt to make com.selective.drive.R,
# each library's R and the resource apk that Robolectric loads.
# Usage: aapt.sh <build directory>
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S "$root/src/main/res")
packages=()
for aar in "$out"/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# apklibs (Android libraries served as source): res/ as for an aar; of src/ only the classes the
# app uses are built (the others need a framework older than the one compiled against)
apklib_sources="com/viewpagerindicator/CirclePageIndicator.java com/viewpagerindicator/PageIndicator.java"
for apklib in "$out"/aars/*.apklib; do
  [ -f "$apklib" ] || continue
  dir=${apklib%.apklib}
  if [ ! -d "$dir" ] || [ "$apklib" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$apklib" -d "$dir"
  fi
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  for src in $apklib_sources; do
    [ -f "$dir/src/$src" ] && { mkdir -p "$(dirname "$out/generated-sources/r/$src")"; cp "$dir/src/$src" "$out/generated-sources/r/$src"; }
  done
done
# aars that only the tests use (Robolectric's androidx.test): classes only, beside the test
# classes so that surefire doesn't take them for tests
for aar in "$out"/test-aar/*.aar; do
  [ -f "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$out/test-aar.jar" && { unzip -qo "$out/test-aar.jar" -d "$out/test-aar-classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" -I "$framework" \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.selective.drive
PROPS
