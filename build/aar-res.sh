#!/usr/bin/env bash
# Glue between Maven and Debian's aapt (run by exec-maven-plugin in generate-sources).
# Args: <app package> <framework-res.apk> [stub packages that get an R]
# In:  target/aar/main.path, target/aar/test.path   (maven-dependency-plugin:build-classpath, includeTypes=aar)
# Out: target/aar/classes/**      classes.jar + libs/*.jar of every compile-scope AAR
#      target/aar/test-classes/** the same for test-only AARs (androidx.test:monitor from Robolectric),
#                                 plus com/android/tools/test_config.properties for Robolectric
#      (not target/classes: kotlinc ignores nested classes found in its own -d directory)
#      target/generated-sources/r R.java for the app package and every library package, same ids
#      target/resources.ap_       compiled resources (binary mode) for Robolectric
set -euo pipefail
APP_PACKAGE="$1"
FRAMEWORK_RES="${2:-/usr/share/android-framework-res/framework-res.apk}"
shift 2 || true
STUB_PKGS=("$@")   # stand-ins in stubs/ that read their own resources (stubs/res) through <pkg>.R
T="$PWD/target"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

RES_ARGS=(); PKGS=()
unpack() { # <path-file> <classes-dir> <collect-res:0|1>
  local aar d pkg
  mkdir -p "$2"
  local aars=()
  IFS=: read -r -a aars < "$1" || true   # one line, ':'-separated, maybe no trailing newline
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    d="$T/aar/x/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi   # keeps META-INF/*.kotlin_module
    done
    [ "$3" = 1 ] || continue
    # aapt2-only syntax that Debian's aapt (v1) rejects:
    #  <id name="x"/>                             -> <item type="id" name="x"/>
    #  <attr format="float" name="android:alpha"/> -> <attr name="android:alpha"/> (re-declaring a framework attr)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} + 2>/dev/null || true
    #  "@id/x" used before the "@+id/x" that declares it (forward reference) -> "@+id/x"
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [[ " ${PKGS[*]-} " != *" $pkg "* ]] && PKGS+=("$pkg")
    fi
  done
}
rm -rf "$T/aar/classes" "$T/aar/test-classes"
unpack "$T/aar/main.path" "$T/aar/classes" 1
unpack "$T/aar/test.path" "$T/aar/test-classes" 0

[ -d stubs/res ] && RES_ARGS+=(-S stubs/res)
PKGS+=("${STUB_PKGS[@]}")

GEN="$T/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" -F "$T/resources.ap_"

# R for every library package, with the app's ids. Not aapt --extra-packages: that writes a full
# copy of the app's R.java (~2 MB here) per package. Instead each library R.<type> extends the
# app's R.<type>; static fields are inherited, so getstatic androidx/appcompat/R$attr.x resolves.
APP_R="$GEN/${APP_PACKAGE//.//}/R.java"
sed -i 's/public static final class \([a-z_]*\) {/public static class \1 {/' "$APP_R"
TYPES=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$APP_R")
for pkg in "${PKGS[@]}"; do
  f="$GEN/${pkg//.//}/R.java"; mkdir -p "$(dirname "$f")"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP_PACKAGE.R.$t {}"; done
    echo "}"; } > "$f"
done

mkdir -p "$T/aar/test-classes/com/android/tools"
cat > "$T/aar/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "aar-res: $(( ${#RES_ARGS[@]} / 2 )) library res dirs, R for $APP_PACKAGE + ${#PKGS[@]} library packages"
