#!/bin/sh
# Build step run by Maven: unpacks the AARs into target/classes, compiles the AIDL files and makes R
# (for the app and each AAR) with Debian's aapt into target/gen, and the resource package target/app.ap_.
set -e
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v aidl >/dev/null && command -v unzip >/dev/null && [ -f $fw ] ||
  { apt-get update && apt-get install -y aapt aidl android-framework-res unzip; }
mkdir -p target/gen target/aar target/classes
res= pkgs=
for a in target/dependency/*.aar; do
  d=target/aar/$(basename $a .aar)
  rm -rf $d && unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
echo 'parcelable android.content.Intent;' > target/framework.aidl
aidl --lang=java -ptarget/framework.aidl -Isrc/main/aidl -otarget/gen $(find src/main/aidl -name '*.aidl')
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw -S src/main/res $res \
  -A src/main/assets -J target/gen -F target/app.ap_ --extra-packages ${pkgs#:}
