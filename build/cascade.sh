#!/usr/bin/env bash
# The pads' LAN cascade, each pad an app of its own under Robolectric: a student pad's home in
# pad2 and, with the stand-in servers, the assistant's pad in pad1, logged in to the console, where
# it adds two classes by their QR codes. The assistant scans for pads, selects them and prepares them: its own
# pad downloads the lesson videos over HTTP and serves them by FTP, the student pad fetches them
# from it; 退出 then ends the student pad's app. Both pads' screens are printed as they come
# (pad1>, pad2>), then the files each pad's video cache holds.
# Dependencies are resolved online and the tests compiled first; the run itself is offline.
set -euo pipefail
cd "$(dirname "$0")/.."
build/netns.sh
mvn -B -q test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
pad() {
  ip netns exec "$1" mvn -B -q -o surefire:test -Dtest=CascadeStart -Dcascade.pad="$1" \
    -Dsurefire.reportsDirectory="target/cascade-$1" | grep -a --line-buffered "^$1> "
}
pad pad2 &
student=$!
sleep 5
pad pad1
wait "$student"
