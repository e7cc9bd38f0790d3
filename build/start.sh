#!/usr/bin/env bash
# Starts the stand-in servers and the app's launcher activity under Robolectric inside pad1,
# grants what it asks as a user would, then prints the screens it reaches and saves the last as
# target/start.png. With an invitation code (build/start.sh 20481) it also types the code, takes
# the figure offered and enters the classroom, then enters again without the figure step. With
# "home" (build/start.sh home) it starts the pad's home, its other launcher entry, and runs each of
# its jobs from it: the keypad, an SMS-code login and the student's lesson cards (the lesson screen,
# the replay, the classroom), the week calendar, logout, the demo account's lesson card (through the
# student pick) and an assistant's login,
# with the assistant console's jobs.
# Dependencies are resolved online first; the run itself is offline.
set -euo pipefail
cd "$(dirname "$0")/.."
build/netns.sh
mvn -B -q test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
ip netns exec pad1 mvn -B -q -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.code="${1:-}" | grep -aE 'Screen:|^  |Saved|^Typing|^Tapping|^Back|^Started|^SMS to|^Long-pressing|^Toast|^Dialog'
