#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs, generates R with Debian's
# aapt (resources apk included), and builds the native encoder library for this machine.
# Usage: build/android.sh <project dir> <target dir> <phase: resources|native|test-config>
set -euo pipefail
base=$1; target=$2; aars=$target/aar
case $3 in
resources)
    # Each AAR's classes go on the class path: Robolectric's own AARs with the tests, the rest
    # with the app.
    mkdir -p "$target/classes" "$target/test-classes"
    for aar in "$aars"/*.aar; do
        dir=${aar%.aar}
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        case $(basename "$aar") in
            monitor-*|espresso-*) classes=$target/test-classes ;;
            *) classes=$target/classes ;;
        esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
    done
    rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
    gen=$target/generated-sources/r
    mkdir -p "$gen"
    # The first -S wins; libraries follow the app, dependants before what they depend on.
    aapt package -f -m --auto-add-overlay \
        -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
        -S "$aars/design-27.0.2/res" -S "$aars/appcompat-v7-27.0.2/res" \
        -S "$aars/recyclerview-v7-27.0.2/res" -S "$aars/transition-27.0.2/res" \
        -S "$aars/support-media-compat-27.0.2/res" -S "$aars/support-compat-27.0.2/res" \
        -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
        --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition:android.support.mediacompat:android.support.compat \
        -J "$gen" -F "$target/resources.ap_"
    # The kept com/rennenix/app/Manifest.java is the app's own.
    find "$gen" -name Manifest.java -delete
    ;;
native)
    java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    mkdir -p "$target/native"
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/libWrapperLAME.so" "$base/src/main/c/WrapperLAME.c" -lmp3lame
    ;;
test-config)
    # What Robolectric reads to load the app's manifest, resources and assets.
    config=$target/test-classes/com/android/tools
    mkdir -p "$config"
    printf '%s\n' "android_merged_manifest=$base/src/main/AndroidManifest.xml" \
        "android_resource_apk=$target/resources.ap_" \
        "android_custom_package=com.rennenix.app" > "$config/test_config.properties"
    ;;
esac
