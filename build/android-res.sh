#!/usr/bin/env bash
# After ../shared/android-build/android-res.sh. Called by exec-maven-plugin (generate-sources): android-res.sh BASEDIR BUILD_DIR [FRAMEWORK_RES_APK]
# 1. unzips the AARs listed by dependency:build-classpath; classes.jar + libs/*.jar -> target/classes
#    (test-only AARs, e.g. androidx.test:monitor -> target/test-classes)
# 2. one aapt run over src/main/res + every AAR res/ (app first = wins): R.java for the app and every AAR
#    package, and target/android/resources.ap_ (arsc + binary manifest + res + assets)
# 3. writes com/android/tools/test_config.properties (read by Robolectric 4.18.1 from the test class path)
set -euo pipefail
BASE=$1 TARGET=$2 FW=${3:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml GEN=$TARGET/generated-sources/r OUT=$TARGET/android
for t in aapt unzip; do command -v $t >/dev/null || { echo "android-res.sh: $t missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "android-res.sh: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

unpack_aars() { # <list file> <dir for unpacked AARs> <classes dir>
  local list=$1 dir=$2 dest=$3 i=0 f d j
  rm -rf "$dir"; mkdir -p "$dir" "$dest"
  [ -s "$list" ] || return 0
  while IFS= read -r f || [ -n "$f" ]; do          # the list has no final newline
    [ -n "$f" ] || continue
    i=$((i + 1)); d=$dir/$(printf '%03d' $i)-$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    # aapt 1 knows <item type="id" name=".."/>, not <id name=".."/> (savedstate 1.1.0 and later)
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  done < <(tr ':' '\n' < "$list")
  rm -f "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class"
}
unpack_aars "$OUT/aars-main.txt" "$TARGET/aars" "$TARGET/classes"
unpack_aars "$OUT/aars-test.txt" "$TARGET/test-aars" "$TARGET/test-classes"

APP_PKG=$(manifest_package "$MANIFEST")
RES=(-S "$BASE/src/main/res") EXTRA=() ASSETS=() EXTRA_ARG=()
for d in "$TARGET"/aars/*/; do
  [ -d "${d}res" ] && RES+=(-S "${d}res")
  p=$([ -f "${d}AndroidManifest.xml" ] && manifest_package "${d}AndroidManifest.xml" || true)
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then EXTRA+=("$p"); fi
done
EXTRA+=(com.elbevex.valmelio)                     # the helper library in this tree has its own R
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
[ ${#EXTRA[@]} -gt 0 ] && EXTRA_ARG=(--extra-packages "$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)")
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT"
# res/values/public.xml pins attrs at type 0x04 (com/rd/pageindicatorview/R.java). aapt 1 then aborts ("First type is
# not attr!") unless every other type is pinned too: a first pass without public.xml lists the types, and each gets
# a pin from 0x05 on (on a name without '_' where there is one: R turns the dots of style names into '_'), so types
# added later need no hand-written pin.
PIN=$OUT/type-pins; rm -rf "$PIN"; mkdir -p "$PIN/gen" "$PIN/res/values"; cp -r "$BASE/src/main/res" "$PIN/app-res"
rm -f "$PIN/app-res/values/public.xml"
aapt package -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FW" -S "$PIN/app-res" "${RES[@]:2}" -J "$PIN/gen"
awk -v q='"' 'function pin() { if (c != "") printf "<public type=%s%s%s name=%s%s%s id=%s0x7f%02x0000%s/>\n", q, c, q, q, (p != "" ? p : n1), q, q, t++, q }
  BEGIN { print "<resources>"; t = 5 } /public static final class / { pin(); c = ($5 == "attr" || $5 == "styleable") ? "" : $5; n1 = p = "" }
  c != "" && /public static final int/ { split($5, n, "="); if (n1 == "") n1 = n[1]; if (p == "" && n[1] !~ /_/) p = n[1] }
  END { pin(); print "</resources>" }' "$PIN/gen/${APP_PKG//.//}/R.java" > "$PIN/res/values/public.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FW" \
  "${RES[@]}" -S "$PIN/res" "${ASSETS[@]}" -J "$GEN" "${EXTRA_ARG[@]}" -F "$OUT/resources.ap_"
echo "android-res.sh: R for $APP_PKG + ${#EXTRA[@]} library packages, $((${#RES[@]} / 2)) res dirs -> $OUT/resources.ap_"

mkdir -p "$TARGET/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$MANIFEST" "$OUT/resources.ap_" "$APP_PKG" > "$TARGET/test-classes/com/android/tools/test_config.properties"
