/*
 * Holds the app's custom permission names as string constants that code can reference; the private
 * constructors keep both classes from being instantiated.
 */
package com.torvivex.smarthomemobile;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.torvivex.smarthomemobile.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.torvivex.smarthomemobile.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.torvivex.smarthomemobile.permission.MIPUSH_RECEIVE";

        private permission() {
        }
    }

    private Manifest() {
    }
}
