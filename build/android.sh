#!/usr/bin/env bash
# The Android part of the build that Maven has no plugin for: puts each AAR's classes on the class path
# and runs aapt once over the app's and the libraries' resources, for the resource table Robolectric loads.
# Usage: build/android.sh STANDIN_IP   (run from the project root by Maven, phase generate-sources)
set -euo pipefail
ip=${1:-127.0.0.1}
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
pkgs=()
for f in $t/aars/*.aar; do
  name=$(basename "$f" .aar)
  d=$t/aar/$name
  unzip -qo "$f" -d "$d"
  dest=$t/classes
  case $name in androidx.test*) dest=$t/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar
    find "$d/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 sed -i -E \
      -e 's#<id name="([^"]*)"( )?/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# the checked-in R.java is the app's R
rm -f $t/generated-sources/r/app/ralnotor/wallet/beta/R.java
base=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=app.ralnotor.wallet.beta
EOF
echo "$ip wallet.example api.example wallet-office.example" > $t/hosts
