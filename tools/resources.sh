#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class path,
# links the app's resources with theirs through Debian's aapt (R classes of the AndroidX
# packages, target/resources.apk for Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
fw=/usr/share/android-framework-res/framework-res.apk

mkdir -p $t/classes $t/aar/test-classes
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" classes.jar 'res/*' 'assets/*' AndroidManifest.xml -d "$d" || true
done
for j in $t/aar/main/*/classes.jar; do unzip -qo "$j" -d $t/classes -x 'META-INF/*'; unzip -qo "$j" 'META-INF/*.kotlin_module' -d $t/classes 2>/dev/null || true; done
for j in $t/aar/test/*/classes.jar; do unzip -qo "$j" -d $t/aar/test-classes -x 'META-INF/*'; done

# aapt 10 does not read <id name="x"/>
res=() pkgs=()
for d in $t/aar/main/*/; do
  [ -d "$d/res" ] || continue
  grep -rlZ '<id name=' "$d/res" 2>/dev/null | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'  || true
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

rm -rf $t/assets && mkdir -p $t/assets
for d in $t/aar/main/*/assets; do [ -d "$d" ] && cp -r "$d"/. $t/assets/; done
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/

gen=$t/generated-sources/r
rm -rf $gen && mkdir -p $gen
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $fw -A $t/assets -F $t/resources.apk --extra-packages "$extra"
# R of the app is its own (src/main/java/.../R.java)
rm -f $gen/de/sydaro/pdfstift/R.java

mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.apk
android_custom_package=de.sydaro.pdfstift
P
