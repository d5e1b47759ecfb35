#!/bin/sh
# Starts BeltaRex: beltarex.sh [options] dump.hprof [report.html]
# Each argument that begins with -J goes to the JVM without the -J (-J-Xmx31g becomes -Xmx31g);
# all other arguments go, in order, to com.beltarex.Main.
# The jar is the one that 'mvn package' builds in target/ beside this script.
dir=$(cd "$(dirname "$0")" && pwd)
jar="$dir/target/beltarex.jar"
if [ ! -f "$jar" ]; then
  echo "BeltaRex jar not found: $jar (build it with 'mvn package' first)" >&2
  exit 1
fi
for arg do
  shift
  case "$arg" in
    -J*) jvm_args="$jvm_args
${arg#-J}" ;;
    *) set -- "$@" "$arg" ;;
  esac
done
set -f
IFS='
'
exec java $jvm_args -jar "$jar" "$@"
