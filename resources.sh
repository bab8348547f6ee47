#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR dependencies (classes into the class folders,
# resources beside them), then lets Debian's aapt build R for the app, the SDK's UI package and
# every AAR package with resources, and the resource table Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar/x" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/generated-sources/aapt" "$T/robolectric" "$T/classes" \
  "$T/test-classes/com/android/tools"
res=() pkgs=com.quavenia.ui
for kind in main test; do
  dest=$T/classes; [ "$kind" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$T/aar/x/$name" ] && continue
    x=$T/aar/x/$name
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ -s "$x/R.txt" ] || continue
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)
    if [ -d "$x/res" ]; then
      # Debian's aapt (v1) reads neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
      res+=(-S "$x/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$T/generated-sources/aapt" -F "$T/robolectric/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/robolectric/resources.ap_
android_custom_package=com.elnora.ydh.agents
EOF
