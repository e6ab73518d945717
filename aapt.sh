#!/bin/bash
# Android resource step of the Maven build; exec-maven-plugin runs it in generate-sources.
# Needs: apt-get install aapt android-framework-res unzip fonts-open-sans fonts-noto-core
# In:  target/aars-main.txt, target/aars-test.txt   ':'-separated AAR paths (from dependency:build-classpath)
# Out: target/classes, target/test-classes   classes.jar of every main / test-only AAR
#      target/generated-sources/r            R.java (final ids) for the app and every AAR package
#      target/resources.ap_                  binary resources apk (with target/assets) for Robolectric
#      target/assets/fonts/*.ttf.stream      PDF report fonts (FontStream.java)
#      target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.garnetro.smartaligner
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt.sh: run: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$B/aars" "$B/generated-sources/r"
mkdir -p "$B/aars" "$B/generated-sources/r" "$B/classes" "$B/test-classes/com/android/tools" "$B/assets"

# PDF report fonts in PDFjet's .stream form, from Debian's fonts-open-sans and fonts-noto-core
mkdir -p "$B/assets/fonts"
while read -r ttf asset; do
  [ "$B/assets/fonts/$asset" -nt "$ttf" ] && [ "$B/assets/fonts/$asset" -nt FontStream.java ] || java FontStream.java "$ttf" "$B/assets/fonts/$asset"
done <<EOF
/usr/share/fonts/truetype/open-sans/OpenSans-Regular.ttf OpenSans-Regular-Symbols.ttf.stream
/usr/share/fonts/truetype/noto/NotoSans-Regular.ttf NotoSans-Regular.ttf.stream
EOF

RES_ARGS=() PACKAGES=()
unpack() {  # $1 = list of AARs, $2 = where their classes go
  [ -s "$1" ] || return 0
  local aar dir jar
  for aar in $(tr ':' ' ' < "$1"); do
    dir="$B/aars/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ "$2" = "$B/classes" ] && [ -d "$dir/res" ]; then
      RES_ARGS+=(-S "$dir/res")
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$B/aars-main.txt" "$B/classes"
unpack "$B/aars-test.txt" "$B/test-classes"

# AARs are made by aapt2, whose XML is a little wider than aapt v1's:
#   <id name="x"/> -> <item type="id" name="x"/>; no format on <attr name="android:x"> in a styleable;
#   "@id/x" forward references in layouts -> "@+id/x"
sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
       -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
       -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
       "$B"/aars/*/res/values*/*.xml
sed -i -e 's#"@id/#"@+id/#g' "$B"/aars/*/res/layout*/*.xml

# App res first (it wins), then every AAR's res as overlays
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" -A "$B/assets" -0 stream \
  -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -J "$B/generated-sources/r" \
  -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_custom_package=$APP_PACKAGE
EOP
