#!/bin/sh
# The one start command: starts the broker (Debian's rabbitmq-server, see broker.sh), builds the
# app, then runs hosts.PhoneLauncher, which starts the stand-in cloud, gateway and discovery
# responder on 127.0.0.1 and opens the app under Robolectric (the phone). Type show, tap, type,
# back, wait, quit on the console. Extra arguments go to Maven (e.g. -Dbuild.dir=/tmp/b).
set -e
cd "$(dirname "$0")/../.."
# the phone's logcat (stubs/hosts/bin/logcat) reads the phone's log file
PATH="$PWD/stubs/hosts/bin:$PATH"
for arg in "$@"; do case "$arg" in -Dphone.log=*) PHONE_LOG="${arg#-Dphone.log=}";; esac; done
export PATH PHONE_LOG
stubs/hosts/broker.sh </dev/null
mvn -B -q -Dstyle.color=never test-compile "$@" </dev/null
MAVEN_OPTS="${MAVEN_OPTS:--Xmx3g} --add-opens java.base/java.io=ALL-UNNAMED" exec mvn -B -q -Dstyle.color=never exec:java \
	-Drobolectric.usePreinstrumentedJars=false "$@"
