#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that Maven resolved on the class path
# (target/classes for the app's, target/test-classes for the tests' own), has Debian's aapt write R and the
# resource APK, and points Robolectric at the manifest and that APK.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r
res=(-S src/main/res)
packages=()

unpack() { # aar, classes folder; prints where the AAR was unzipped
    local dir=$T/aar-x/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    echo "$dir"
}

for aar in $T/aar/main/*.aar; do
    dir=$(unpack "$aar" $T/classes)
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) takes neither <id name="x"/> nor the API 31 attribute android:lStar
        copy=$T/aar-res/$(basename "$dir")
        cp -r "$dir/res" "$copy"
        find "$copy" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$copy")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/aar/test/*.aar; do
    [ -e "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes > /dev/null
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r "${extra[@]}" -F $T/resources.ap_

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
