#!/usr/bin/env bash
# The host app's part of a payment: starts the payment plug-in's MainActivity with an order under
# Robolectric inside pad1, against the stand-in pay server, and prints what happens.
# Dependencies are resolved online first; the run itself is offline.
set -euo pipefail
cd "$(dirname "$0")/.."
build/netns.sh
mvn -B -q test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
ip netns exec pad1 mvn -B -q -o test -Dtest=PayStart -Dsurefire.failIfNoSpecifiedTests=false \
  | grep -aE '^(Order|Plug-in|UnionPay|The user|Result)'
