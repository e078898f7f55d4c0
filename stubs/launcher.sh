#!/bin/sh
# Stand-in for the main desktop program: it only leaves launcher.started in its working folder.
echo started > launcher.started
