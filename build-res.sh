#!/usr/bin/env bash
# Build step (run by Maven's antrun): unpacks the AAR libraries' classes, then makes R.java for the
# app and each library package, and the resources apk that Robolectric loads, with Debian's aapt.
set -e
t=$1; root=$(cd "$(dirname "$0")" && pwd)
rm -rf "$t/aar" "$t/generated-sources/r"; mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(); pkgs=()
unjar() { unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'; }
for f in "$t"/aars/main/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"; unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unjar "$d/classes.jar" "$t/classes"
  for j in "$d"/libs/*.jar; do [ ! -f "$j" ] || unjar "$j" "$t/classes"; done
  [ -d "$d/res" ] || continue
  # aapt v1 does not read three AAPT2-era forms: rewrite them
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for f in "$t"/aars/test/*.aar; do
  [ -f "$f" ] || continue; unzip -qo "$f" classes.jar -d "$t/aar/test"; unjar "$t/aar/test/classes.jar" "$t/test-classes"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
