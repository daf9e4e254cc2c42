#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars (their classes into target/classes, test-only ones into target/test-classes), then runs
# Debian's aapt over src/main/res and the AARs' res/ to write the R classes and the resource package
# (target/respirator.ap_) that Robolectric reads. Needs the Debian packages aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=(com.garveto.upg com.garveto.nplibrary)
unpack() { # $1 aar, $2 where its classes go
    local d="$t/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    # androidx.core 1.0.0 repeats support-compat's resources, which aapt 1 refuses; its R is still made.
    case "$1" in *androidx.core.core-*) return ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$t/test-classes"; done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
        --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/respirator.ap_" 2> "$t/aapt.log"; then
    cat "$t/aapt.log" >&2
    exit 1
fi
