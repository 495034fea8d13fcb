/* Stand-in for Bugsnag's native crash reporter: an empty library, loaded by JniLogDetection before the detector. */
