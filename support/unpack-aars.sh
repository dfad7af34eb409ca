#!/bin/bash
# Unzips each AAR in $1/aars: classes.jar into $1/classes, res/ into $1/aar-res/<name>/res,
# and writes the AARs' packages (for aapt's --extra-packages) to $1/aar-packages.
set -e
target=$1
rm -rf "$target/aar-res"
mkdir -p "$target/classes" "$target/aar-res"
: > "$target/aar-packages"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    work="$target/aar-res/$name"
    rm -rf "$work" && mkdir -p "$work"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$work" 2>/dev/null || true
    # exit code 11: the jar holds nothing but META-INF
    unzip -q -o "$work/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]
    rm -f "$work/classes.jar"
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1 >> "$target/aar-packages"
    else
        rm -rf "$work"
    fi
done
