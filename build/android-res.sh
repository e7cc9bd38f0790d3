#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), makes R with Debian's aapt for the app and every library package, makes
# hfx's R2 (ButterKnife), and tells Robolectric where the compiled resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=() pkgs="com.jalrorix.hfx:com.jalrorix.wangxiao"
for aar in "$t"/aar/*.aar; do
  d="$t/aar-unpacked/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$pkgs" -I "$fw" -F "$t/resources.ap_"
hfx="$t/generated-sources/r/com/jalrorix/hfx"
sed 's/public final class R {/public final class R2 {/' "$hfx/R.java" > "$hfx/R2.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
