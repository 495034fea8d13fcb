/* Stand-in for TensorFlow Lite's C++ library: an empty library, loaded by JniLogDetection before the detector. */
