#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that Maven copied to
# target/aars (their classes into target/classes), merges the Firebase component registrars of
# their manifests into the app's manifest, pins R.java's ids with a public.xml, and compiles the
# manifest, resources and assets with Debian's aapt into target/resources.ap_, writing the R
# classes of the libraries and of Capacitor. Run by pom.xml in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/pub" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/pub/values" "$T/generated-sources/r" "$T/assets"

packages=com.getcapacitor.android
resdirs=()
registrars=""
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    registrars+=$(perl -0ne 'print "$&\n" while /<meta-data[^>]*com\.google\.firebase\.components:[^>]*>/g' "$dir/AndroidManifest.xml")
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt (API 29) knows neither <id name=...> tags nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
        resdirs+=(-S "$dir/res")
        packages+=":$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")"
    fi
done

# The manifest aapt compiles: the Firebase registrars added, and without the "microphone"
# foreground type, which aapt's API 29 framework rejects.
perl -pe "s/microphone\|//; s#</application>#<service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">\n$registrars\n</service>\n</application>#" \
    src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

# Pins every id of the checked-in R.java (style names use dots where R.java has underscores).
perl -ne 'BEGIN { print "<resources>\n" } END { print "</resources>\n" }
    $type = $1 if /class (\w+) \{/;
    if (/int (\w+) = (0x[0-9a-f]+);/) { ($name, $id) = ($1, $2); $name =~ tr/_/./ if $type eq "style";
        print "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>\n" }' \
    src/main/java/ru/zalrario/svoysvyaz/R.java > "$T/pub/values/public.xml"

cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$T/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$T/pub" -S "$CAP/res" "${resdirs[@]}" -A "$T/assets" \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app keeps its own checked-in R.java.
rm -f "$T/generated-sources/r/ru/zalrario/svoysvyaz/R.java"
