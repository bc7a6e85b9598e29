#!/usr/bin/env bash
# Links the app's resources with those of its AARs through Debian's aapt (R sources and the
# resource APK that Robolectric reads), and unpacks the AARs' classes into target/classes.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
out=target/aar-x
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/generated-sources/r target/classes
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither <id name=".."/> nor a format on an android: attr in a styleable.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's/<id name=/<item type="id" name=/g; s{<attr\b[^>]*name="android:[^>]*>}{$& =~ s/\s+format="[^"]*"//r}ge' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
    "${res[@]}" -A src/main/assets --extra-packages "$extra" \
    -J target/generated-sources/r -F target/app.ap_
