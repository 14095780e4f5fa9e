#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts the classes of each
# classes.jar (and libs/*.jar) on the class path (target/classes, or target/test-classes for test AARs),
# then compiles and links the app's resources with every AAR's res/ (Debian's aapt2, against Debian's
# framework-res.apk): writes R.java for the app and each library package, and target/resources.ap_,
# the resource apk that Robolectric loads (src/test/resources/.../test_config.properties).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar flat=$target/res-flat gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$flat" "$gen"
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    dir=$aars/$scope/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    mkdir -p "$dir" "$classes" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$classes" 2>/dev/null || [ $? -eq 1 ]  # 1: warnings only (an empty jar)
    done
  done
done
libs=() pkgs=()
for dir in "$aars"/main/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  zip=$flat/$name.zip
  [ -f "$zip" ] || aapt2 compile --dir "$dir/res" -o "$zip" --legacy
  libs+=(-R "$zip")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
app=()
if [ -d "$root/src/main/res" ]; then
  rm -f "$flat/app.zip"
  aapt2 compile --dir "$root/src/main/res" -o "$flat/app.zip"
  app=(-R "$flat/app.zip")
fi
rm -rf "$gen" && mkdir -p "$gen"
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
  --java "$gen" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${libs[@]}" "${app[@]}"
