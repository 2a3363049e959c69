#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: merges classes.jar and
# libs/*.jar into target/classes (main) or target/test-classes (test). main also runs aapt over the app's and
# the AARs' res/ (R.java for every package + target/resources.ap_); test writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
kind=$1 T=$PWD/target
[ "$kind" = main ] && classes=$T/classes || classes=$T/test-classes
rm -rf "$T/aar-x/$kind" && mkdir -p "$T/aar-x/$kind" "$classes"
for aar in "$T/aars/$kind"/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar-x/$kind/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$classes"
  done
done
if [ "$kind" = main ]; then
  args=() pkgs=()
  for d in "$T/aar-x/main"/*/; do
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # API-29 aapt: it knows no android:lStar, and wants <item type="id"> for ids in values.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/android:lStar="[^"]*"//g' -e '/<attr name="android:lStar" *\/>/d' \
      -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
    args+=(-S "$d/res")
  done
  rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$T/resources.ap_"
else
  mkdir -p "$classes/com/android/tools"
  printf '%s\n' "android_resource_apk=$T/resources.ap_" "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
    "android_custom_package=com.dordatro.pillpopper" > "$classes/com/android/tools/test_config.properties"
fi
