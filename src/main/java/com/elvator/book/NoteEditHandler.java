package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

class NoteEditHandler implements InputDialog.IInputHandler {
	final NoteDetailHandler detailHandler;
	final ListMenuDialog dialog;

	NoteEditHandler(NoteDetailHandler noteDetailHandler,
			ListMenuDialog listMenuDialog) {
		this.detailHandler = noteDetailHandler;
		this.dialog = listMenuDialog;
	}

	@Override
	public void onInput(String input) {
		// The in-memory note changes first so the list shows the new text, then it is saved
		// through updateBookNote.
		this.detailHandler.note.setNote(input);
		this.detailHandler.bookInSelf.updateBookNote(
				this.detailHandler.menu.reader, this.detailHandler.note, input);
		Fusion.syncForceTTS(this.detailHandler.menu.reader
				.getString(R.string.edit_succeeded));
		// Returns to the detail menu.
		this.dialog.onBackPressed();
	}
}
