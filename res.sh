#!/bin/sh
# Run by the pom: AAR classes go to target/classes; aapt makes R and res.apk.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S $cap/res"; pkgs=com.getcapacitor.android
for a in dependency/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -q $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' $d/res/values/values.xml
  res="$res -S $d/res"; pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml $res -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk --extra-packages $pkgs
