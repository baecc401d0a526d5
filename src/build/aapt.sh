#!/usr/bin/env bash
# Called by the pom at generate-sources with the build folder: explodes the support library's AARs
# into the class folders, then Debian's aapt makes R and the resource apk that Robolectric loads.
set -e
t=$1
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for a in "$t/aar/$scope"/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
    done
  done
done
x=$t/aar/x/com.android.support
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$x.appcompat-v7-28.0.0/res" -S "$x.support-compat-28.0.0/res" -S "$x.coordinatorlayout-28.0.0/res" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
