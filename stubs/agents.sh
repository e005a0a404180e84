#!/usr/bin/env bash
# Stand-in for the agents' program, which is outside code: random agents for the simulators.
# Usage: bash stubs/agents.sh JOINT_ACTIONS   (9 for MaTiger.txt, 25 for a two-agent grid)
# For each trial it connects to localhost port 5000, sends one random joint action index a line
# and reads the observations sent back, until the simulator ends the trial; then it connects
# again. It stops when no simulator has listened for 30 seconds.
n=${1:?usage: bash stubs/agents.sh JOINT_ACTIONS}
trap '' PIPE
connect() {
  for _ in $(seq 300); do
    exec 3<>/dev/tcp/localhost/5000 && return 0
    sleep 0.1
  done 2>/dev/null
  return 1
}
while connect; do
  while echo $((RANDOM % n)) >&3 && read -r observations <&3; do :; done 2>/dev/null
  exec 3<&-
done
