/*
 * Carries a stage code next to the message, so a caller can tell which stage failed.
 */
package com.telvato.marko.SampleApplication;

/**
 * A failed stage of a SampleApplicationSession.
 */
public class SampleApplicationException extends Exception {

    public static final int INITIALIZATION_FAILURE = 0;
    /**
     * Used both for a failed tracker init and for a failed data load.
     */
    public static final int LOADING_TRACKERS_FAILURE = 1;
    public static final int CAMERA_INITIALIZATION_FAILURE = 2;

    private final int code;
    private final String string;

    public SampleApplicationException(int code, String string) {
        super(string);
        this.code = code;
        this.string = string;
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return string;
    }
}
