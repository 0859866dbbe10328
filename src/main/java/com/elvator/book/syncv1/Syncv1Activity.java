/*
 * Copies the bookshelf database file between the app's database folder and the folder NewDAuth
 * names as the cloud folder. onKeyDown moves current between the two commands and, on enter, runs
 * upload or download. Each returns the string resource that is spoken as the result. Both close
 * the database through BookDatabaseHelper before touching the file.
 */
package com.elvator.book.syncv1;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elvator.book.BookDatabaseHelper;
import com.elvator.book.kc.R;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.VoiceOutput;
import com.elvator.support.auth.NewDAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opened after the cloud sign-in: uploads bookshelf.db to the account's cloud folder, or
 * downloads it from there. Up and down choose the command and speak it; enter runs it.
 */
public class Syncv1Activity extends TouchFormActivity {
    private static final String DB_NAME = "bookshelf.db";
    /**
     * Index 0 is upload and 1 is download, which the first-key rule in onKeyDown depends on.
     */
    private final int[] commands = { R.string.sync_upload, R.string.sync_download };
    /** The command reached, -1 before any: enter then only says what can be done, so nothing is overwritten by chance. */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The entry prompt and the context help are the same text, which enter also speaks while
        // no command is reached.
        mEnterString = getString(R.string.sync_enter);
        mContextHelpString = getString(R.string.sync_enter);
        ifPlayEnterStringOnResume = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == getUpKeyCode() || keyCode == getDownKeyCode()) {
            // Two commands: down reaches upload first, up download; then either key moves to the other one.
            current = current < 0 ? (keyCode == getUpKeyCode() ? 1 : 0) : (current + 1) % commands.length;
            VoiceOutput.getInstance().speak(getString(commands[current]));
            return true;
        }
        if (keyCode == getEnterKeyCode() || keyCode == getCenterKeyCode()) {
            if (current < 0) {
                VoiceOutput.getInstance().speak(mContextHelpString);
                return true;
            }
            // Compares the resource id rather than the index, so the action stays with its label;
            // the id returned is the result spoken.
            VoiceOutput.getInstance().speak(getString(commands[current] == R.string.sync_upload ? upload() : download()));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private int upload() {
        // Opening creates an empty shelf when there is none; closing writes everything to the file.
        BookDatabaseHelper.getWritableDb(this);
        BookDatabaseHelper.closeDatabase();
        File folder = NewDAuth.getInstance().getCloudFolder(this);
        try {
            // mkdirs returns false when the folder already exists, which is ignored; only a copy
            // failure reports sync_failed.
            folder.mkdirs();
            copy(getDatabasePath(DB_NAME), new File(folder, DB_NAME));
            return R.string.sync_uploaded;
        } catch (IOException e) {
            e.printStackTrace();
            return R.string.sync_failed;
        }
    }

    private int download() {
        File cloudDb = new File(NewDAuth.getInstance().getCloudFolder(this), DB_NAME);
        // Nothing local is touched when there is no uploaded file.
        if (!cloudDb.isFile()) {
            return R.string.sync_nothing_uploaded;
        }
        // The next query opens the downloaded file; journals of the old one must not be applied to it.
        BookDatabaseHelper.closeDatabase();
        File localDb = getDatabasePath(DB_NAME);
        // Removes rollback journal, write-ahead log and shared-memory files; delete on a missing
        // file just returns false.
        for (String suffix : new String[] { "-journal", "-wal", "-shm" }) {
            new File(localDb.getPath() + suffix).delete();
        }
        try {
            // Made in case no database was ever opened and the folder is absent.
            localDb.getParentFile().mkdirs();
            copy(cloudDb, localDb);
            return R.string.sync_downloaded;
        } catch (IOException e) {
            e.printStackTrace();
            return R.string.sync_failed;
        }
    }

    private static void copy(File from, File to) throws IOException {
        // Both streams are closed even when a read or write throws, and the IOException passes to
        // the caller.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop; partial reads shorter than 8192
            // bytes are written as they come.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
