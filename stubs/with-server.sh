#!/usr/bin/env bash
# Runs a command while the stand-in server is up: stubs/server/StubServer.java, standing in for the
# app's backend, its GUID service and Facebook's Graph API on https port 443 (needs root).
# Usage: bash stubs/with-server.sh mvn test
# The server starts from the repo root; its Graph folder is <repo>/target/stub-graph (or $STUB_GRAPH),
# exported as STUB_GRAPH for the tests that fill it; its log <repo>/target/stub-server.log. The script
# stops it and exits with the command's exit code.
root=$(cd "$(dirname "$0")/.." && pwd)
log=$root/target/stub-server.log
mkdir -p "$root/target"
export STUB_GRAPH=${STUB_GRAPH:-$root/target/stub-graph}
(cd "$root" && exec java stubs/server/StubServer.java "$STUB_GRAPH") >"$log" 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null' EXIT
for _ in $(seq 1 120); do
	grep -q '^StubServer ready' "$log" && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
	kill -0 "$pid" 2>/dev/null || break
	sleep 0.5
done
if ! grep -q '^StubServer ready' "$log" || ! kill -0 "$pid" 2>/dev/null; then
	echo "with-server.sh: the stand-in server did not start:" >&2
	cat "$log" >&2
	exit 1
fi
"$@"
exit $?
