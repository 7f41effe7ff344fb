/*
 * Holds three integer resource identifiers as compile-time constants.
 */
package app.res;

public final class ResourceIds {
    public static final int idFirst = 2131951983;
    public static final int idSecond = 2131951995;
    public static final int idThird = 2131951996;
}
