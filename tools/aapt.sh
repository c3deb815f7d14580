#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar-files (and aar-test-files), then has Debian's
# aapt make R (final ids, as ProfileFragment switches on them) and the resource APK that Robolectric
# reads (src/test/resources/com/android/tools/test_config.properties).
# Usage: tools/aapt.sh <project dir> <framework-res.apk>
set -e
base=$1; framework=$2
cd "$base/target"
rm -rf aar aar-test generated-sources/r
for f in aar-files/*.aar aar-test-files/*.aar; do
  d=${f%-files/*}/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
done

# aapt 1 knows no <id> tag, and two number pickers give the attribute "value" two formats.
find aar -path '*/res/values*' -name '*.xml' | xargs sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
sed -i 's/format="integer" name="value"/format="integer|reference" name="value"/' aar/com.github.travijuu.numberpicker-*/res/values/values.xml

res=(); pkgs=()
for d in aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" -F resources.ap_

# Each library reads its own R: a class per package whose nested classes inherit the app's fields.
app=generated-sources/r/com/galteto/rayanbook/R.java
sed -i 's/public static final class/public static class/' "$app"
types=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$app")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p "generated-sources/r/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "    public static final class $t extends com.galteto.rayanbook.R.$t {}"; done
    echo "}"; } > "generated-sources/r/${p//.//}/R.java"
done
