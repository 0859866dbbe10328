/*
 * Runs PermissionHelper's request for two permissions against a Robolectric activity, granting
 * some in the shadow application, and feeds answers straight to the PermissionFragment it adds.
 * Each request records which callback fired, so the list shows exactly one outcome per request.
 */
package permission.easy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Asking for permissions: only what is ungranted is asked; any refusal or an interrupted answer is a denial. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE, PHONE = Manifest.permission.READ_PHONE_STATE;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    private void request() {
        // Request code 110 is the one the answers below pass back to the fragment.
        PermissionHelper.with(activity).permissions(STORAGE, PHONE).request(110, new PermissionCallback() {
            public void onGranted() {
                calls.add("granted");
            }

            public void onDenied(PermissionResult result) {
                calls.add("denied " + result.denied);
            }

            // Called when every permission is already granted and nothing needs asking.
            public void cancel() {
                calls.add("nothing to ask");
            }
        });
    }

    @Test
    public void everythingGrantedAsksNothing() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE, PHONE);
        request();
        assertEquals(Arrays.asList("nothing to ask"), calls);
        // No permission request was started, since nothing was missing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyTheUngrantedAreAskedAndTheAnswerIsHandedOn() {
        shadowOf(activity.getApplication()).grantPermissions(PHONE);
        request();
        // The helper keeps a fragment under this tag to receive the answer; the same fragment
        // object takes the answers for all three requests.
        PermissionFragment fragment = (PermissionFragment) activity.getFragmentManager().findFragmentByTag("EasyPermission");
        // Robolectric records the permission request as a started activity, whose names extra
        // holds only the ungranted STORAGE.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        fragment.onRequestPermissionsResult(110, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        request();
        // Empty arrays, as for an interrupted request, count as a denial with nothing listed.
        fragment.onRequestPermissionsResult(110, new String[0], new int[0]);
        request();
        fragment.onRequestPermissionsResult(110, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("denied [" + STORAGE + "]", "denied []", "granted"), calls);
    }
}
