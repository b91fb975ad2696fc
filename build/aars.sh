#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, and
# Debian's aapt packs their resources with the manifest into the resource apk that Robolectric
# reads, writing each library's R class. Usage: aars.sh <target dir> <project dir>
set -eu
target=$1
base=$2
mkdir -p "$target/aar" "$target/classes/com/android/tools" "$target/generated-sources/r"
res=""
packages=""
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        # aapt (API 29) reads neither <id name=...>, the android:lStar attribute, a format given
        # again to an android attribute, a fraction as a dimen, resources for API 30 and up, an id
        # used before it is declared, nor <macro>: each macro's value is written in its place
        if [ -d "$dir/res" ]; then
            find "$dir/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's|"@id/|"@+id/|g' {} +
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' \
                -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
                -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|' \
                -e '/android:lStar/d' {} +
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -n \
                's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([^a-z0-9_]\\)#\2\\1#g|p' \
                {} + > "$dir/macros.sed"
            if [ -s "$dir/macros.sed" ]; then
                find "$dir/res" -name '*.xml' -exec sed -i -f "$dir/macros.sed" -e '/<macro /d' {} +
            fi
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk $res \
    -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    --extra-packages "${packages#:}"
# core's ColorStateListItem_android_lStar was dropped above; it stands for the lStar attribute
find "$target/generated-sources/r" -name R.java -exec sed -i \
    's|\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)|\1 public static final int ColorStateListItem_android_lStar = \2;|' {} +
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.peekpili
EOF
