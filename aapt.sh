#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied into target/ on the class paths and compiles the
# app's resources with theirs in one aapt run (R for the app, the SDK and each AAR package).
set -euo pipefail
t=target; res=(-S src/main/res); pkgs=com.syvelor.oledcomm.camera_lifisdk_android
rm -rf $t/aar/x && mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar); out=$t/classes
  case "$aar" in */test/*) [ -e "$t/aar/main/$name.aar" ] && continue; out=$t/test-classes;; esac
  unzip -q -o "$aar" -d $t/aar/x/$name
  for jar in $t/aar/x/$name/classes.jar $t/aar/x/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  if [ $out = $t/classes ] && [ -s $t/aar/x/$name/R.txt ]; then
    [ -d $t/aar/x/$name/res ] && res+=(-S $t/aar/x/$name/res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/x/$name/AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages $pkgs -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
