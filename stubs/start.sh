#!/usr/bin/env bash
# Starts the stand-in server with BrineVia, the stand-in plug-ins and the site stand-in (see README).
#   bash stubs/start.sh [folder] [port]     folder defaults to run/, port to 8080
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
run=${1:-run}
port=${2:-8080}
if [ ! -f target/BrineVia.jar ] || [ ! -d stubs/plugins/target/plugins ]; then
  mvn -B -q -f stubs/pom.xml install && mvn -B -q package -DskipTests
fi
mkdir -p "$run/plugins/BrineVia" "$run/site"
cp target/BrineVia.jar "$run/plugins/"
# every stand-in plug-in but the chat plug-ins: a server runs one at a time (see README)
for jar in stubs/plugins/target/plugins/*.jar; do
  case "${jar##*/}" in CarbonChat.jar|VentureChat.jar) ;; *) cp "$jar" "$run/plugins/" ;; esac
done
# the site stand-in's key; the plug-in gets it from /brinevia key
[ -s "$run/site/key.txt" ] || echo "ebk_localsite_$RANDOM$RANDOM" > "$run/site/key.txt"
[ -f "$run/site/pull.json" ] || echo '{"siteUrl":"http://127.0.0.1:'"$port"'"}' > "$run/site/pull.json"
# the plug-in's config, with api-base pointed at the site stand-in
[ -f "$run/plugins/BrineVia/config.yml" ] \
  || sed "s#^api-base:.*#api-base: \"http://127.0.0.1:$port\"#" src/main/resources/config.yml > "$run/plugins/BrineVia/config.yml"
cp="$PWD/stubs/plugins/target/lib/*"
java -cp "$cp" com.brinevia.stubs.site.SiteServer "$run/site" "$port" > "$run/site.log" 2>&1 &
site=$!
trap 'kill $site 2>/dev/null' EXIT
echo "Site stand-in on http://127.0.0.1:$port (log $run/site.log); its key: $(cat "$run/site/key.txt")"
# in the server's folder, as a server runs (server-icon.png is read from there)
hosts="$PWD/stubs/hosts"
cd "$run" && java -Djdk.net.hosts.file="$hosts" -cp "$cp" com.brinevia.stubs.host.HostServer .
