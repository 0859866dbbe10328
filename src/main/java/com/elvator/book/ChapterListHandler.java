/*
 * Shows a book's chapter list ten entries per page. A header row opens a page-number prompt, and a
 * trailing More row moves to the next page. page is one-based and shared with
 * ChapterPageInputHandler, which overwrites it. Each change is followed by a dialog refresh, so
 * populateItems rebuilds the current slice. Choosing a chapter jumps the reader to its start and
 * closes the dialog.
 */
package com.elvator.book;

import com.elvator.book.command.CommandItem;
import com.elvator.book.kc.R;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.support.Fusion;

import java.util.List;

class ChapterListHandler extends ListMenuDialog.PopupMenuItem {
	final BookMenu menu;
	final int pageCount;
	final List chapters;
	/**
	 * One-based current page; it matters only when pageCount is above 1.
	 */
	int page = 1;
	final ListMenuDialog dialog;

	ChapterListHandler(BookMenu menu, int pageCount,
			List chapters, ListMenuDialog dialog) {
		this.menu = menu;
		this.pageCount = pageCount;
		this.chapters = chapters;
		this.dialog = dialog;
	}

	private void openChapterJump(ListMenuDialog listMenuDialog) {
		// The prompt receives pageCount, and its answer reaches ChapterPageInputHandler.onInput.
		BookVoiceConfig.showNumberInput(this.menu.reader, new ChapterPageInputHandler(this, listMenuDialog), this.pageCount);
	}

	@Override
	public String getTitle() {
		return this.menu.reader.getString(R.string.chapter_list_interf);
	}

	@Override
	public void onCommand(ListMenuDialog listMenuDialog, ListItem listItem) {
		int cmdId = listItem.cmdStrId;
		if (cmdId == R.string.chapter_jump) {
			openChapterJump(listMenuDialog);
		} else if (cmdId == R.string.loadmore) {
			// More replaces the shown slice with the next ten rather than appending to it, because
			// populateItems lists only the current page.
			page++;
			listMenuDialog.refresh();
			Fusion.syncForceTTS(this.menu.reader
					.getString(R.string.load_succeeded));
		}
	}

	@Override
	public void onItemClick(ListMenuDialog listMenuDialog, MenuEntry menuEntry) {
		Chapter chapter = (Chapter) menuEntry;
		this.menu.reader.jumpToPosition(chapter.getStartPos(), true);
		listMenuDialog.dismiss();
	}

	@Override
	public void populateItems(List<MenuEntry> list) {
		// Paging header and slice appear only above one page; otherwise every chapter is listed
		// at once.
		if (pageCount > 1) {
			String pageTitle = this.menu.reader.getString(
					R.string.pages_each_contain, pageCount,
					page);
			list.add(new ListItem(R.string.chapter_jump,
					this.menu.reader.getString(R.string.section_jump),
					pageTitle));
			// Page p covers indices 10*(p-1) up to 10*p-1, capped by the list size. With 25
			// chapters, page 3 lists indices 20 to 24.
			for (int i = 10 * (this.page - 1); i < this.page * 10 && i < this.chapters
					.size(); ++i) {
				list.add((MenuEntry) this.chapters.get(i));
			}

		} else {
			list.addAll(this.chapters);
		}

		// More appears while later pages remain. With one page, or an empty list where pageCount
		// is 0, it is never shown.
		if (this.page < this.pageCount) {
			list.add(new CommandItem(R.string.loadmore,
					menu.reader.getString(R.string.more)));
		}
	}

	@Override
	public void onRetry() {
		// Reopens the page prompt against the dialog captured at construction.
		openChapterJump(dialog);
	}
}
