/*
 * Stand-in for org.opencv.android.OpenCVLoader (called member only: initLocal, used by
 * ClassicSimilarityEngine and PhotoQualityCheck). The Android OpenCV build's natives do not load on
 * a JVM; this hands on to org.openpnp:opencv, which loads its own natives for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initLocal() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable error) {
            return false;
        }
    }
}
