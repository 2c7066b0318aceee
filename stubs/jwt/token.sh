#!/usr/bin/env bash
# Sign-in stand-in, not a real identity provider: prints a JWT signed (RS256) with this folder's
# private key, whose preferred_username is the given email. The service reads public.pem.
# Usage: stubs/jwt/token.sh someone@example.com [lifetime-seconds]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
email=${1:?usage: token.sh EMAIL [SECONDS]}
now=$(date +%s)
exp=$((now + ${2:-3600}))
b64url() { openssl base64 -A | tr '+/' '-_' | tr -d '='; }
header=$(printf '{"alg":"RS256","typ":"JWT"}' | b64url)
payload=$(printf '{"sub":"%s","preferred_username":"%s","iat":%d,"exp":%d}' "$email" "$email" "$now" "$exp" | b64url)
signature=$(printf '%s.%s' "$header" "$payload" | openssl dgst -sha256 -sign "$here/private.pem" -binary | b64url)
printf '%s.%s.%s\n' "$header" "$payload" "$signature"
