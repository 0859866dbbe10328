/*
 * Bundles the permissions, request code and callback of one request. Builder collects the
 * permissions and hands the finished request to PermissionHelper.dispatch when request is called.
 */
package permission.easy;

public class PermissionRequest {
    final String[] permissions;
    final int requestCode;
    final PermissionCallback callback;

    PermissionRequest(String[] permissions, int requestCode, PermissionCallback callback) {
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public static class Builder {
        private final PermissionHelper helper;
        /**
         * Starts as an empty array, so requesting without calling permissions passes an empty
         * array rather than null.
         */
        private String[] permissions = new String[0];

        Builder(PermissionHelper helper) {
            this.helper = helper;
        }

        public Builder permissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public void request(int requestCode, PermissionCallback callback) {
            helper.dispatch(new PermissionRequest(permissions, requestCode, callback));
        }
    }
}
