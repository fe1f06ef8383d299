#!/usr/bin/env bash
# Stand-in for a Gradle distribution: lays out the Gradle home that ProjectBuilder looks for beside
# its own jar, from the Gradle API jar (which holds Gradle's runtime). Usage: gradle-home.sh JAR HOME
set -euo pipefail
jar=$1; lib=$2/lib
[ -f "$lib/$(basename "$jar")" ] && exit 0
mkdir -p "$lib/plugins"
work=$(mktemp -d); mkdir "$work/empty"; cd "$work"
jar xf "$jar" $(jar tf "$jar" | grep -- '-classpath.properties$')
for props in *-classpath.properties; do
  jar cfM "$lib/${props%-classpath.properties}-8.10.jar" "$props"
  for name in $(sed -n 's/^\(runtime\|optional\)=//p' "$props" | tr ',' '\n' | grep '\.jar$'); do
    [ -f "$lib/$name" ] || jar cfM "$lib/$name" -C empty .
  done
done
cp "$jar" "$lib/"
rm -rf "$work"
