/*
 * Lists the read-menu entries in display order. Each ordinal is also the command id in
 * ReadMenuHandler, so reordering the constants moves the rows and their handling together.
 */
package com.elvator.book;

import com.elvator.book.kc.R;

enum ReadMenuItem {
	AddBookMark(R.string.add_bookmark),
	JumpPage(R.string.page_number_jump),
	JumpPos(R.string.location_jump),
	JumpMode(R.string.browse_mode),
	Find(R.string.search_keywords),
	Chapter(R.string.section),
	Note(R.string.notes),
	Sign(R.string.tag),
	Net_AddBookMark(R.string.add_bookmark),
	Net_Chapter(R.string.section_jump),
	Net_JumpMode(R.string.browse_mode),
	AutoSleep(R.string.scheduled_sleep), ;

	/**
	 * String resource shown as the row label; several constants share a label.
	 */
	private final int labelResId;

	private ReadMenuItem(int labelResId) {
		this.labelResId = labelResId;
	}

	public String getLabel() {
		return BookApplication.getInstance().getString(this.labelResId);
	}

	// local-book items show only for local books, Net_ items only for online books
	boolean isEnabled(boolean isBookInSelf) {
		// AutoSleep falls to default and is shown for both kinds of book.
		switch (this) {
		case AddBookMark:
		case JumpPage:
		case JumpPos:
		case JumpMode:
		case Find:
		case Chapter:
		case Note:
		case Sign:
			return isBookInSelf;
		case Net_AddBookMark:
		case Net_Chapter:
		case Net_JumpMode:
			return !isBookInSelf;
		default:
			return true;
		}
	}
}
