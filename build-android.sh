#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts: unpacks the AARs onto the class paths,
# makes R.java and target/resources.ap_ with aapt, and writes Robolectric's test_config.properties.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-test-resources/config/com/android/tools"
res_args=()
packages=com.peldavan.materialList.sampleCards # aapt's --extra-packages: the card list's R and every main AAR's
unpack() { # $1 AAR folder, $2 classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && { (cd "$2" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null) || true; }
    done
    if [ "$2" = "$T/classes" ]; then
      packages+=":$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    fi
  done
  return 0
}
rm -rf "$T/assets" && mkdir -p "$T/assets"
unpack "$T/aar/main" "$T/classes"
cp -r src/main/assets/. "$T/assets/"
unpack "$T/aar/test" "$T/test-classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  -A "$T/assets" --extra-packages "$packages"
cat > "$T/generated-test-resources/config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.telvato.marko
EOF
