#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes),
# then runs aapt once over src/main/res and every AAR's res: R.java for the app, taflib and each
# AAR package, and the resource apk that Robolectric loads through test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=(-S src/main/res)
packages=com.privenex.taflib
for aar in $T/aar/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I $FRAMEWORK --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.privenex.batterysaver
PROPS
