/*
 * Filters the notes of a NoteListHandler by the typed text and pushes the matches as a new note
 * list.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.List;

class NoteSearchHandler implements InputDialog.IInputHandler {
	final NoteListHandler listHandler;
	final ListMenuDialog dialog;

	NoteSearchHandler(NoteListHandler noteListHandler,
			ListMenuDialog listMenuDialog) {
		this.listHandler = noteListHandler;
		this.dialog = listMenuDialog;
	}

	@Override
	public void onInput(String input) {
		List<Note> list = new ArrayList();
		// Note.contains decides what counts as a match; the original list is left unchanged.
		for (Note note : (List<Note>) this.listHandler.notes) {
			if (note.contains(input)) {
				list.add(note);
			}
		}
		if (list.isEmpty()) {
			Fusion.syncTTS(this.listHandler.menu.reader
					.getString(R.string.no_correlation_foun)
					+ this.listHandler.menu.reader.getString(this.listHandler.isNote ? R.string.notes
							: R.string.tag));
		} else {
			Fusion.syncTTS(this.listHandler.menu.reader
					.getString(R.string.search_successful));
			// Passing a non-null match list makes showNoteMenu use it instead of reloading every
			// note of the book. No list is pushed when nothing matched.
			this.listHandler.menu.showNoteMenu(this.dialog,
					this.listHandler.bookInSelf, this.listHandler.text,
					this.listHandler.isNote, list);
		}
	}
}
