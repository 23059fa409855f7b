/*
 * Holds the name string of one custom permission in a nested class.
 */
package com.jalnovel.goggle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalnovel.goggle.permission.C2D_MESSAGE";
    }
}
