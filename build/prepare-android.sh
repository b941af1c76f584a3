#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (where javac and surefire see them), their resources are linked with the app's by
# Debian's aapt into target/app.ap_ and the R sources. Also writes Robolectric's test_config and the
# stand-in portal site's certificate, trust store and hosts file.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/site"

res_args=(-S "$B/src/main/res")
packages=co.prilevia.secco.news
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  rm -rf "$x"; mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]; fi
  done
  if [ -d "$x/res" ]; then
    # aapt 1 rejects <id name>, format= on android: attrs and forward @id references
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/(<attr name="android:[^"]*")\s+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
    find "$x/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$x/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$x/R.txt" ] && [ "$pkg" != androidx.recyclerview ]; then
    packages="$packages:$pkg"
  fi
done

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=co.prilevia.secco.pabianicenews
PROPS

# The portal's host name points at this machine, where the stand-in site answers with its own
# self-signed certificate, trusted by the test JVM.
if [ ! -f "$T/site/truststore.p12" ]; then
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=epainfo.pl \
    -ext SAN=dns:epainfo.pl,dns:localhost -keystore "$T/site/keystore.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias site -keystore "$T/site/keystore.p12" -storepass changeit \
    -file "$T/site/site.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias site -file "$T/site/site.cer" -keystore "$T/site/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 epainfo.pl\n127.0.0.1 localhost\n' > "$T/site/hosts"
