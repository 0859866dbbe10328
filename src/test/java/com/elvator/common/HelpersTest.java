/*
 * Checks three helpers under Robolectric: StorageUtil.getStoragePaths against a shadowed
 * external-storage state, DeviceIdentity.getImei against a shadowed phone-state permission, and
 * CommonUtil.getCharExplanation against its three boolean flags. Each test sets the shadow state
 * first and only then calls the helper, so the order of set and call inside a test matters.
 */
package com.elvator.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import device.info.DeviceIdentity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import storage.path.util.StorageUtil;

/** What the screens ask of the phone and of text: storage roots, the IMEI, names of marks. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storageRootsLeaveOutAnUnmountedCardUnlessAsked() {
        // The card folder is never created on disk; only the shadow reports it as the external
        // storage root, so its absolute path is all the assertions compare.
        File card = new File(app.getCacheDir(), "card");
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // A removed card yields an empty array, not null, while passing true lists it anyway.
        assertArrayEquals(new String[0], StorageUtil.getStoragePaths(app, false));
        assertArrayEquals(new String[] {card.getAbsolutePath()}, StorageUtil.getStoragePaths(app, true));
        // Read-only mounted counts as present, so the path is listed even with false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertArrayEquals(new String[] {card.getAbsolutePath()}, StorageUtil.getStoragePaths(app, false));
    }

    @Test
    public void imeiIsEmptyWithoutThePhoneStatePermission() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("35000");
        phone.setReadPhoneStatePermission(false);
        // Without the permission getImei gives back an empty string, not null or an exception; the
        // same device id comes through once the permission is granted.
        assertEquals("", DeviceIdentity.getImei(app));
        phone.setReadPhoneStatePermission(true);
        assertEquals("35000", DeviceIdentity.getImei(app));
    }

    @Test
    public void marksAreNamedOnlyWhenTheirKindIsAsked() {
        // Each flag opens one kind of mark: the first lets the space be named, the second the
        // comma, the third the plus sign; a mark whose flag is off gives null, and a letter gives
        // null even with all three on.
        assertEquals("comma", CommonUtil.getCharExplanation(app, ',', false, true, false));
        assertNull(CommonUtil.getCharExplanation(app, ',', true, false, true));
        assertEquals("space", CommonUtil.getCharExplanation(app, ' ', true, false, false));
        assertEquals("plus sign", CommonUtil.getCharExplanation(app, '+', false, false, true));
        assertNull(CommonUtil.getCharExplanation(app, 'a', true, true, true));
    }
}
