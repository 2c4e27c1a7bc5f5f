#!/usr/bin/env bash
# Starts one program of a stand-in run (README, "Running"). Build first: mvn -B verify
#   ./run.sh fabric [--gameDir DIR]      Fabric client with its console on standard input
#   ./run.sh neoforge [--gameDir DIR]    NeoForge client (no Fabric class on its class path)
#   ./run.sh server PORT                 dedicated server on 127.0.0.1:PORT
#   ./run.sh vanilla-server PORT         a server without the mod (no loader) on 127.0.0.1:PORT
#   ./run.sh cloud|relay|ai PORT         the cloud API, HTTP relay or AI stand-in on 127.0.0.1:PORT
set -euo pipefail
cd "$(dirname "$0")"
cp="mod/target/classes:$(cat mod/target/classpath.txt)"
what="${1:?fabric, neoforge, server, cloud, relay or ai}"
shift
case "$what" in
  fabric) exec java -cp "$cp" stubhost.fabric.FabricLauncher "$@" ;;
  neoforge) exec java -cp "$cp" stubhost.neoforge.NeoForgeLauncher "$@" ;;
  server) exec java -cp "$cp" stubhost.fabric.FabricServerLauncher "$@" ;;
  vanilla-server) exec java -cp "$cp" stubhost.net.GameServer "$@" ;;
  cloud) exec java -cp "$cp" stubhost.servers.CloudApiServer "$@" ;;
  relay) exec java -cp "$cp" stubhost.servers.HttpRelayServer "$@" ;;
  ai) exec java -cp "$cp" stubhost.servers.AiGenerationServer "$@" ;;
  *) echo "unknown program: $what" >&2; exit 2 ;;
esac
