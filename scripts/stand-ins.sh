# Sourced by test-jvm.sh and the start command: starts the stand-in servers of stubs/servers inside
# the namespace $NS (helpers in_ns, $RUN, $JAVA, PIDS and EXTRA come from the caller).
wait_port() { in_ns bash -c "for i in \$(seq 150); do (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && exit 0; sleep 0.2; done; exit 1"; }
