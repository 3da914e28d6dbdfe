#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the classpath, makes R and the resource apk
# with Debian's aapt, and builds the app's native library faceaiapp.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native $T/tmp $T/glide-res
unpack() { # aar, classes folder
    local d=$T/aar/x; rm -rf $d; unzip -q -o "$1" -d $d
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d "$2" -x 'META-INF/*'
    for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
    [[ "$1" == */glide-4* && -d $d/res ]] && cp -r $d/res/. $T/glide-res/
    return 0
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

aapt package -f -m --auto-add-overlay --extra-packages com.bumptech.glide \
    -M src/main/AndroidManifest.xml -S src/main/res -S $T/glide-res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.elroria.deepface
PROPS

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
g++ -shared -fPIC -O2 -o $T/native/libfaceaiapp.so src/main/cpp/*.cpp $(pkg-config --cflags --libs opencv4) \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux"
