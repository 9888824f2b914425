#!/bin/bash
# Unpacks the AndroidX AARs (classes onto the class path), runs aapt for R and the resource
# table, and writes Robolectric's test_config.properties. Called by Maven in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
# The sources the compilers read: src/main/java and stubs/, less the files in $EXCLUDED.
rm -rf "$T/main-src"; mkdir -p "$T/main-src"
cp -rl "$PWD"/src/main/java/. "$T/main-src/" 2>/dev/null || cp -r "$PWD"/src/main/java/. "$T/main-src/"
[ -d stubs/android ] && cp -r "$PWD"/stubs/android/. "$T/main-src/"
for f in $EXCLUDED; do rm -f "$T/main-src/$f"; done
sed -i "s#RELAY_ORIGIN = \"\"#RELAY_ORIGIN = \"$RELAY_ORIGIN\"#" "$T/main-src/studio/quarilix/android/BuildConfig.java"
rm -rf "$T/test-src"; mkdir -p "$T/test-src"; cp -r src/test/java/. "$T/test-src/"
for f in $TEST_EXCLUDED; do find "$T/test-src" -name "$f" -delete; done
if [ -n "$TEST_ONLY" ]; then
  find "$T/test-src" -type f | while read -r f; do
    keep=; for g in $TEST_ONLY; do case "$(basename "$f")" in $g) keep=1;; esac; done
    [ -n "$keep" ] || rm -f "$f"
  done
fi
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # $1 folder of .aar files, $2 where their classes go
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d="$T/aar/$n"
    [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$2" || [ $? -eq 11 ]; }
    if [ -d "$d/res/values" ]; then
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' "$d"/res/values/*.xml
    fi
  done
}
unpack "$T/aar-files" "$T/classes"
mkdir -p "$T/aar-test-only"
for f in "$T"/aar-test-files/*.aar; do
  [ -e "$T/aar-files/$(basename "$f")" ] || cp "$f" "$T/aar-test-only/"
done
unpack "$T/aar-test-only" "$T/test-classes"

res=(); pkgs=()
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" --custom-package studio.quarilix.android \
  --extra-packages "$extra" -F "$T/resources.ap_"
# Compose resources are read from the class path (composeResources/…).
[ -d src/main/composeResources ] && cp -r src/main/composeResources "$T/classes/"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=studio.quarilix.android
P
