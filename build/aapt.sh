#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars, and target/test-aars for test scope): their
# classes go on the class path, their res into one aapt run with ours. Debian's aapt makes R for
# org.norrira and each library package, and packs the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar
declare -A seen
res=()
packages=()
for aar in $(find $t/aars $t/test-aars -name '*.aar' | sort); do
    name=$(basename "$aar" .aar)
    if [ -n "${seen[$name]:-}" ]; then continue; fi
    seen[$name]=1
    dest=$t/classes
    if [[ $aar == $t/test-aars/* ]]; then dest=$t/test-classes; fi
    dir=$t/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $dest; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
