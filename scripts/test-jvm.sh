#!/bin/bash
# Surefire's java. Each test JVM runs inside a network namespace that this run creates and removes:
# lo plus a veth pair with private addresses (192.168.77.2 and .3), so that the Same Wi-Fi tests bind
# private-range addresses and nothing reaches a private-range address outside it. The stand-ins from
# stubs/servers are started inside the same namespace (scripts/stand-ins.sh) and the JVM is pointed at
# them by settings alone.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
NS=quarilix-$$
RUN=$(mktemp -d /tmp/quarilix-run.XXXXXX)
PIDS=()
cleanup() {
  for p in "${PIDS[@]}"; do kill "$p" 2>/dev/null || true; done
  ip netns pids "$NS" 2>/dev/null | xargs -r kill 2>/dev/null || true
  ip netns del "$NS" 2>/dev/null || true
  rm -rf "$RUN"
}
trap cleanup EXIT
ip netns add "$NS"
ip -n "$NS" link set lo up
ip -n "$NS" link add qa0 type veth peer name qb0
ip -n "$NS" addr add 192.168.77.2/24 dev qa0
ip -n "$NS" addr add 192.168.77.3/24 dev qb0
ip -n "$NS" link set qa0 up
ip -n "$NS" link set qb0 up
JAVA=$(readlink -f "$(command -v java)")
in_ns() { ip netns exec "$NS" "$@"; }
EXTRA=()
source "$ROOT/scripts/stand-ins.sh"
in_ns "$JAVA" "${EXTRA[@]}" "$@"
