#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): puts the classes of each unpacked AAR
# on the class path and links the app's resources, with the AARs', into R and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r

# Each AAR unpacked beside it; its classes go beside the app's classes, or, for the test ones
# (androidx.test), beside the tests'.
unpack() {
  d="${1%.aar}"
  if [ ! -d "$d" ] || [ "$1" -nt "$d" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
    done
  fi
  return 0
}
for f in $T/test-aars/*.aar; do unpack "$f" $T/test-classes; done

# AARs whose resources do not link against that framework-res (newer attributes): classes only.
unlinked='places-*'

res=() pkgs=()
for f in $T/aars/*.aar; do
  unpack "$f" $T/classes
  d="${f%.aar}"
  case "$(basename "$d")" in $unlinked) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# Packages whose R the code reads without an AAR of that package here.
pkgs+=(com.google.maps.android com.google.firebase.icing)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
