#!/usr/bin/env bash
# Unpacks the support library's AARs, links the app's resources with theirs through Debian's aapt
# (R classes and target/resources.ap_), and puts the AARs' classes where javac and the tests see them.
set -euo pipefail
cd target
rm -rf aars generated-sources/r
mkdir -p aars classes test-classes generated-sources/r
for f in aar/*.aar; do unzip -qo "$f" -d "aars/$(basename "$f" .aar)"; done
res=() packages=()
for d in aars/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d ../src/main/assets ] && assets=(-A ../src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r --extra-packages "$extra" -F resources.ap_
for d in aars/*; do
  [ -f "$d/classes.jar" ] || continue
  case "$d" in
    *androidx.test*) unzip -qo "$d/classes.jar" -d test-classes ;;
    *) unzip -qo "$d/classes.jar" -d classes ;;
  esac
done
