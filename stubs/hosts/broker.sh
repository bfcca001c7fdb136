#!/bin/sh
# The app's message broker: Debian's real rabbitmq-server (no stand-in). Starts it detached on
# this machine if it is not running, waits for it, and makes the "vpn" vhost the VPN relay uses
# (vhost "/" is the app's MQ), with permissions for the loopback-only user guest. Idempotent.
set -e
# loopback only: AMQP, Erlang distribution and epmd
export RABBITMQ_NODE_IP_ADDRESS=127.0.0.1
export ERL_EPMD_ADDRESS=127.0.0.1
export RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
if ! rabbitmqctl -q status >/dev/null 2>&1; then
	rabbitmq-server -detached
fi
# the node needs a few seconds before await_startup can reach it
tries=0
until rabbitmqctl -q await_startup >/dev/null 2>&1; do
	tries=$((tries + 1))
	if [ $tries -ge 60 ]; then
		echo "rabbitmq-server did not start; see /var/log/rabbitmq/" >&2
		exit 1
	fi
	sleep 1
done
if ! rabbitmqctl -q list_vhosts | grep -qx vpn; then
	rabbitmqctl -q add_vhost vpn
fi
rabbitmqctl -q set_permissions -p vpn guest ".*" ".*" ".*"
rabbitmqctl -q set_permissions -p / guest ".*" ".*" ".*"
