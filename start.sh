#!/bin/bash
# Starts the app: the local server from stubs/, then the app under Robolectric as Android starts it
# (MainApplication, then the launcher LibraryActivity). Shows target/start/library.png and its text.
set -e
cd "$(dirname "$0")"
mkdir -p target
python3 stubs/server.py > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=LibraryStartTest -Dsurefire.failIfNoSpecifiedTests=false
echo "Screen: target/start/library.png"
cat target/start/library.txt
