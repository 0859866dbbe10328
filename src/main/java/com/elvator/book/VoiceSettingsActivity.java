/*
 * open starts the activity with a book id. onCreate loads that book's stored voice into a
 * BookInVoicePreference and shows it in the engine settings fragment. Each change the preference
 * reports is written back to the database and, when a reader is open, made that reader's current
 * preference.
 */
package com.elvator.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.book.kc.R;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;

/**
 * A shelf book's own voice: its settings are kept in table_books.voice and used when the book is
 * next read, by the open reader too.
 */
public class VoiceSettingsActivity extends CommonListActivity {

    public static void open(Context context, int bookid) {
        Intent intent = new Intent(context, VoiceSettingsActivity.class);
        intent.putExtra("bookid", bookid);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ifPlayEnterStringOnResume = true;
        // -1 when opened without the extra; it is passed to getVoice and updateVoice unchecked.
        final int bookid = getIntent().getIntExtra("bookid", -1);
        BookInVoicePreference preference = new BookInVoicePreference(this, BookDatabaseHelper.getVoice(this, bookid),
                config -> {
                    // Only the read configuration is stored; the cast holds because the callback
                    // reports the preference built here.
                    BookDatabaseHelper.updateVoice(this, bookid, ((BookInVoicePreference) config).getReadConf());
                    // the open reader of this book reads on with the new voice
                    if (BookVoiceConfig.getBookContentRead() != null) BookVoiceConfig.setCurrentPreference(config);
                });
        enter(new InVoiceEngineSettingsFragment(this, preference) {
            @Override
            public String getPromptText() {
                // The prompt names the book voice before the fragment's own prompt.
                return getString(R.string.tts_book_voice) + ", " + super.getPromptText();
            }
        });
    }
}
