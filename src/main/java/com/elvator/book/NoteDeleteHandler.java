/*
 * Handles the delete confirmation for a note or tag opened in NoteDetailHandler.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;

class NoteDeleteHandler implements FullScreenDialog.onResultListener {
	final NoteDetailHandler detailHandler;
	final ListMenuDialog dialog;

	NoteDeleteHandler(NoteDetailHandler detailHandler, ListMenuDialog dialog) {
		this.detailHandler = detailHandler;
		this.dialog = dialog;
	}

	@Override
	public void onResult(boolean ok) {
		// On confirmation the entry leaves the in-memory list first and the stored notes second,
		// so going back shows the list without it. A declined confirmation changes nothing.
		if (ok) {
			this.detailHandler.notes.remove(this.detailHandler.note);
			this.detailHandler.bookInSelf.removeBookNote(
					this.detailHandler.menu.reader, this.detailHandler.note);
			Fusion.syncForceTTS(this.detailHandler.menu.reader
					.getString(R.string.deleted_successfull));
			this.dialog.onBackPressed();
		}
	}
}
