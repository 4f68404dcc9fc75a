#!/usr/bin/env bash
# Builds the app: fetches the AARs, unpacks them, makes R with aapt, then runs Maven.
#   ./build.sh test    build and run every test
#   ./build.sh start   start the app under Robolectric, print the shown screen, save build/start.png
set -euo pipefail
cd "$(dirname "$0")"
B=build
FW=/usr/share/android-framework-res/framework-res.apk
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

if [ ! -f $B/android-libs.jar ] || [ pom.xml -nt $B/android-libs.jar ]; then
  rm -rf $B && mkdir -p $B/classes
  mvn -q -B dependency:copy@aars dependency:copy@test-aars
  for aar in $B/aars/*.aar $B/test-aars/*.aar; do
    d=${aar%.aar}; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  done
  # aapt v1 rejects <id name="x"/>; it takes <item type="id" name="x"/>.
  find $B/aars -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  for d in $B/aars/*/; do [ -f "$d/classes.jar" ] && (cd $B/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*'); done
  (cd $B/classes && jar cf ../android-libs.jar .)
  cp $B/test-aars/monitor-*/classes.jar $B/test-aars/monitor-classes.jar
fi

# The stand-in servers' certificate for the galbedex.test names, and a trust store that holds it.
if [ ! -f $B/tls/truststore.p12 ]; then
  mkdir -p $B/tls
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=galbedex.test \
    -ext SAN=dns:galbedex.test,dns:*.galbedex.test -keystore $B/tls/server.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore $B/tls/server.p12 -storepass changeit -file $B/tls/server.crt
  keytool -importcert -noprompt -alias server -file $B/tls/server.crt -keystore $B/tls/truststore.p12 \
    -storetype PKCS12 -storepass changeit
fi

# R for the app, for each AAR package and for com.galbedex.identity.
res=() pkgs=com.galbedex.identity
for d in $B/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
rm -rf $B/gen && mkdir -p $B/gen $B/test-config/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets) -I $FW -J $B/gen -F $B/res.ap_ --extra-packages "$pkgs"
cat > $B/test-config/com/android/tools/test_config.properties <<CFG
android_resource_apk=$PWD/$B/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
CFG

case "${1:-test}" in
  test)  mvn -B test ;;
  start) mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
         cat $B/start.txt ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
