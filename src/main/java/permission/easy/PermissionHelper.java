/*
 * Requests Android runtime permissions through a headless fragment attached to the activity.
 * with() builds a helper for an activity and wraps it in a PermissionRequest.Builder. The request
 * comes back through dispatch(), which either passes it to the fragment or ends it at once. The
 * static helpers check grant and rationale state and need no instance.
 */
package permission.easy;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private PermissionFragment fragment;

    /**
     * A fragment already added under the tag "EasyPermission" is reused, so repeated with() calls
     * on one activity share it. Otherwise a new one is committed, and executePendingTransactions()
     * attaches it at once so it is in place when dispatch() runs.
     */
    private PermissionHelper(Activity activity) {
        fragment = (PermissionFragment) activity.getFragmentManager().findFragmentByTag("EasyPermission");
        if (fragment == null) {
            fragment = new PermissionFragment();
            FragmentManager mgr = activity.getFragmentManager();
            mgr.beginTransaction().add(fragment, "EasyPermission").commit();
            mgr.executePendingTransactions();
        }
    }

    /**
     * The fragment is asked only on API 23 and up, and only if a requested permission is still
     * ungranted. Every other case calls the callback's cancel(), including when all permissions
     * are already granted.
     */
    void dispatch(PermissionRequest request) {
        PermissionCallback callback = request.callback;
        if (PermissionHelper.needsRuntimePermission()) {
            List<String> permissions = PermissionHelper.findUngrantedPermissions(this.fragment.getContext(), request.permissions);
            if (!permissions.isEmpty()) {
                fragment.request(request);
                return;
            }
        }
        callback.cancel();
    }

    public static PermissionRequest.Builder with(Activity activity) {
        return new PermissionRequest.Builder(new PermissionHelper(activity));
    }
    
    public static List<String> getRationalePermissions(Activity activity, String... permissions) {
        List<String> results = new ArrayList<>();
        for (String permission:permissions) {
        	if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        		results.add(permission);
        	}
        }
        return results;
    }

    public static List<String> findUngrantedPermissions(Context context, String... permissions) {
        List<String> results = new ArrayList<>();
        for (String permission:permissions) {
            if (!PermissionHelper.isGranted(context, permission)) {
                results.add(permission);
            }
        }
        return results;
    }

    public static boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Below API 23 every permission counts as granted, since the platform grants them at install.
     */
    public static boolean isGranted(Context context, String permission) {
        return !PermissionHelper.needsRuntimePermission() || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }
}
