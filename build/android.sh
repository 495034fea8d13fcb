#!/bin/bash
# Links the app's resources with those of its AARs (R classes for the app and each AAR, and the
# resource APK that Robolectric loads).
set -e
: "${JAVA_HOME:=$(dirname $(dirname $(readlink -f $(which javac))))}"
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for f in $t/aars/*.aar; do
  a=${f%.aar}; mkdir -p "$a"; unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && (cd $t/classes && unzip -qo "../../$a/classes.jar" )
  [ -d "$a/res" ] && res+=(-S "$a/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml")
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ee.almemex.counter
P
# native stand-ins
mkdir -p $t/native
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  n=$(basename "$c" .c)
  gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $t/native/lib$n.so "$c"
done
arch=$(uname -m); case $arch in x86_64) d=x86_64;; aarch64) d=ARMv8;; esac
unzip -qo -j $t/jars/opencv.jar "nu/pattern/opencv/linux/$d/libopencv_java490.so" -d $t/native && mv $t/native/libopencv_java490.so $t/native/libopencv_java3.so
