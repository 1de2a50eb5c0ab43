#!/bin/bash
# Unpacks the AARs, generates R with aapt and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
out=target/generated-sources/r; mkdir -p $out target/test-classes/com/android/tools
for f in target/aarfiles/*.aar; do n=$(basename "$f" .aar); rm -rf target/aar/$n; mkdir -p target/aar/$n; unzip -qo "$f" -d target/aar/$n
  dest=target/classes; case $n in *monitor-*) dest=target/test-classes;; esac; mkdir -p $dest
  unzip -qo target/aar/$n/classes.jar -d $dest -x 'META-INF/*'
  for j in target/aar/$n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest -x 'META-INF/*'; done; done
args=(); pk=()
for d in target/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J $out -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.ralrobex.linkblucon
P
