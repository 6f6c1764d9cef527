#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Debian's aapt compiles the app's resources with those
# of each AAR that Maven copied into R.java and the resource package that Robolectric loads, and each AAR's
# classes go on the class path (androidx.test's on the test class path only).
set -euo pipefail
cd "$(dirname "$0")"
res=(-S src/main/res) packages=()
for file in target/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    classes=target/classes
    case $aar in */androidx.test.*) classes=target/test-classes ;; esac
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
    if [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
    fi
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=info.lantador.opdsviewer
PROPS
