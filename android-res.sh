#!/bin/bash
# Runs in generate-sources, after dependency:copy-dependencies has copied every AAR to target/aar/.
#  - merges every AAR's classes.jar (+ libs/*.jar) into target/aar-classes (a class dir put on the class path
#    AFTER target/classes, so project copies of library classes win)
#  - aapt: links src/main/res + every AAR's res, writes R.java for the app + all AAR packages + extras,
#    and the resource APK Robolectric loads (binary resources mode)
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
# usage: android-res.sh <basedir> <build dir> <android-all jar>
B=$(cd "$1" && pwd); T=$2; ANDROID_ALL=$3
APP_PKG=com.pelnono.app
EXTRA_PKGS=(com.sytezo.core)
# Debian's /usr/share/android-framework-res/framework-res.apk is API 29: material 1.12 needs API 31+ attrs
# (android:lStar, @android:color/system_*), so build the -I apk from Robolectric's android-all (API 35).
FRAMEWORK=$T/framework-res.apk
# up to date? (nothing under res/, the manifest, the pom, this script or the AARs changed since the last run)
if [ -f "$T/resources.ap_" ] && [ -z "$(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" "$B/pom.xml" \
     "$0" "$T/aar" -newer "$T/resources.ap_" -print -quit)" ]; then echo "android-res: up to date"; exit 0; fi
[ -f "$FRAMEWORK" ] || python3 "$B/framework-res.py" "$ANDROID_ALL" "$FRAMEWORK"
CLS=$T/aar-classes GEN=$T/generated-sources/aapt
rm -rf "$CLS" "$GEN" "$T/aar-x"; mkdir -p "$CLS" "$GEN" "$T/test-classes/com/android/tools"
res=(); pkgs=("${EXTRA_PKGS[@]}")
for a in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)/; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLS"; fi
  done
  [ -d "${d}res" ] && res+=(-S "${d}res")
  p=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
# aapt (v1) cannot read a few aapt2-only forms found in modern AARs: rewrite the unpacked copies
#  <id name=x/> -> <item type="id" name=x/>; inline <macro> (@macro/x); no format= on android: attrs;
#  forward "@id/x" -> "@+id/x" outside values/; <dimen>30%</dimen> -> fraction <item>;
#  drop duplicate <attr/> inside one <declare-styleable>
files=$(find "$T/aar-x" -path '*/res/*' -name '*.xml')
[ -n "$files" ] && perl -0777 -i -ne '
  BEGIN { for my $f (grep { m{/res/values[^/]*/[^/]+$} } @ARGV) { open my $h, "<", $f; local $/; my $c = <$h>;
          $M{$1} = $2 while $c =~ m{<macro name="([^"]+)">(.*?)</macro>}gs } }
  s{<macro name="[^"]+">.*?</macro>\s*}{}gs;
  s{\@macro/([A-Za-z0-9_.]+)}{exists $M{$1} ? $M{$1} : die "unknown macro $1 in $ARGV\n"}ge;
  s{<id name=}{<item type="id" name=}g;
  s{<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
  s{"\@id/}{"\@+id/}g unless $ARGV =~ m{/res/values};
  s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
  s{(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)}{ my ($o,$b,$c) = ($1,$2,$3); my %seen;
     $b =~ s{(\s*<attr name="([^"]+)"\s*/>)}{ $seen{$2}++ ? "" : $1 }ge; "$o$b$c" }gse;
  print' $files
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
