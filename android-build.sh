#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpacks the AARs that copy-dependencies put in target/aars, makes R with Debian's aapt,
# and writes Robolectric's test config, the test hosts file and the stand-in's trust store.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/res-override

# 1. Each AAR in its own folder; its jars into the class folder of its scope.
for aar in $(find $T/aars/all -name '*.aar' | sort); do
    rel=${aar#$T/aars/all/}
    dir=$T/aar/$(dirname "$rel")
    dest=$T/test-classes
    [ -f "$T/aars/main/$rel" ] && dest=$T/classes
    if [ ! -f "$dir/.done" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $dest -x 'META-INF/*'
        done
        touch "$dir/.done"
    fi
done

# 2. Resource folders and R packages of the app's AARs. Support 28 and androidx/material 1.0.0
#    define the same symbols: androidx and material keep their R classes but not their res dirs,
#    except material's snackbar layouts, which its Snackbar (used by utilcode) inflates, and
#    androidx AppCompat's abc_screen_simple.
res=() pkgs=()
for dir in $(find $T/aar -name AndroidManifest.xml -printf '%h\n' | sort); do
    rel=${dir#$T/aar/}
    compgen -G "$T/aars/main/$rel/*.aar" >/dev/null || continue
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    [ -d "$dir/res" ] || continue
    case "$rel" in
        androidx/appcompat/*)
            # androidx AppCompat's window for NoActionBar themes (utilcode's UtilsTransActivity), with
            # its content include inlined: that include's name is shared with the support library's.
            mkdir -p $T/res-override/layout
            sed '1,/<merge/d;/<\/merge>/,$d' "$dir/res/layout/abc_screen_content_include.xml" > $T/content_include.xml
            sed -e "/abc_screen_content_include/{r $T/content_include.xml" -e 'd}' \
                "$dir/res/layout/abc_screen_simple.xml" > $T/res-override/layout/abc_screen_simple.xml ;;
        androidx/*) ;;
        com/google/android/material/*)
            for f in "$dir"/res/layout*/design_layout_snackbar*.xml "$dir"/res/layout*/mtrl_layout_snackbar*.xml; do
                sub=$T/res-override/$(basename "$(dirname "$f")")
                mkdir -p "$sub" && cp "$f" "$sub/"
            done ;;
        *) res+=(-S "$dir/res") ;;
    esac
done
extra=$(IFS=:; echo "${pkgs[*]}")

# 3. R classes and the resource package that Robolectric reads.
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res -S $T/res-override "${res[@]}" -I $FW \
    -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.garbevan
EOF

# 4. Tests and the start command reach the shop's hosts on this machine, over HTTPS too.
echo "127.0.0.1 www.shop.example www.agent.example downloads.example localhost" > $T/hosts
if [ ! -f $T/stand-in.p12 ]; then
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=www.shop.example -ext SAN=dns:www.shop.example,dns:www.agent.example,dns:downloads.example \
        -storetype PKCS12 -keystore $T/stand-in.p12 -storepass stand-in -keypass stand-in >/dev/null 2>&1
fi
