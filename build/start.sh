#!/usr/bin/env bash
# Starts the stand-in servers and the app's launcher activity under Robolectric inside pad1,
# grants what it asks as a user would, then prints the screen it reaches and saves
# target/start.png. Dependencies are resolved online first; the run itself is offline.
set -euo pipefail
cd "$(dirname "$0")/.."
build/netns.sh
mvn -B -q test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
ip netns exec pad1 mvn -B -q -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  | grep -aE 'Screen:|^  |Saved'
