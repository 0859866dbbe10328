/*
 * Lists storage roots by combining the primary external storage with the volume roots derived from
 * the app's per-volume files folders. It skips duplicates and, unless includeUnmounted is set,
 * volumes that are not mounted.
 */
package storage.path.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {
    /**
     * Root paths of the storage volumes: the primary external storage first, then each memory card
     * the app has a files folder on. Unmounted volumes are left out unless includeUnmounted.
     */
    public static String[] getStoragePaths(Context context, boolean includeUnmounted) {
        List<String> paths = new ArrayList<>();
        if (includeUnmounted || isMounted(Environment.getExternalStorageState())) {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        File[] appDirs = context.getExternalFilesDirs(null);
        // Starts at 1 because entry 0 of getExternalFilesDirs is the primary storage, handled
        // above; null entries are volumes that are not available.
        for (int i = 1; appDirs != null && i < appDirs.length; i++) {
            if (appDirs[i] == null
                    || !includeUnmounted && !isMounted(Environment.getExternalStorageState(appDirs[i]))) {
                continue;
            }
            // <volume>/Android/data/<package>/files: the volume root is what comes before /Android/.
            String path = appDirs[i].getAbsolutePath();
            int end = path.indexOf("/Android/");
            // For /storage/ABCD-1234/Android/data/pkg/files this yields /storage/ABCD-1234, and a
            // path without /Android/ is kept whole.
            path = end > 0 ? path.substring(0, end) : path;
            if (!paths.contains(path)) {
                paths.add(path);
            }
        }
        return paths.toArray(new String[0]);
    }

    private static boolean isMounted(String state) {
        // Read-only volumes count as mounted.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
