/*
 * Runs chapter detection on the book text in the background when a book has no stored chapters,
 * then opens the chapter list. The chapters list is the one ReadMenuHandler got from
 * getBookChapters. New chapters are appended to it and also saved to the database.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.common.VoiceOutput;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.util.LinkedList;
import java.util.List;

class ChapterLoadTask extends DefaultAsyncTask {
	final ReadMenuHandler readMenu;
	final ListMenuDialog dialog;
	final BookInSelf bookInSelf;
	final List chapters;
	/**
	 * detectChapters fills both lists. The first is preferred, and the second is used only when
	 * the first is empty.
	 */
	private final List<Chapter> firstChapters = new LinkedList();
	private final List<Chapter> secondChapters = new LinkedList();

	ChapterLoadTask(ReadMenuHandler readMenu, ListMenuDialog listMenuDialog,
			BookInSelf bookInSelf, List chapters) {
		this.readMenu = readMenu;
		this.dialog = listMenuDialog;
		this.bookInSelf = bookInSelf;
		this.chapters = chapters;
	}

	@Override
	public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
		this.readMenu.text
				.detectChapters(this.firstChapters, this.secondChapters);
		// Only one of the two lists is saved and appended. Returns 200 when chapters were stored
		// and -1 when detection found none; in that case onFail speaks a notice.
		if (!this.firstChapters.isEmpty()) {
			BookDatabaseHelper.saveChapters(this.readMenu.menu.reader,
					this.bookInSelf.bookid, this.firstChapters);
			this.chapters.addAll(this.firstChapters);
			return 200;
		} else if (!this.secondChapters.isEmpty()) {
			BookDatabaseHelper.saveChapters(this.readMenu.menu.reader,
					this.bookInSelf.bookid, this.secondChapters);
			this.chapters.addAll(this.secondChapters);
			return 200;
		} else {
			return -1;
		}
	}

	@Override
	public boolean onFail(int code) {
		VoiceOutput.getInstance().tip(
				this.readMenu.menu.reader
						.getString(R.string.the_book_does_not_d));
		return true;
	}

	@Override
	public boolean onSuccess() {
		this.readMenu.menu
				.showChapterMenu(this.dialog, this.bookInSelf);
		return true;
	}
}
