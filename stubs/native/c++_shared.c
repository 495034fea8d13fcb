/* Stand-in for the NDK's C++ runtime: an empty library, loaded by JniLogDetection before the detector. */
