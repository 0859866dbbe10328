/*
 * Passes the keyword typed in the Find prompt to BookMenu.searchBook, which searches the book text
 * held by the read menu.
 */
package com.elvator.book;

import com.elvator.support.app.InputDialog;

class SearchInputHandler implements InputDialog.IInputHandler {
	final ReadMenuHandler readMenu;

	SearchInputHandler(ReadMenuHandler readMenu) {
		this.readMenu = readMenu;
	}

	@Override
	public void onInput(String input) {
		this.readMenu.menu.searchBook(this.readMenu.text, input);
	}
}
