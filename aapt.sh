#!/bin/bash
# Unpacks the AARs' classes into the build's classes and makes R and the resource package with Debian's aapt.
# Usage: aapt.sh [build directory]   (default: target)
set -e
t=${1:-target}; mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res); pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  if [ ! -d $d ]; then
    mkdir -p $d; unzip -qo $a -d $d
    [ -d $d/res ] && { sed -i -E -e 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' $d/res/values*/*.xml 2>/dev/null || true; }
  fi
  [ -f $d/classes.jar ] && unzip -qn $d/classes.jar -d $t/classes
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ "$p" != com.google.android.gms.maps ] && pkgs+=($p)
done
[ -d src/main/assets ] && assets=1
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" ${assets:+-A src/main/assets} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r ${extra:+--extra-packages $extra} -F $t/resources.ap_
