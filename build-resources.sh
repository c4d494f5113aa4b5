#!/usr/bin/env bash
# Unpacks the AARs and the apklib that Maven copied to target/aars, puts their classes on the
# class path and links every resource with Debian's aapt into R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")"
T=${1:-target}
rm -rf $T/aar-unpacked $T/apklib $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
LIB_RES=""
LIB_PACKAGES=""
for aar in $T/aars/*.aar; do
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        LIB_RES="$LIB_RES -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        LIB_PACKAGES="$LIB_PACKAGES:$pkg"
    fi
done
for apklib in $T/aars/*.apklib; do
    [ -f "$apklib" ] || continue
    unzip -q -o "$apklib" -d $T/apklib
    LIB_RES="$LIB_RES -S $T/apklib/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/apklib/AndroidManifest.xml | head -n 1)
    LIB_PACKAGES="$LIB_PACKAGES:$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res $LIB_RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${LIB_PACKAGES#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.briritix.smsmanager
PROPS
