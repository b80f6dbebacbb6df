/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package ru.galsalix.biology_app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.galsalix.biology_app.permission.C2D_MESSAGE";
    }
}
