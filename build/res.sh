#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (their classes go to target/classes) and
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/aapt/resources.ap_, writing the libraries' R classes to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/aar $t/aar-res $t/classes $t/aapt $t/generated-sources/r

stamp=$t/aar/.stamp
list=$(ls $t/aar-files/*.aar | sort | md5sum)
if [[ ! -f $stamp || $(cat $stamp) != "$list" ]]; then
  rm -rf $t/aar/* $t/aar-res/*
  for f in $t/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    unzip -qo "$f" -d $t/aar/$n
    for j in $t/aar/$n/classes.jar $t/aar/$n/libs/*.jar; do
      if [[ -f $j ]]; then unzip -qo "$j" -x 'META-INF/*' -d $t/classes 2>/dev/null || unzip -qo "$j" -d $t/classes; fi
    done
    if [[ -d $t/aar/$n/res ]] && [[ -n $(ls -A $t/aar/$n/res) ]]; then
      cp -r $t/aar/$n/res $t/aar-res/$n
      # aapt v1 does not know the <id name="x"/> shorthand
      { grep -rl '<id name=' $t/aar-res/$n || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    fi
  done
  echo "$list" > $stamp
fi

# android:lStar (API 31) is not in Debian's framework-res (API 29): a second -I that defines it at
# its real id.
if [[ ! -f $t/aapt/lstar.apk ]]; then
  mkdir -p $t/aapt/lstar/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/aapt/lstar/AndroidManifest.xml
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/aapt/lstar/res/values/attrs.xml
  aapt package -f -x -M $t/aapt/lstar/AndroidManifest.xml -S $t/aapt/lstar/res -I $fw -F $t/aapt/lstar.apk
fi

# Debian's framework-res (API 29) knows no microphone or camera service type; the manifest that
# Robolectric reads keeps them.
sed -E 's/foregroundServiceType="[^"]*"/foregroundServiceType="phoneCall"/' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml

res=(-S src/main/res -S $cap/res)
pkgs=()
for d in $t/aar-res/*; do
  n=$(basename "$d")
  res+=(-S "$d")
  if [[ -s $t/aar/$n/R.txt ]]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' $t/aar/$n/AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -f $t/aapt/resources.ap_
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -I $fw -I $t/aapt/lstar.apk \
  "${res[@]}" -A src/main/assets -A $cap/assets --custom-package com.getcapacitor.android \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/aapt/resources.ap_ 2>&1 \
  | grep -v 'ResourceType W' || true
test -f $t/aapt/resources.ap_
