package com.qualcomm.vuforia;

/**
 * Plain stand-in for the Vuforia 3-float vector.
 */
public class Vec3F {

    private final float[] data;

    public Vec3F(float[] data) {
        this.data = data;
    }

    public float[] getData() {
        return data;
    }
}
