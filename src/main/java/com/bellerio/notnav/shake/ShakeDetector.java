package com.bellerio.notnav.shake;

/**
 * Hands on to Square's seismic detector, which hears shakes from the accelerometer. The threshold
 * is its sensitivity: the acceleration in m/s² that counts towards a shake.
 */
public class ShakeDetector extends com.squareup.seismic.ShakeDetector {
    public interface Listener extends com.squareup.seismic.ShakeDetector.Listener {
    }

    public ShakeDetector(Listener listener) {
        super(listener);
    }

    public void setThreshold(int threshold) {
        setSensitivity(threshold);
    }
}
