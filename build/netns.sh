#!/usr/bin/env bash
# The test network: two pads, pad1 (10.201.0.1) and pad2 (10.201.0.2), each a network namespace
# with lo up and one end of a veth pair named eth0. The hosts the app names resolve to the
# stand-in servers, which run in pad1. Safe to run again.
set -euo pipefail
hosts="school.example c.school.example cw.school.example class.school.example app.example web.app.example pay.school.example oss.school.example qiniu.school.example video.school.example service.example"
if ! ip netns list | grep -qw pad1; then
  ip netns add pad1
  ip netns add pad2
  ip link add pad1-eth0 type veth peer name pad2-eth0
  ip link set pad1-eth0 netns pad1
  ip link set pad2-eth0 netns pad2
  ip -n pad1 link set pad1-eth0 name eth0
  ip -n pad2 link set pad2-eth0 name eth0
  ip -n pad1 addr add 10.201.0.1/24 brd + dev eth0
  ip -n pad2 addr add 10.201.0.2/24 brd + dev eth0
  for ns in pad1 pad2; do
    ip -n "$ns" link set lo up
    ip -n "$ns" link set eth0 up
  done
fi
mkdir -p /etc/netns/pad1 /etc/netns/pad2
printf '127.0.0.1 localhost\n127.0.0.1 %s\n' "$hosts" > /etc/netns/pad1/hosts
printf '127.0.0.1 localhost\n10.201.0.1 %s\n' "$hosts" > /etc/netns/pad2/hosts
