#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that dependency:copy put in
# target/aar into target/classes, links their resources with the app's through Debian's aapt2
# into target/res.apk, and writes what Robolectric and the portal's stand-in need in target/.
set -euo pipefail
t=target
rm -rf $t/flat $t/gen && mkdir -p $t/flat $t/gen $t/classes $t/test-classes/com/android/tools
pkgs=()
for f in $t/aar/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # Debian's framework-res.apk (API 29) lacks android:lStar.
  find "$d/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
  aapt2 compile --dir "$d/res" -o "$t/flat/${d##*/}.zip"
done
aapt2 compile --dir src/main/res -o $t/app.zip
# The committed R.java holds the app's ids: the resource table is made to agree with it.
awk '/final class/ {t = $5} /static int/ {n = $4; if (t == "style") gsub("_", ".", n); sub(";", "", $6)
  printf "com.dorrito.rsudabsensi:%s/%s = 0x%x\n", t, n, $6}' src/main/java/com/dorrito/rsudabsensi/R.java > $t/ids.txt
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --warn-manifest-validation --auto-add-overlay --stable-ids $t/ids.txt -o $t/res.apk --java $t/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" $(printf -- '-R %s ' $t/flat/*.zip $t/app.zip)
rm -r $t/gen/com/dorrito
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$PWD/$t/res.apk" \
  android_custom_package=com.dorrito.rsudabsensi > $t/test-classes/com/android/tools/test_config.properties
echo '127.0.0.1 attendance-portal.example localhost' > $t/hosts
[ -f $t/portal.p12 ] || keytool -genkeypair -keystore $t/portal.p12 -storepass changeit -alias portal -keyalg RSA \
  -dname CN=attendance-portal.example -ext san=dns:attendance-portal.example -validity 3650
