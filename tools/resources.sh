#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes) and packages the
# app's, Capacitor's and the AARs' resources with Debian's aapt into target/res.apk, writing the R
# classes that the first commit does not hold to target/generated-sources/aapt.
set -euo pipefail
capacitor=$1
target=target
rm -rf "$target/aar-x" "$target/assets" "$target/generated-sources/aapt"
mkdir -p "$target/aar-x" "$target/classes" "$target/assets" "$target/generated-sources/aapt"
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt is v1 against API 29: it knows neither <id name="x"/> nor android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$target/assets" \
    -J "$target/generated-sources/aapt" -F "$target/res.apk" --extra-packages "$packages"
# The first commit holds these R classes itself.
rm -rf "$target/generated-sources/aapt/de" "$target/generated-sources/aapt/androidx/coordinatorlayout"
