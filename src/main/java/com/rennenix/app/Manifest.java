package com.rennenix.app;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission name is prefixed with the application ID, com.rennenix.app.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.rennenix.app.permission.C2D_MESSAGE";
    }
}
