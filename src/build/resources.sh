#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies left in
# target/aar, puts their classes on the compile and test classpaths, and packs the app's resources
# and assets with Debian's aapt into target/resources.ap_ (TV) and target/mobile.ap_ (phones), the
# files Robolectric loads. The R classes of the libraries come from the same aapt run; the app's own
# R.java is kept by hand with its fixed ids (res/values/public.xml pins them).
set -euo pipefail
jar=$1; target=$2; framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar/unpacked" "$target/generated-sources/r"; mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
sources=(); packages=()
for scope in main test; do
  for aar in "$target/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar); [ $scope = test ] && [ -f "$target/aar/main/$name.aar" ] && continue
    dir="$target/aar/unpacked/$scope/$name"; mkdir -p "$dir"; (cd "$dir" && "$jar" -x -f "$aar")
    classes="$target/classes"; [ $scope = test ] && classes="$target/test-classes"
    for lib in "$dir/classes.jar" "$dir"/libs/*.jar; do if [ -f "$lib" ]; then (cd "$classes" && "$jar" -x -f "$lib"); fi; done
    [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    # Android 10's aapt knows no android:lStar (core 1.7 and newer) and no <id name=…/> tag (lifecycle).
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)" *\/>/<item name="\1" type="id"\/>/g' {} +
    sources+=(-S "$dir/res"); packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${sources[@]}" -A src/main/assets -I "$framework" \
  -m -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/com/sytelor/cinema/tv/R.java"
aapt package -f --auto-add-overlay -M src/mobile/AndroidManifest.xml -S src/main/res "${sources[@]}" -A src/main/assets -I "$framework" \
  --rename-manifest-package com.sytelor.cinema.mobile -F "$target/mobile.ap_"
# The stand-in in stubs/ (see README): a self-signed certificate for the three host names it answers
# for, a trust store with it, and a hosts file pointing the names at this machine. No key is committed.
stubs="$target/stubs"; keytool="$(dirname "$jar")/keytool"; names="streaming-portal.example media-origin.example test-streams.mux.dev"
if [ ! -f "$stubs/truststore.p12" ]; then
  mkdir -p "$stubs"; rm -f "$stubs"/*.p12
  "$keytool" -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=streaming-portal.example -storetype PKCS12 \
    -ext "SAN=$(for name in $names; do printf 'dns:%s,' "$name"; done | sed 's/,$//')" -keystore "$stubs/keystore.p12" -storepass stubstub -keypass stubstub
  "$keytool" -exportcert -rfc -alias stand-in -keystore "$stubs/keystore.p12" -storepass stubstub -file "$stubs/stand-in.crt"
  "$keytool" -importcert -noprompt -alias stand-in -file "$stubs/stand-in.crt" -storetype PKCS12 -keystore "$stubs/truststore.p12" -storepass stubstub
fi
printf '127.0.0.1 localhost %s\n::1 localhost\n' "$names" > "$stubs/hosts"
