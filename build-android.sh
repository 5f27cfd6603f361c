#!/usr/bin/env bash
# Run by Maven (generate-sources): brings Capacitor, puts the AARs' classes on the class path and
# links all resources with Debian's aapt into target/res.apk and the R classes in target/gen.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=() packages=()
mkdir -p target/gen target/classes
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  # aapt 1 does not know <id name=.../>.
  find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" \
  "${res[@]}" -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/res.apk -J target/gen --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
