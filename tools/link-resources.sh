#!/usr/bin/env bash
# Links the app's resources with those of the support-library AARs through Debian's aapt package:
# unpacks each AAR from target/aar, puts its classes on the class path, writes R for cn.zalnevik,
# its two aliases and every AAR package, and hands the linked resources to Robolectric.
# aapt2 links, not aapt: the ids that the code writes as numbers put anim at type 1, and aapt
# stops with "First type is not attr!" on that.
# Usage: tools/link-resources.sh <flavor> [build folder]   (run from the project folder)
set -euo pipefail
flavor="${1:-browser}"
target="${2:-target}"
aar_dir=$target/aar
mkdir -p $target/classes $target/test-classes $target/generated-sources/r $target/compiled-res \
    $target/manifest $target/test-config/com/android/tools

overlays=()
packages="cn.zalnevik.reader:cn.zalnevik.browser"
for aar in "$aar_dir"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$aar_dir/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    # androidx.test comes with Robolectric: its classes belong to the tests only
    classes=$target/classes
    case "$name" in androidx.*) classes=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then
        flat=$target/compiled-res/$name.zip
        [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
        overlays+=(-R "$flat")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done

# the app's own resources come last, so that they win over the libraries'
rm -f $target/compiled-res/app.zip
aapt2 compile --dir src/main/res -o $target/compiled-res/app.zip

# ${applicationId} in the manifest becomes the flavour's package name
sed "s/\${applicationId}/cn.zalnevik.$flavor/g" src/main/AndroidManifest.xml > $target/manifest/AndroidManifest.xml

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $target/generated-sources/r/*
aapt2 link -o $target/resources.ap_ --auto-add-overlay \
    --manifest $target/manifest/AndroidManifest.xml "${overlays[@]}" -R $target/compiled-res/app.zip "${assets[@]}" \
    --rename-manifest-package "cn.zalnevik.$flavor" \
    --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --java $target/generated-sources/r

# Robolectric reads the manifest under the package name that the flavour gives the app
sed "s/package=\"cn.zalnevik\"/package=\"cn.zalnevik.$flavor\"/" $target/manifest/AndroidManifest.xml > $target/AndroidManifest.xml
cat > $target/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $target/resources.ap_)
android_merged_manifest=$(realpath $target/AndroidManifest.xml)
android_merged_assets=$PWD/src/main/assets
android_custom_package=cn.zalnevik
PROPS
