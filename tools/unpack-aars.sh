#!/usr/bin/env bash
# Puts the AAR dependencies on the class paths and makes the R classes (build-notes.md):
# unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes),
# then runs Debian's aapt over the project's resources and the AARs' to make R.java for every package.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
out=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out" "$target/classes" "$target/test-classes"

unpack_classes() { # aar-folder classes-dir
  [ -f "$1/classes.jar" ] && { unzip -qo "$1/classes.jar" -d "$2" || [ $? -eq 1 ]; }
  for jar in "$1"/libs/*.jar; do [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" || [ $? -eq 1 ]; }; done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}

res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir" || [ $? -eq 1 ]
    if [ -d "$dir/res" ]; then
      # Debian's aapt: <id name=".."/> is not read, and framework-res (API 29) has no android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  fi
  unpack_classes "$dir" "$target/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

for aar in "$target"/test-aars/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$target/aars/$name.aar" ] && continue
  dir=$out/test-$name
  [ -d "$dir" ] || { unzip -qo "$aar" -d "$dir" || [ $? -eq 1 ]; }
  unpack_classes "$dir" "$target/test-classes"
done

# R for the project's package, its `common` resources and every library package that reads its own R.
packages+=(common)
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# framework-res has no android:lStar: give the R field that androidx.core reads.
grep -rl 'ColorStateListItem_lStar' "$gen" | while read -r r; do
  sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$r"
done

# Robolectric finds the manifest and the merged resources through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fr.melterix.melterix_motion
PROPS
