/*
 * Carries out PermissionRequest objects. request stores each request under its code and asks the
 * system only for the permissions not yet granted; onRequestPermissionsResult looks the code up,
 * removes it, sorts the answers and reports to that request's callback.
 */
package permission.easy;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that asks for the ungranted permissions of a request and hands the answer to
 * the request's callback.
 */
public class PermissionFragment extends Fragment {
    private final SparseArray<PermissionRequest> pending = new SparseArray<>();

    void request(PermissionRequest request) {
        // A second request with the same code replaces the first, whose callback then never runs.
        pending.put(request.requestCode, request);
        requestPermissions(PermissionHelper.toStringArray(
                PermissionHelper.findUngrantedPermissions(getContext(), request.permissions)), request.requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = pending.get(requestCode);
        if (request == null) {
            // Codes not stored here, such as answers to requests made elsewhere, are ignored.
            return;
        }
        pending.remove(requestCode);
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // If the result array is shorter than the names, the names without a result count as
            // denied.
            boolean ok = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : denied).add(permissions[i]);
        }
        // An empty answer means the request was interrupted; nothing was granted then.
        if (denied.isEmpty() && !granted.isEmpty()) {
            request.callback.onGranted();
        } else {
            request.callback.onDenied(new PermissionResult(requestCode, granted, denied));
        }
    }
}
