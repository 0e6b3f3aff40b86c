#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R for the app and every library package with
# Debian's aapt, then points Robolectric at what aapt made.
# Usage: android-resources.sh <basedir> <target> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aar; out=$target/aar-unpacked
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$out"

unpack() { # unpack <aar> <dest dir> <classes dir>
    local dir=$2
    [ -d "$dir" ] && return 0
    mkdir -p "$dir" && unzip -qqo "$1" -x 'jni/*' -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$3"
    done
    if [ -d "$dir/res" ]; then
        # What Debian's aapt v1 (API 29) cannot read in these AARs' resources.
        rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
            -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
        find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#="@id/#="@+id/#g'
    fi
}

for aar in "$aars"/main/*/*.aar; do
    unpack "$aar" "$out/$(basename "$aar" .aar)" "$target/classes"
done
for aar in "$aars"/test/*/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$out/$name" ] || unpack "$aar" "$out/test-$name" "$target/test-classes"
done

args=(); packages=()
for dir in "$out"/*/; do
    case $(basename "$dir") in test-*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
stubres=(); [ -d "$base/stubs/res" ] && stubres=(-S "$base/stubs/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${stubres[@]}" "${args[@]}" \
    "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.km.morph
PROPS
