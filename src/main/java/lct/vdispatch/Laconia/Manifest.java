/*
 * Holds the fully qualified C2D_MESSAGE permission name as a string constant.
 */
package lct.vdispatch.Laconia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "lct.vdispatch.Laconia.permission.C2D_MESSAGE";
    }
}
