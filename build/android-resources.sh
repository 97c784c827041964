#!/usr/bin/env bash
# Makes R.java for the app and for every AAR that has resources, and the resource APK that Robolectric reads,
# with Debian's aapt against Debian's framework-res.apk.
# Usage: android-resources.sh BASEDIR TARGETDIR FRAMEWORK_APK
set -euo pipefail
shopt -s nullglob
base=$1; target=$2; framework=$3
out=$target/src-build
args=(-S "$base/src/main/res")
pkgs=()
for dir in "$target"/aar/main/*/x; do
  [ -d "$dir/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  clean=$target/aar/res/$(basename "$(dirname "$dir")")
  [ -d "$clean" ] || python3 "$base/build/clean-aar-res.py" "$dir/res" "$clean"
  mkdir -p "$clean"
  args+=(-S "$clean")
  pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$out" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" "${args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$out" -F "$target/resources.ap_" 2>&1 | grep -v '^warning' >&2 || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
grep -rl 'ColorStateListItem_lStar' "$out" --include=R.java | xargs -r sed -i \
  's/\(public static \(final \)\?int ColorStateListItem_lStar = [0-9]*;\)/\1 public static int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/'
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=net.gochat.app
PROPS
