#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# the AARs to target/aar/main (compile/runtime scope) and target/aar/test (test-only).
#   1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes (test-only AARs:
#      target/test-classes), so they are on the compile and test class paths;
#   2. runs aapt on the app's res + every main AAR's res -> R.java for the app package and for each
#      library package that has resources (target/generated-sources/r), and target/app.ap_, the
#      compiled resources that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
# Needs Debian's aapt and android-framework-res (framework-res.apk, API 29) and unzip.
set -euo pipefail
base=${1:?project dir}; out=${2:?build dir}
framework=/usr/share/android-framework-res/framework-res.apk
res=(); pkgs=()
for scope in main test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  mkdir -p "$dest"
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      # aapt (v1) rejects aapt2's short form <id name="x"/>
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    # the classes of a library with resources use <its package>.R, which the AAR does not ship
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
  done
done

# framework-res.apk is Android 10 (API 29); androidx.core >= 1.7 declares android:lStar (API 31).
# A stub "android" package holding only that attribute, at its real id, is given as a second -I.
stub=$out/lstar-stub
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$stub/res/values/attrs.xml"
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk"

mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
# app res first: with aapt, the first -S wins over later ones
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" -I "$stub.apk" \
  -S "$base/src/main/res" "${res[@]}" ${extra:+--extra-packages "$extra"} \
  -J "$out/generated-sources/r" -F "$out/app.ap_" \
  2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' >&2)
