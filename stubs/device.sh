#!/usr/bin/env bash
# Device stand-in (not part of the app): on a phone jolz runs /system/bin/sh, its default shell,
# boot and package scripts and PluginApi.shell, and puts /system/bin on the shell's PATH. This
# machine has no /system, so /system/bin is laid as a link to /usr/bin when it is missing.
# Run as root; no code path changes.
set -e
[ -e /system/bin ] || { mkdir -p /system && ln -s /usr/bin /system/bin; }
