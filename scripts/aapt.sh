#!/bin/sh
# Unpacks the AAR dependencies (classes onto the class path, res/ made readable by aapt v1) and
# runs aapt once for the app's R, every library's R and the binary resource table that
# Robolectric loads.
set -e
t=target
mkdir -p $t/r $t/classes $t/test-classes/com/android/tools
S=''
P=''
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename $f .aar)
  if [ ! -d $d ]; then
    mkdir -p $d
    (cd $d && jar xf ../../../$f)
    if [ -d $d/res ]; then
      grep -rl '<id ' $d/res | xargs -r sed -i 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g'
      sed -i 's#<attr format="[^"]*" name="android:#<attr name="android:#g' $d/res/values/values.xml 2>/dev/null || true
      sed -i 's#<attr name="android:lStar"/>##g' $d/res/values/values.xml 2>/dev/null || true
      grep -rl '@id/' $d/res | xargs -r sed -i 's#@id/#@+id/#g'
    fi
  fi
  [ -f $d/classes.jar ] && (cd $t/classes && jar xf ../../$d/classes.jar)
  if [ -d $d/res ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
# Test-scope AARs (androidx.test, which Robolectric loads): classes only.
for f in $t/test-aars/*.aar; do
  [ -e "$f" ] || continue
  d=$t/aar-test/$(basename $f .aar)
  [ -d $d ] || (mkdir -p $d && cd $d && jar xf ../../../$f)
  [ -f $d/classes.jar ] && (cd $t/test-classes && jar xf ../../$d/classes.jar)
done
aapt package -f -m -J $t/r -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  --auto-add-overlay --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.albetix.albetixConsole\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
