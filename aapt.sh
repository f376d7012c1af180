#!/usr/bin/env bash
# Unzips each AAR's classes; links the manifest with Capacitor's and the AARs' res (R, target/app.apk)
set -e
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S $cap/res) pkgs=com.getcapacitor.android
rm -rf target/aars && mkdir -p target/aars target/gen
for aar in target/dependency/*.aar; do
  d=target/aars/$(basename $aar .aar)
  unzip -qo $aar -d $d && unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S $d/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $cap/assets -J target/gen -F target/app.apk --extra-packages $pkgs
