#!/bin/bash
# Called by exec-maven-plugin in generate-sources (see pom.xml): lays out the sources that the build
# compiles, as links in BUILD_DIR/selected-sources: every file under src/main/java whose path (relative to
# src/main/java) matches no pattern of tools/left-out.txt. Patterns are bash globs (* also crosses /);
# text after # is the reason.
# usage: select-sources.sh BASEDIR BUILD_DIR
set -euo pipefail
BASE=$1 OUT=$2/selected-sources
rm -rf "$OUT"; mkdir -p "$OUT"
mapfile -t PATTERNS < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$BASE/tools/left-out.txt")
cd "$BASE/src/main/java"
n=0
while IFS= read -r -d '' f; do
  f=${f#./}
  for p in "${PATTERNS[@]}"; do
    # shellcheck disable=SC2053
    [[ $f == $p ]] && continue 2
  done
  mkdir -p "$OUT/$(dirname "$f")"
  ln -s "$PWD/$f" "$OUT/$f"
  n=$((n + 1))
done < <(find . -type f \( -name '*.java' -o -name '*.kt' \) -print0)
echo "select-sources: $n source files in the build"
