#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes (so they are on the compile and test class paths),
# and links the app's resources with the AARs' resources by Debian's aapt into R (target/generated-sources/r)
# and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
work=target/aar-unpacked
mkdir -p "$work" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$work/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes  >/dev/null || true
        # Debian's aapt is API 29: it knows no android:lStar (kept as an attribute of the library's own, under the
        # name that gives the R field its classes read), takes ids only as <item type="id"> and refuses a format on the
        # platform's own attributes.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' -e 's/<id name=/<item type="id" name=/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml "${assets[@]}" -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk "${extra[@]}" \
    -J target/generated-sources/r -F target/resources.ap_
