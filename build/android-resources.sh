#!/usr/bin/env bash
# Build step run by Maven in generate-sources (pom.xml): unpacks the AARs that maven-dependency-plugin
# copied to target/aars, links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_, writes the libraries' R classes to target/generated-sources/r, checks that the
# hand-written src/main/java/com/galmedor/customer/R.java agrees with aapt's table, and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  for aar in "$t"/aars/"$scope"/*.aar; do
    [ "$scope" = test ] && [ -f "$t/aars/main/$(basename "$aar")" ] && continue
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt 1 reads neither the <id name="x"/> shorthand nor android:lStar, which API 29's
      # framework-res.apk lacks.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#[[:space:]]android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
# API 29's framework-res.apk has no systemExempted flag (API 34): aapt links a copy without it, and
# Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="systemExempted"//' "$root/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" --min-sdk-version 26 --target-sdk-version 35 -J "$gen" --extra-packages "$extra" \
  -F "$t/resources.ap_"

# Every id of the hand-written R must be the one aapt gave.
generated=$gen/com/galmedor/customer/R.java
awk '/class [a-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
     /static (final )?int [A-Za-z_0-9]+ *= *0x/ { gsub(/[;=]/, " "); print type, $(NF - 1), $NF }' \
  "$root/src/main/java/com/galmedor/customer/R.java" > "$t/r-expected.txt"
awk '/class [a-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
     /static (final )?int [A-Za-z_0-9]+ *= *0x/ { gsub(/[;=]/, " "); print type, $(NF - 1), $NF }' \
  "$generated" > "$t/r-generated.txt"
missing=$(grep -vxF -f "$t/r-generated.txt" "$t/r-expected.txt" || true)
present=$(awk '{ print $1, $2 }' "$t/r-generated.txt")
drift=$(echo "$missing" | while read -r type name id; do
  [ -n "$name" ] && grep -qxF "$type $name" <<< "$present" && echo "$type $name $id"; done || true)
if [ -n "$drift" ]; then
  echo "R.java disagrees with aapt (type name id in R.java):" >&2
  echo "$drift" >&2
  exit 1
fi
rm "$generated"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.galmedor.customer
EOF
