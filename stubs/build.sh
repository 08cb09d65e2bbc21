#!/bin/bash
# Builds the stand-in native libraries into <class folder $1>/lib/linux/x64, against the JDK at $2.
set -e
out="$1/lib/linux/x64"
mkdir -p "$out"
gcc -shared -fPIC -I"$2/include" -I"$2/include/linux" -o "$out/libMFS100JNIV9.so" "$(dirname "$0")/mfs100.c"
gcc -shared -fPIC -o "$out/libiengine_ansi_iso.so" -x c /dev/null
gcc -shared -fPIC -o "$out/libMFS100.9009.so" -x c /dev/null
