#!/bin/bash
# Test KDC: MIT Kerberos, realm TEST.REALM, on 127.0.0.1:$KDC_PORT (default 18888), UDP and TCP.
#   kdc/setup.sh [DIR]        (re)create and start it in DIR (default: kdc/run)
#   kdc/setup.sh stop [DIR]   stop it
# Principals: user (password userpass, preauth required), nopreauth (password nopass),
# host/localhost (random key). Keytabs: DIR/service.keytab (host/localhost), DIR/user.keytab (user).
set -e
STOP=; [ "$1" = stop ] && { STOP=1; shift; }
DIR=${1:-$(dirname "$0")/run}
mkdir -p "$DIR"; DIR=$(cd "$DIR" && pwd)
PORT=${KDC_PORT:-18888}
REALM=TEST.REALM
ENCTYPES="aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96 des3-cbc-sha1"

PID=$(cat "$DIR/krb5kdc.pid" 2>/dev/null || true)
if [ -n "$PID" ] && kill "$PID" 2>/dev/null; then
	while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
fi
rm -f "$DIR/krb5kdc.pid"
[ -n "$STOP" ] && exit 0
if (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then
	echo "127.0.0.1:$PORT is in use (another KDC? stop it or set KDC_PORT)" >&2; exit 1
fi

if ! command -v krb5kdc >/dev/null || ! command -v kinit >/dev/null || ! command -v kadmin.local >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y krb5-kdc krb5-admin-server krb5-user
fi
PATH=$PATH:/usr/sbin

rm -f "$DIR"/principal* "$DIR"/stash "$DIR"/*.keytab "$DIR"/krb5cc "$DIR"/kdc.log
cat > "$DIR/krb5.conf" <<EOF
[libdefaults]
	default_realm = $REALM
	default_ccache_name = FILE:$DIR/krb5cc
	default_tkt_enctypes = $ENCTYPES
	default_tgs_enctypes = $ENCTYPES
	permitted_enctypes = $ENCTYPES
	allow_des3 = true

[realms]
	$REALM = {
		kdc = 127.0.0.1:$PORT
	}
EOF
cat > "$DIR/kdc.conf" <<EOF
[kdcdefaults]
	kdc_listen = 127.0.0.1:$PORT
	kdc_tcp_listen = 127.0.0.1:$PORT

[realms]
	$REALM = {
		database_name = $DIR/principal
		key_stash_file = $DIR/stash
		supported_enctypes = ${ENCTYPES// /:normal }:normal
		max_renewable_life = 7d
	}

[logging]
	kdc = FILE:$DIR/kdc.log
EOF
export KRB5_CONFIG=$DIR/krb5.conf KRB5_KDC_PROFILE=$DIR/kdc.conf

kdb5_util create -s -r $REALM -P "$(head -c 24 /dev/urandom | base64)" >/dev/null
k() { kadmin.local -r $REALM -q "$1" >/dev/null; }
k "addprinc -clearpolicy -pw userpass +requires_preauth user"
k "addprinc -clearpolicy -pw nopass -requires_preauth nopreauth"
k "addprinc -clearpolicy -randkey host/localhost"
k "ktadd -k $DIR/service.keytab host/localhost"
k "ktadd -k $DIR/user.keytab -norandkey user"

krb5kdc -r $REALM -P "$DIR/krb5kdc.pid"
for i in $(seq 50); do
	echo nopass | kinit nopreauth >/dev/null 2>&1 && break
	[ "$i" = 50 ] && { echo "KDC does not answer on 127.0.0.1:$PORT; see $DIR/kdc.log" >&2; exit 1; }
	sleep 0.2
done
kdestroy 2>/dev/null || true
