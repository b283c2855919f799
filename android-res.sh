#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
# res kept for aapt), then runs Debian's aapt over the app's and the libraries' res to make R
# (target/generated-sources/r) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
        if [ -d "$dir/res" ]; then
            # aapt 1 takes <item type="id"> only, and no format on android: attrs in styleables.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' {} +
            if [ -f "$dir/R.txt" ]; then
                mkdir -p "$dir/res/values"
                { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
                  awk '$2 == "id" { printf "<item type=\"id\" name=\"%s\"/>\n", $3 }' "$dir/R.txt"
                  echo '</resources>'; } > "$dir/res/values/aar_ids.xml"
            fi
        fi
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd "$T/classes" && jar xf "../aar/$name/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -J "$T/generated-sources/r" \
    --custom-package com.jalbeza.bible \
    --extra-packages "$extra" \
    -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
grep -v 'nothing matches overlay file' "$T/aapt.log" || true
