#!/usr/bin/env bash
# Maven runs this in generate-sources with the build folder as $1. It puts the classes of each AAR
# that Maven copied on the class paths, then makes R and the resource package with Debian's aapt and
# tells Robolectric where they are.
set -euo pipefail
t=$1
res=() packages=()
for a in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    d=$t/aar/unpacked/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    out=$t/classes
    [[ $a == */test/* ]] && out=$t/test-classes
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
    [[ $a == */main/* && -d $d/res ]] || continue
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=co.valtaria.android
EOF
