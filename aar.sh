#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks their classes, makes R and links all
# resources into target/resources.apk for Robolectric.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -q "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
done
# Debian's aapt knows neither <id> tags nor API 31's attributes and resources.
find aar-x -path '*/res/*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/' \
    -e '/android:(lStar|clipToOutline)|@android:(color|dimen)\/system_/d' {} +
aapt package -f -m --auto-add-overlay --extra-packages androidx.glance.appwidget:androidx.work \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.apk
javac -nowarn -d classes $(find gen -name R.java)
