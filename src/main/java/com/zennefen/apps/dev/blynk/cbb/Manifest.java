/*
 * Holds the app's custom permission names as string constants that code can refer to.
 */
package com.zennefen.apps.dev.blynk.cbb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zennefen.apps.dev.blynk.cbb.permission.C2D_MESSAGE";
        public static final String cbb="com.zennefen.apps.dev.blynk.cbb";
    }
}
