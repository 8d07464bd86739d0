#!/usr/bin/env bash
# Unpacks each support-library AAR that Maven resolved (listed in $1 as "group:artifact:aar=file"),
# puts its classes into the build folder's classes ($3), and builds R for the app and every AAR
# with one aapt run.
set -euo pipefail
props="$1" framework="$2" out="$3"
aars="$out/aars"
mkdir -p "$aars" "$out/classes" "$out/generated-sources/r"
res=() packages=()
while IFS= read -r line; do
  case "$line" in ''|\#*) continue ;; esac
  key="${line%%=*}" file="${line#*=}"
  key="${key//\\/}"
  group="${key%%:*}" rest="${key#*:}"
  dir="$aars/${group##*.}-${rest%%:*}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$file" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < "$props"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" -I "$framework" -F "$out/resources.ap_"
