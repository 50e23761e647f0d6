#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR to <aar-dir>/main (compile scope) and <aar-dir>/test (test scope).
#  1. unpacks each AAR next to itself, then its classes.jar (and libs/*.jar) into
#     target/classes or target/test-classes,
#     so javac and surefire see them (Maven never puts an AAR on a class path);
#  2. unpacks each apklib (pull-to-refresh: sources, res and manifest, no classes); its sources are
#     built with the app from <r-dir>, its res and package join aapt's below;
#  3. runs Debian's aapt over src/main/res plus every AAR's res/ -> R.java for the app and for
#     each library package (--extra-packages), and a resource apk that Robolectric loads.
set -euo pipefail
exec </dev/null  # never read Maven's stdin (the app runner needs it)
aar_dir=$1 classes=$2 test_classes=$3 r_dir=$4 res_apk=$5 framework=$6

# unzip <zip> <dir>: Info-ZIP's unzip when installed (fast), else the JDK's jar
if command -v unzip >/dev/null; then
  unzip_to() { unzip -qo "$1" -d "$2"; }
else
  unzip_to() { (cd "$2" && jar xf "$1"); }
fi

extract() { # <dir with *.aar> <dest dir for their classes>
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    rm -rf "${aar%.aar}" && mkdir -p "${aar%.aar}"
    unzip_to "$aar" "${aar%.aar}"
  done
  while IFS= read -r jar; do
    unzip_to "$jar" "$2"
  done < <(find "$1" \( -name classes.jar -o -path '*/libs/*.jar' \) | sort)
  rm -f "$2/META-INF/MANIFEST.MF"
}
extract "$aar_dir/main" "$classes"
extract "$aar_dir/test" "$test_classes"

res_args=() packages=()
while IFS= read -r manifest; do
  lib=$(dirname "$manifest")
  [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
  # only libraries whose code uses R (non-empty R.txt) need their own R class
  if [ -s "$lib/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)")
  fi
done < <(find "$aar_dir/main" -name AndroidManifest.xml | sort)

# apklibs: res and manifest package like an AAR's; java sources go with the generated R
apklibs=()
for apklib in "$aar_dir"/apklib/*.apklib; do
  [ -e "$apklib" ] || continue
  lib=${apklib%.apklib}
  rm -rf "$lib" && mkdir -p "$lib"
  unzip_to "$apklib" "$lib"
  apklibs+=("$lib")
  [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)")
done
# BaseActivity (com.dortevex.life.core) uses R without an import
packages+=(com.dortevex.life.core)

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$r_dir" && mkdir -p "$r_dir" "$(dirname "$res_apk")"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

for lib in "${apklibs[@]}"; do
  [ -d "$lib/src" ] && cp -r "$lib/src/." "$r_dir/"
done

aapt package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$r_dir" \
  -F "$res_apk"
