#!/bin/bash
# Run by the build in target/: unpacks the AARs that Maven copied to aar/, puts their classes
# on the class path, links the app's and the libraries' resources with aapt into R and
# resources.ap_, and writes the config through which Robolectric finds manifest and resources.
set -e
base=$1 framework=$2
rm -rf aar/x && mkdir -p aar/x classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aar/main/*.aar aar/test/*.aar; do
    dir=aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=classes
    [[ $aar == aar/test/* ]] && classes=test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
    if [[ $aar == aar/main/* && -d $dir/res && -n $(ls -A "$dir/res") ]]; then
        res+=(-S "$dir/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" -I "$framework" -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=no.drameno.android.reader
PROPS
