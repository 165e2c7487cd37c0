#!/bin/bash
# Called by exec-maven-plugin in generate-sources (see pom.xml). Needs: unzip, perl, aapt (v1),
# /usr/share/android-framework-res/framework-res.apk (Debian packages aapt, android-framework-res).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/android/aar-{main,test}
#  2. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  3. rewrites AAR resource XML that aapt v1 rejects
#  4. runs aapt: resources.ap_ for Robolectric + R.java for the app, the extra packages and every library package
# usage: android-resources.sh BASEDIR BUILD_DIR APP_PACKAGE EXTRA_PACKAGES(colon-sep) R_EXCLUDE(comma-sep)
set -euo pipefail
BASE=$1 B=$2 APP=$3 EXTRA=$4 EXCL=$5
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
A=$B/android GEN=$B/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$A/aar" "$GEN"; mkdir -p "$A/aar" "$GEN" "$B/classes" "$B/test-classes"

unpack() {  # $1 = dir of .aar files, $2 = class output dir
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    local n; n=$(basename "$f" .aar); mkdir -p "$A/aar/$n"; unzip -qo "$f" -d "$A/aar/$n"
    for j in "$A/aar/$n/classes.jar" "$A/aar/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack "$A/aar-main" "$B/classes"
unpack "$A/aar-test" "$B/test-classes"
rm -f "$B/classes/META-INF/MANIFEST.MF" "$B/test-classes/META-INF/MANIFEST.MF"

# aapt v1 vs AAPT2-era library resources
for r in "$A"/aar/*/res; do
  [ -d "$r" ] || continue
  if [ -n "${AAPT1_DROP_V31:-}" ]; then rm -rf "$r"/*-v3[1-9]*; fi   # API 31+ resources (@android:color/system_*) unknown to framework-res 29
  find "$r" -path '*/values*/*.xml' -print0 | xargs -0r perl -pi -e '
    s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;                      # <id> tag unknown to aapt1
    s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g;             # format on android: attr
    s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g;
    s#<dimen\s+name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="$1" type="dimen">$2</item>#g;  # fraction dimen'
  find "$r" -name '*.xml' -not -path '*/values*' -print0 | xargs -0r perl -pi -e 's#="\@id/#="\@+id/#g'  # forward id refs
done

# packages whose R must be generated: the extra ones + every library with resources, minus hand-written ones
libpk=$(for d in "$A"/aar/*/; do
          [ -s "$d/R.txt" ] || continue
          perl -ne 'print "$1\n" if /<manifest[^>]*?package="([^"]+)"/s' -0777 "$d/AndroidManifest.xml"
        done | sort -u | grep -vxF -f <(echo "$EXCL,$APP" | tr ',' '\n' | sed '/^$/d') || true)
pk=$(printf '%s\n' "$EXTRA" $libpk | tr ':' '\n' | sed '/^$/d' | paste -sd: -)

S=(-S "$BASE/src/main/res"); [ -d "$BASE/stubs/res" ] && S+=(-S "$BASE/stubs/res")   # stand-ins' resources
for r in "$A"/aar/*/res; do [ -d "$r" ] && S+=(-S "$r"); done
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${S[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$pk" -F "$A/resources.ap_"
