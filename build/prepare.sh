#!/usr/bin/env bash
# Run by the pom before compiling (argument: the build folder).
# 1. Unpacks each aar that maven-dependency-plugin copied into <build>/aars: its classes into
#    <build>/classes, its res for aapt.
# 2. Runs aapt over the app's and the libraries' res: R classes for the app and each library package,
#    and the resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "$1")
top=$PWD

mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=()
packages=()
for aar in "$out"/aars/*.aar; do
	dir="$out/aar/$(basename "$aar" .aar)"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null
		for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null; done
	fi
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	packages+=("$package")
	# The old support library's res repeats AndroidX's under other formats: its code reads the same
	# names from the shared R, so only the AndroidX res goes to aapt.
	case "$package" in android.support.*|android.arch.*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$out/generated-sources/r" -F "$out/resources.ap_" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=us.highlanders.app
EOF
