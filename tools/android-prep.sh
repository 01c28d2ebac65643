#!/usr/bin/env bash
# Prepares the Android build for plain Maven (run by the pom in the initialize phase).
# 1. unzips every AAR copied by maven-dependency-plugin (target/aar-files, target/aar-test-files) into
#    target/aar/<name>/ and puts its classes.jar (+ libs/*.jar) into target/classes (test AARs:
#    target/test-classes), because Maven puts no AAR on a class path;
# 2. compiles src/main/res + the res/ of every AAR with Debian's aapt2 (package aapt), pinning the ids of
#    the checked-in src/main/java/androidx/recyclerview/R.java with --stable-ids, into
#    target/generated-sources/aapt/**/R.java and target/resources.ap_ (resources + assets, read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
# Framework resources to link against (-I): AndroidManifest.xml + resources.arsc of
# org.robolectric:android-all:14-robolectric-10818077 (copied to target/framework by maven-dependency-plugin);
# DEVELOPERS.md names Debian's framework-res.apk for -I, but it is API 29 and lacks android:lStar, which
# androidx.core >= 1.7 (brought by appcompat, recyclerview and dfu) declares, so it cannot link them.
FRAMEWORK_RES=${FRAMEWORK_RES:-}
GEN=target/generated-sources/aapt
APK=target/resources.ap_
command -v aapt2 >/dev/null || { echo "aapt2 not found: apt-get install aapt" >&2; exit 1; }

# extract ZIP $1 into dir $2 [files...]: unzip if present, else the JDK's jar tool
xzip() {
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null && [ -z "${USE_JAR:-}" ]; then
    unzip -q -o "$zip" "$@" -d "$dest"
  else
    local abs; abs=$(cd "$(dirname "$zip")" && pwd)/$(basename "$zip")
    (cd "$dest" && jar xf "$abs" "$@")
  fi
}

if [ -z "$FRAMEWORK_RES" ]; then
  FRAMEWORK_RES=target/framework/framework-res.apk
  src_jar=target/framework/android-all-link.jar
  [ -f "$src_jar" ] || { echo "$src_jar missing (maven-dependency-plugin copy-framework-res)" >&2; exit 1; }
  if [ ! -f "$FRAMEWORK_RES" ] || [ "$src_jar" -nt "$FRAMEWORK_RES" ]; then
    rm -rf target/framework/x && mkdir -p target/framework/x
    xzip target/framework/android-all-link.jar target/framework/x AndroidManifest.xml resources.arsc
    (cd target/framework/x && jar --create --no-manifest --no-compress --file ../framework-res.apk AndroidManifest.xml resources.arsc)
    rm -rf target/framework/x
  fi
fi
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing" >&2; exit 1; }

explode() { # $1 = dir with *.aar, $2 = class output dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=target/aar/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      xzip "$aar" "$d"
      touch "$d/.done"
    fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      xzip "$jar" "$2"
    done
  done
  rm -f "$2/module-info.class"
}
explode target/aar-files target/classes
main_aars=$(ls target/aar-files/*.aar 2>/dev/null | xargs -n1 basename 2>/dev/null | sed 's/\.aar$//')
explode target/aar-test-files target/test-classes

res_args=(-S src/main/res)
pkgs=()
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  [ -f "$manifest" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  res_args+=(-S "$dir/res")
  [ -n "$pkg" ] && pkgs+=("$pkg")
done < <(for n in $main_aars; do echo "target/aar/$n/AndroidManifest.xml"; done)

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx androidx.recyclerview | paste -sd:)
# ids that src/main/java/androidx/recyclerview/R.java fixes, pinned for aapt2
sed -n -e '/class styleable/q' -e 's/.*class \([a-z]*\) {.*/T \1/p' -e 's/.*int \([A-Za-z_0-9]*\) = \([0-9]*\);.*/\1 \2/p' src/main/java/androidx/recyclerview/R.java |
  awk -v p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)" '$1=="T"{t=$2;next}{printf "%s:%s/%s = 0x%08x\n",p,t,$1,$2}' > target/stable-ids.txt
rm -rf "$GEN" "$APK" target/flat; mkdir -p "$GEN" target/flat
libs=(); i=0
for ((k=${#res_args[@]}-1;k>=0;k-=2)); do d=${res_args[$k]}; i=$((i+1)); aapt2 compile --dir "$d" -o target/flat/$i.zip; libs+=(-R target/flat/$i.zip); done
aapt2 link -o "$APK" -I "$FRAMEWORK_RES" --manifest src/main/AndroidManifest.xml "${libs[@]}" --auto-add-overlay \
  --java "$GEN" --extra-packages "$extra" --stable-ids target/stable-ids.txt -A src/main/assets
echo "aapt2: $(find "$GEN" -name R.java | wc -l) R.java files, $APK"
