#!/usr/bin/env bash
# Unpacks the AARs and the pulltorefresh apklib into target/, puts their classes into target/classes,
# and links src/main/res with theirs through Debian's aapt, writing R for the app and every library package.
set -e
T=$1
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/aar"
S=''; P=''
for f in "$T"/aars/*.aar "$T"/aars/*.apklib; do
  d="$T/aar/$(basename "${f%.*}")"
  mkdir -p "$d"; unzip -o -q -d "$d" "$f"
  [ -f "$d/classes.jar" ] && unzip -o -q -d "$T/classes" "$d/classes.jar"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
  if [ -d "$d/src" ]; then  # the apklib's sources, less the WebView classes that need android.util.FloatMath
    mkdir -p "$T/apklib"; cp -r "$d/src" "$T/apklib/"
    rm -f "$T"/apklib/src/com/handmark/pulltorefresh/library/PullToRefreshWebView.java \
          "$T"/apklib/src/com/handmark/pulltorefresh/library/extras/PullToRefreshWebView2.java
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "${P#:}"
