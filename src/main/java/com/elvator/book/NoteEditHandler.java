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
	public void onInput(String str) {
		// The in-memory note changes first so the list shows the new text, then it is saved
		// through updateBootNote.
		this.detailHandler.note.setNote(str);
		this.detailHandler.bookInSelf.updateBootNote(
				this.detailHandler.menu.reader, this.detailHandler.note, str);
		Fusion.syncForceTTS(this.detailHandler.menu.reader
				.getString(R.string.edit_succeeded));
		// Returns to the detail menu.
		this.dialog.onBackPressed();
	}
}
