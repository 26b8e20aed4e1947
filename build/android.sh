#!/usr/bin/env bash
# Prepares what Maven can't: React Native's AAR from its npm package, the classes of every AAR
# on the class path (target/classes), and R plus the resource package (aapt) that Robolectric reads.
# Usage: build/android.sh REACT_NATIVE_VERSION (run by Maven in the initialize phase).
set -euo pipefail
cd "$(dirname "$0")/.."
rn="$1"
t=target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"

if [ ! -f "$t/aar/react-native/classes.jar" ]; then
    mkdir -p "$t/npm" "$t/aar/react-native"
    (cd "$t/npm" && npm pack --silent "react-native@$rn" >/dev/null)
    tar -xzf "$t/npm/react-native-$rn.tgz" -C "$t/npm" "package/android/com/facebook/react/react-native/$rn/react-native-$rn.aar"
    unzip -qo "$t/npm/package/android/com/facebook/react/react-native/$rn/react-native-$rn.aar" -d "$t/aar/react-native"
fi

for f in "$t"/aar/*.aar; do
    d="${f%.aar}"
    [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; unzip -qo "$f" -d "$d"
        # Debian's aapt knows <item type="id">, not the newer <id> tag.
        [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +; }
done

if [ -z "$(find "$t/classes/.aar-classes" -newer "$t/aar" 2>/dev/null)" ]; then
    for aar in "$t"/aar/*/; do
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x "META-INF/*" >/dev/null 2>&1
        done
    done
    touch "$t/classes/.aar-classes"
fi

res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*/; do
    case "$(basename "$aar")" in com.android.support.*|android.arch.*) continue;; esac
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/lanravo-resources.ap_"

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/lanravo-resources.ap_
android_custom_package=com.lanravo
PROPS
