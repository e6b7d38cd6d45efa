#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied, puts the classes of every unpacked AAR into the build output,
# so that they are on the compile and test class paths, then runs Debian's aapt over the app's resources and
# assets and every AAR's res/: R.java for com.linecorp.moments and each library package, the resource APK, and
# the test_config.properties through which Robolectric finds APK and manifest.
set -e
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aars classes=$out/classes gen=$out/generated-sources/r cfg=$out/generated-test-resources/com/android/tools
mkdir -p "$classes" "$gen" "$cfg"
res=(-S "$root/src/main/res") pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar} n=$(basename "${a%.aar}")
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$a" -d "$d"; fi
  case $n in androidx.*) continue;; esac   # test-only: surefire puts their classes.jar on the test class path
  if [ ! -e "$classes/.aar-$n" ] || [ "$d/classes.jar" -nt "$classes/.aar-$n" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && { unzip -qo "$j" -d "$classes" || [ $? = 11 ]; }  # 11: an empty jar
    done
    touch "$classes/.aar-$n"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/moments.ap_"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$out/moments.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.linecorp.moments
CFG
