/*
 * Shows the notes or tags of a book under a search row. Picking an entry pushes its detail menu
 * through BookMenu.showNoteDetailMenu with the same notes list, so a deletion there also removes
 * the entry here. The search row opens a text prompt, and NoteSearchHandler filters notes by the
 * answer.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.support.app.InputDialog;

import java.util.List;

class NoteListHandler extends ListMenuDialog.PopupMenuItem {
	final BookMenu menu;
	final boolean isNote;
	final List notes;
	final BookInSelf bookInSelf;
	final BookText text;

	NoteListHandler(BookMenu menu, boolean isNote, List notes,
			BookInSelf bookInSelf, BookText text) {
		this.menu = menu;
		this.isNote = isNote;
		this.notes = notes;
		this.bookInSelf = bookInSelf;
		this.text = text;
	}

	@Override
	public String getTitle() {
		return menu.reader.getString(isNote ? R.string.notes_list_interfac
				: R.string.tag_list_interface);
	}

	@Override
	public void onCommand(ListMenuDialog listMenuDialog, ListItem listItem) {
		// The search row is the only ListItem this menu adds, so the command id is not checked.
		InputDialog.openInput(menu.reader, menu.reader
				.getString(R.string.please_enter_search), null, null, 1,
				InputDialog.DefaultValidator, new NoteSearchHandler(this, listMenuDialog));
	}

	@Override
	public void onItemClick(ListMenuDialog listMenuDialog, MenuEntry menuEntry) {
		menu.showNoteDetailMenu(listMenuDialog, bookInSelf,
				this.notes, (Note) menuEntry, this.isNote);
	}

	@Override
	public void populateItems(List<MenuEntry> list) {
		String title = this.menu.reader.getString(R.string.search)
				+ this.menu.reader.getString(this.isNote ? R.string.notes
						: R.string.tag);

		// Id 0 is the search row; the notes follow it in list order.
		list.add(new ListItem(0, title));
		list.addAll(this.notes);
	}
}
