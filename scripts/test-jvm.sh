#!/bin/bash
# Surefire's java: runs the test JVM inside a network namespace that this run creates, so that the
# Same Wi-Fi tests can bind private-range addresses (a veth pair, both ends inside it) and nothing
# reaches a private-range address outside it. The HTTPS and relay stand-ins from stubs/ are started
# inside the same namespace, and the JVM is pointed at them by settings alone.
set -e
NS=quarilix-test
ROOT=$(cd "$(dirname "$0")/.." && pwd)
if ! ip netns list | grep -qw "$NS"; then
  ip netns add "$NS"
  ip -n "$NS" link set lo up
  ip -n "$NS" link add qa0 type veth peer name qb0
  ip -n "$NS" addr add 192.168.77.2/24 dev qa0
  ip -n "$NS" addr add 192.168.77.3/24 dev qb0
  ip -n "$NS" link set qa0 up
  ip -n "$NS" link set qb0 up
fi
EXTRA=()
[ -f "$ROOT/scripts/stand-ins.sh" ] && source "$ROOT/scripts/stand-ins.sh"
exec ip netns exec "$NS" "$(readlink -f "$(command -v java)")" "${EXTRA[@]}" "$@"
