#!/usr/bin/env bash
# Starts the portal replacement (stubs/Portal.java) on a free loopback port, then opens WorkspaceActivity
# on Robolectric against it and prints what the screen shows. Usage: ./start.sh [--token T] [--view V] [--dark]
set -euo pipefail
cd "$(dirname "$0")"
token=demo-token; args=()
while [ $# -gt 0 ]; do
  case "$1" in
    --token) token=$2; shift 2 ;;
    --view) args+=("-Dstart.view=$2"); shift 2 ;;
    --dark) args+=(-Dstart.dark=true); shift ;;
    *) echo "usage: $0 [--token T] [--view V] [--dark]" >&2; exit 2 ;;
  esac
done
coproc PORTAL { exec java stubs/Portal.java 0 demo-token; }
trap 'kill "$PORTAL_PID" 2>/dev/null || true' EXIT
read -r port <&"${PORTAL[0]}"
mvn -q test -Dtest=Start -Dmioptica.portal="http://127.0.0.1:$port" -Dstart.token="$token" "${args[@]}"
