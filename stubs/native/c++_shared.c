/* Stand-in for the NDK's libc++_shared.so: loaded by name, nothing is called in it. */
