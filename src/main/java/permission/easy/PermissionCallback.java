/*
 * Receives the outcome of a permission request: a full grant, a denial with details, or nothing to
 * ask.
 */
package permission.easy;

public interface PermissionCallback {
    void onGranted();

    void onDenied(PermissionResult result);

    /**
     * Called instead of the other two when there is nothing to ask: every permission is already
     * granted, or the system grants them at install time.
     */
    default void cancel() {
    }
}
