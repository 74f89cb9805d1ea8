/*
 * Stand-in for the profiler's JVMTI agent library: it only prints the options it was loaded
 * with, so a profiled launch can be seen end to end. Build with build.sh.
 */
#include <stdio.h>
#include <jvmti.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    printf("STUB AGENT loaded: %s\n", options != NULL ? options : "");
    fflush(stdout);
    return 0;
}
