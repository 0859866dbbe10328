/*
 * Receives the page number typed in the chapter list's jump prompt, makes it the current page, and
 * refreshes the list to show that slice.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

class ChapterPageInputHandler implements InputDialog.IInputHandler {
	final ChapterListHandler chapterList;
	final ListMenuDialog dialog;

	ChapterPageInputHandler(ChapterListHandler chapterListHandler,
			ListMenuDialog listMenuDialog) {
		this.chapterList = chapterListHandler;
		this.dialog = listMenuDialog;
	}

	@Override
	public void onInput(String input) {
		int page = Integer.parseInt(input);

		// page must be set before refresh, because populateItems reads it to pick the ten chapters
		// shown.
		this.chapterList.page = page;
		this.dialog.refresh();
		Fusion.syncForceTTS(this.chapterList.menu.reader
				.getString(R.string.load_succeeded));
	}
}
