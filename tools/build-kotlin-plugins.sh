#!/bin/bash
# kotlin-maven-plugin 1.9.22 runs the UNSHADED org.jetbrains.kotlin:kotlin-compiler, while the published
# kotlin-android-extensions / kotlin-parcelize-compiler jars are built for kotlin-compiler-embeddable
# (com.intellij relocated to org.jetbrains.kotlin.com.intellij). This script makes Maven-usable copies:
#   target/android/kotlin-plugins/android-extensions.jar  (relocated + SyntheticViewsRegistrar as its only registrar)
#   target/android/kotlin-plugins/parcelize.jar           (relocated)
# Inputs: jars copied by maven-dependency-plugin (execution kotlin-plugin-inputs) to BUILD_DIR/android/kotlin-plugin-inputs
# usage: build-kotlin-plugins.sh BASEDIR BUILD_DIR
set -euo pipefail
BASE=$1 A=$2/android
I=$A/kotlin-plugin-inputs O=$A/kotlin-plugins W=$A/kotlin-plugins-work
rm -rf "$O" "$W"; mkdir -p "$O" "$W"
ASM="$I/asm.jar:$I/asm-commons.jar"
java -cp "$ASM" "$BASE/tools/kotlin-plugins/Relocate.java" "$I/kotlin-parcelize-compiler.jar" "$O/parcelize.jar"
java -cp "$ASM" "$BASE/tools/kotlin-plugins/Relocate.java" "$I/kotlin-android-extensions.jar" "$W/kae-relocated.jar"
mkdir -p "$W/kae"; unzip -qo "$W/kae-relocated.jar" -d "$W/kae"
javac -nowarn --release 11 -d "$W/kae" -cp "$W/kae-relocated.jar:$I/kotlin-compiler.jar:$I/kotlin-stdlib.jar" \
  "$BASE/tools/kotlin-plugins/SyntheticViewsRegistrar.java"
echo proto.kae.SyntheticViewsRegistrar > "$W/kae/META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"
jar cf "$O/android-extensions.jar" -C "$W/kae" .
