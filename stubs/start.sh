#!/usr/bin/env bash
# Starts the program as its users run it, on the stand-ins: the market sites (markets.py, on
# 127.0.0.1 port 80, reached through the hosts file) and the scoring script (api.py, in this
# folder, which is the program's working folder). Arguments go to the program; the site stand-in
# stops when the program ends. Output lands under stubs/data/.
here=$(cd "$(dirname "$0")" && pwd)
python3 "$here/markets.py" "$here/apks" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; do sleep 0.2; done
cd "$here" && java -Djdk.net.hosts.file="$here/hosts" -jar "$here/../target/market-spider.jar" "$@"
