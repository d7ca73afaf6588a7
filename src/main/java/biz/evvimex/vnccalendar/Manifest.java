/*
 * Exposes the platform permission name INTERACT_ACROSS_USERS_FULL as a constant under
 * Manifest.permission.
 */
package biz.evvimex.vnccalendar;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
