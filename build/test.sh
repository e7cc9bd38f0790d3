#!/usr/bin/env bash
# Builds the app and runs every test inside pad1: dependencies are resolved online first, then
# the tests run offline in the pad's network namespace.
set -euo pipefail
cd "$(dirname "$0")/.."
build/netns.sh
mvn -B -q test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
ip netns exec pad1 mvn -B -o test
