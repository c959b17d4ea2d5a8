#!/usr/bin/env bash
# Builds a product's bundles, writes its Equinox configuration from the Maven-resolved jars and starts it
# (under Xvfb when there is no display).
#   bash launch/run-product.sh dataconverter|surfacegenerator [launcher arguments...]
# Environment: MVN_ARGS (extra Maven arguments, e.g. -o), SKIP_BUILD=1 (reuse launch/target/PRODUCT/plugins),
# JEM_DATA (workspace folder, default launch/target/PRODUCT/workspace).
set -euo pipefail
product=${1:-}
case "$product" in
  dataconverter)    bsn=gov.pelvovio.jem.dataconverter.app ;;
  surfacegenerator) bsn=gov.pelvovio.jem.surfacegenerator.app ;;
  *) echo "usage: $0 dataconverter|surfacegenerator [launcher arguments...]" >&2; exit 2 ;;
esac
shift
root=$(cd "$(dirname "$0")/.." && pwd)
dir=$root/launch/target/$product
plugins=$dir/plugins

if [ -z "${SKIP_BUILD:-}" ]; then
  rm -rf "$plugins"
  # shellcheck disable=SC2086
  mvn -B -q ${MVN_ARGS:-} -f "$root/pom.xml" -P"$product" -pl launch -am -DskipTests package
fi

# config.ini: every jar that is a bundle; the framework and the launcher are not listed
command -v unzip >/dev/null || { echo "unzip is needed to read the jars' manifests (apt-get install unzip)" >&2; exit 1; }
framework=
bundles=
for jar in "$plugins"/*.jar; do
  name=$(basename "$jar")
  case "$name" in
    org.eclipse.osgi-[0-9]*) framework=$jar; continue ;;
    org.eclipse.equinox.launcher-*) continue ;;
  esac
  mf=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null || true)
  case "$mf" in *Bundle-SymbolicName:*) ;; *) continue ;; esac
  entry="reference:file:$jar"
  case "$name" in
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) entry="$entry@2:start" ;;
    org.eclipse.core.runtime-*) entry="$entry@4:start" ;;
  esac
  bundles="${bundles:+$bundles,}$entry"
done
[ -n "$framework" ] || { echo "no org.eclipse.osgi jar in $plugins" >&2; exit 1; }
rm -rf "$dir/configuration"
mkdir -p "$dir/configuration"
cat > "$dir/configuration/config.ini" <<EOF
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.framework=file\:$framework
eclipse.application=$bsn.application
eclipse.product=$bsn.product
EOF

if [ -z "${DISPLAY:-}" ]; then
  n=99
  while [ -e "/tmp/.X$n-lock" ]; do n=$((n + 1)); done
  Xvfb ":$n" -screen 0 1280x800x24 -nolisten tcp >/dev/null 2>&1 &
  xvfb=$!
  trap 'kill "$xvfb" 2>/dev/null || true' EXIT
  export DISPLAY=":$n"
  sleep 1
fi
export NO_AT_BRIDGE=1
java -jar "$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar)" -install "$dir" \
  -configuration "$dir/configuration" -data "${JEM_DATA:-$dir/workspace}" -consoleLog "$@"
