#!/bin/bash
# Maven puts no AAR on a class path: this unpacks each AAR in target/aar (the tests' too), puts
# its classes.jar into target/classes, and links every res/ with the app's into target/res.apk
# with aapt2, compiling the libraries' R classes (the app's own R is the committed R.java).
set -e
cd target
rm -rf aar-x gen && mkdir -p classes aar-x gen
pkgs=() libs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$d/res.zip"
    libs+=(-R "$d/res.zip")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt2 compile --dir ../src/main/res -o app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  --java gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --auto-add-overlay "${libs[@]}" app.zip -o res.apk
rm gen/org/cytera/cabina/R.java
javac -nowarn -d classes $(find gen -name R.java)
