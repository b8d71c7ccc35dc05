#!/bin/sh
# Builds libanalytics_native.so for this machine's processor.
# Usage: build.sh OUT_DIR JAVA_HOME SHEET_ID CLIENT_EMAIL PRIVATE_KEY_PEM_FILE  (the last three may be empty)
set -e
out=$1 jdk=$2 sheet=$3 email=$4 pem=$5
mkdir -p "$out"
{
    printf '#define ANALYTICS_SHEET_ID "%s"\n' "$sheet"
    printf '#define ANALYTICS_CLIENT_EMAIL "%s"\n' "$email"
    printf '#define ANALYTICS_PRIVATE_KEY_PEM \\\n'
    # A PEM file holds only base64 text and dashes, so each line becomes a string literal as it is.
    if [ -n "$pem" ]; then sed 's/.*/    "&\\n" \\/' "$pem"; fi
    echo '    ""'
} > "$out/analytics_config.h"
exec gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -I"$out" \
    -o "$out/libanalytics_native.so" "$(dirname "$0")/analytics_native.c"
