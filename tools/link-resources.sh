#!/usr/bin/env bash
# Explodes the AARs that maven-dependency-plugin copied (Maven puts none on a class path), then
# links the app's and the libraries' resources with aapt. Usage: link-resources.sh TARGET FRAMEWORK_RES
set -e
t=$1; x=$t/aar/x
rm -rf "$x" "$t/gen"; mkdir -p "$x" "$t/gen" "$t/classes" "$t/test-classes"
S=(); P=
for a in "$t"/aar/test/*.aar; do
  n=$(basename "$a" .aar); unzip -qo "$a" -d "$x/$n"
  # Test-only AARs (androidx.test, work-testing) go to the test classes.
  out=$t/test-classes; [ -f "$t/aar/main/$n.aar" ] && out=$t/classes
  [ -f "$x/$n/classes.jar" ] && unzip -qo "$x/$n/classes.jar" -d "$out" -x 'META-INF/*'
  if [ "$out" = "$t/classes" ] && [ -n "$(ls "$x/$n/res" 2>/dev/null)" ]; then
    # aapt1 reads neither <id name=".."/> nor the android:lStar attribute of newer platforms.
    [ -f "$x/$n/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"\/>/d' "$x/$n/res/values/values.xml"
    S+=(-S "$x/$n/res"); P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/$n/AndroidManifest.xml")"
  fi
done
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  "${S[@]}" -I "$2" --extra-packages "${P#:}" -J "$t/gen" -F "$t/resources.ap_"
# The app keeps its own R.java; public.xml holds its ids.
rm "$t/gen/com/dorralor/keinradio/R.java"
