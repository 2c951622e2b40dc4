#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs' classes (the app's into classes, the test-only ones into
# test-classes), links the resources with Debian's aapt into R and resources.ap_, and tells
# Robolectric where the manifest and the resource apk are. $1 is the project's folder.
set -e
base=$1 res= pkgs=
for kind in aars test-aars; do
  out=classes; [ $kind = aars ] || out=test-classes
  mkdir -p $out
  for aar in $kind/*.aar; do
    dir=unpacked/$(basename $aar .aar); mkdir -p $dir; (cd $dir && jar xf ../../$aar)
    for jar in $dir/classes.jar $dir/libs/*.jar; do [ ! -f $jar ] || (cd $out && jar xf ../$jar); done
    [ $kind = aars ] || continue
    [ ! -d $dir/res ] || res="$res -S $dir/res"
    [ ! -s $dir/R.txt ] || pkgs="${pkgs:+$pkgs:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M $base/src/main/AndroidManifest.xml \
  -S $base/src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r --extra-packages $pkgs -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.syvidor.talktome\n' \
  $base/src/main/AndroidManifest.xml $PWD/resources.ap_ > test-classes/com/android/tools/test_config.properties
