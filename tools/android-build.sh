#!/usr/bin/env bash
# Android part of the Maven build (run by antrun in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path, and runs
# aapt over the app's and the AARs' resources for the R classes and the resource package that
# Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack_classes() { # aar-dir, destination
    [ -f "$1/classes.jar" ] && unzip -qo "$1/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    for jar in "$1"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; done
    return 0
}

res_args=() packages=()
for aar in $T/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" $T/classes
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# AARs only the tests use (androidx.test's monitor for Robolectric).
for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] && continue
    dir=$T/aar-x/test-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" $T/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" -J $T/generated-sources/r --extra-packages "$extra" \
    -F $T/brilevan.ap_

# androidx.core reads ColorStateListItem_android_lStar on API 31+; it stands for the lStar slot.
find $T/generated-sources/r -name R.java -exec sed -i -E \
    's#^(\s*public static (final )?int )ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1ColorStateListItem_android_lStar=\3;#' {} +

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/brilevan.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=sk.brilevan.app
PROPS
