#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes, then build the
# app's resources (and R for Capacitor and the AARs) with Debian's aapt. Run by Maven (pom.xml) with
# Capacitor's folder as $1.
set -euo pipefail
cap="$1"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/r" "$t/framework-ext/res/values"
res=(-S src/main/res -S "$cap/src/main/res")
packages=com.getcapacitor.android
for aar in "$t"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$t/aar/$name"
  unzip -q -o "$aar" -d "$t/aar/$name"
  [ -f "$t/aar/$name/classes.jar" ] && unzip -q -o "$t/aar/$name/classes.jar" -d "$t/classes"
  if [ -d "$t/aar/$name/res" ]; then
    # Debian's aapt is aapt 1, which reads ids declared as items only.
    find "$t/aar/$name/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$t/aar/$name/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$name/AndroidManifest.xml" | head -1)
  fi
done
# Debian's framework-res is API 29: it lacks android:lStar, which androidx.core's resources use, and
# the "microphone" flag of android:foregroundServiceType (API 30). A small extension of package
# "android" names both at their framework ids, and is read before framework-res.
cat > "$t/framework-ext/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$t/framework-ext/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x0101063d"/>
  <attr name="foregroundServiceType">
    <flag name="dataSync" value="0x01"/>
    <flag name="mediaPlayback" value="0x02"/>
    <flag name="phoneCall" value="0x04"/>
    <flag name="location" value="0x08"/>
    <flag name="connectedDevice" value="0x10"/>
    <flag name="mediaProjection" value="0x20"/>
    <flag name="camera" value="0x40"/>
    <flag name="microphone" value="0x80"/>
  </attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$t/framework-ext/AndroidManifest.xml" -S "$t/framework-ext/res" -F "$t/framework-ext.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/src/main/assets" \
  -I "$t/framework-ext.apk" -I "$framework" --extra-packages "$packages" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" > "$t/aapt.log" 2>&1 || { cat "$t/aapt.log"; exit 1; }
grep -v 'ResourceType W' "$t/aapt.log" || true
# The hand-written R.java stays the app's own.
rm -f "$t/generated-sources/r/com/taltafen/collect/R.java"
