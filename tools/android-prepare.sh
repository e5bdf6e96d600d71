#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Maven puts no AAR on a class path, so this
# unpacks the classes of the AARs that dependency:copy-dependencies left in target/aars, compiles
# the app's and the AARs' resources with Debian's aapt into target/resources.ap_ (with an R class
# for each library package), points Robolectric at them, and makes the certificate of the backend
# stand-in (stubs/host) that the tests trust.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# $1: folder of AARs, $2: classes folder; prints each unpacked AAR folder
unpack() {
  for aar in "$1"/*.aar; do
    local name dir
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
    for jar in "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    echo "$dir"
  done
}

mkdir -p "$target/classes" "$target/test-classes"
main_dirs=$(unpack "$target/aars/main" "$target/classes")
for aar in "$target/aars/test"/*.aar; do
  if [ ! -f "$target/aars/main/$(basename "$aar")" ]; then
    mkdir -p "$target/aars/test-only"
    cp "$aar" "$target/aars/test-only/"
  fi
done
unpack "$target/aars/test-only" "$target/test-classes" > /dev/null

res_args=(-S "$base/src/main/res")
packages=()
for dir in $main_dirs; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither <id name="x"/> nor API 31's android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
# The committed R of com.example.jarvice is the one compiled
rm -f "$target/generated-sources/r/com/example/jarvice/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.example.jarvice
EOT

backend="$target/backend"
if [ ! -f "$backend/truststore.p12" ]; then
  mkdir -p "$backend"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=backend.example -storetype PKCS12 -keystore "$backend/keystore.p12" \
    -storepass jarvice -keypass jarvice \
    -ext SAN=dns:backend.example,dns:host-a.example,dns:host-b.example,dns:host-c.example,dns:host-d.example
  keytool -exportcert -alias backend -keystore "$backend/keystore.p12" -storepass jarvice \
    -file "$backend/backend.crt"
  keytool -importcert -noprompt -alias backend -file "$backend/backend.crt" \
    -storetype PKCS12 -keystore "$backend/truststore.p12" -storepass jarvice
fi
