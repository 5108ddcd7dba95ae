#!/bin/sh
# Usage: export.sh PYTHON -d PROJECT -e DATA -s SETTINGS
# Runs export.py with the interpreter given first.
PYTHON="$1"
shift
exec "$PYTHON" "$(dirname "$0")/export.py" "$@"
