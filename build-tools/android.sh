#!/usr/bin/env bash
# Build step: unpacks each AAR (classes.jar onto the class path, res/ to aapt), makes R with
# Debian's aapt, packs the resource apk that Robolectric reads, and counts the files left out.
# Arguments: basedir, build directory.
set -euo pipefail
base=$1; target=$2
aars=$target/aar; classes=$target/classes; gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"
res=(); packages=com.tencent.tcic:com.baijiayun.groupclassui:com.baijiayun.liveuibase:com.baijiayun.videoplayer.ui
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
  fi
  [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -qn "$dir/classes.jar" -x 'META-INF/*')
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I "$framework" --extra-packages "$packages" \
  -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.syvonix.lib.applet\n' \
  "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
all=$(find "$base/src/main/java" -type f | wc -l); in=$(find "$target/filtered-src" -type f | wc -l)
echo "First-commit files in the build: $in, left out: $((all - in))"
