/*
 * Carries the outcome passed to onDenied. granted can be non-empty when only some permissions were
 * refused, and both lists are stored as passed in.
 */
package permission.easy;

import java.util.List;

/**
 * The answer to one request: which of the asked permissions were granted and which denied.
 */
public class PermissionResult {
    public final int requestCode;
    public final List<String> granted;
    public final List<String> denied;

    PermissionResult(int requestCode, List<String> granted, List<String> denied) {
        this.requestCode = requestCode;
        this.granted = granted;
        this.denied = denied;
    }
}
