#!/usr/bin/env bash
# Run by the pom: puts the AARs' classes in target/classes, links the app's resources with
# theirs into target/app.apk, and compiles R for the app and each AAR.
set -e
cd target
rm -rf aar-res r && mkdir -p classes r
args=() packages=
for aar in aar/*.aar; do
	dir=aar-res/$(basename "$aar" .aar)
	mkdir -p "$dir"
	unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
	unzip -qo "$dir/classes.jar" -d classes
	[ -n "$(ls "$dir/res" 2>/dev/null)" ] || continue
	# Debian's aapt knows neither <id name="…"/> nor the attribute android:lStar (API 31).
	sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$dir"/res/values/*.xml
	args+=(-S "$dir/res")
	packages+=$(sed -n 's/.*package="\([^"]*\)".*/:\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J r -F app.apk
javac -d classes $(find r -name R.java)
