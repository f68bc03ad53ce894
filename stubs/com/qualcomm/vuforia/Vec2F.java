package com.qualcomm.vuforia;

/**
 * Plain stand-in for the Vuforia 2-float vector.
 */
public class Vec2F {

    private final float[] data;

    public Vec2F(float[] data) {
        this.data = data;
    }

    public float[] getData() {
        return data;
    }
}
