#!/bin/bash
# Unpacks the AARs onto the class path and makes R for the app and its libraries with Debian's aapt.
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes/com/android/tools
pkgs=""; sflags=""
for f in $T/aar/*.aar; do
  d=$T/aar/$(basename $f .aar); mkdir -p $d; unzip -qqo $f -d $d
  [ -f $d/classes.jar ] && unzip -qqo $d/classes.jar -x 'META-INF/*' -d $T/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d $T/classes; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    sflags="$sflags -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    pkgs="$pkgs:$p"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $sflags \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obroria.jelly
P
