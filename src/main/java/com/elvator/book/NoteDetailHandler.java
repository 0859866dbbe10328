/*
 * Lists the actions for one selected note or tag and carries them out. Row ids 0 to 6 are fixed
 * numbers shared between populateItems and onCommand. Notes get every action, while tags get only
 * jump and delete. Editing goes to NoteEditHandler and deletion to NoteDeleteHandler; both read
 * note, notes and bookInSelf from this object.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.common.ClipboardUtil;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;

import java.util.List;

class NoteDetailHandler extends ListMenuDialog.PopupMenuItem {
	final BookMenu menu;
	final boolean isNote;
	final Note note;
	final BookInSelf bookInSelf;
	/**
	 * The same list the parent note list shows, so a deletion here removes the entry there too.
	 */
	final List notes;

	NoteDetailHandler(BookMenu menu, boolean isNote, Note note,
			BookInSelf bookInSelf, List notes) {
		this.menu = menu;
		this.isNote = isNote;
		this.note = note;
		this.bookInSelf = bookInSelf;
		this.notes = notes;
	}

	@Override
	public String getTitle() {
		return menu.reader.getString(this.isNote ? R.string.notes_operation_int
				: R.string.mark_operation_inte);
	}

	@Override
	public void onCommand(ListMenuDialog listMenuDialog, ListItem listItem) {
		// Cases that return leave this menu open or open another dialog on top of it. Cases that
		// break fall through to onBackPressed, which goes back one level after a copy or append.
		switch (listItem.cmdStrId) {
		case 0:
			menu.reader.jumpToPosition(this.note.getStartPos(), true);
			listMenuDialog.dismiss();
			return;
		// Id 1 views the note body and id 6 the original marked text, both in the same editor.
		case 1:
		case 6:
			ContentDetailEditor.open(this.menu.reader, listItem.cmdStrId == 1 ? this.note
					.getNote() : this.note.getText(), "");
			return;
		case 2:
			// Prefills the input with the current note; NoteEditHandler saves the result.
			InputDialog
					.openInput(
							this.menu.reader,
							this.menu.reader
									.getString(R.string.please_enter_notes),
							null, this.note.getNote(), 1,
							InputDialog.DefaultValidator, new NoteEditHandler(
									this, listMenuDialog));
			return;
		case 3:
			com.elvator.common.ClipboardUtil.copyToClipboard(this.note.getNote(),
					this.menu.reader);
			Fusion.syncForceTTS(this.menu.reader
					.getString(R.string.copied));
			break;
		case 4:
			ClipboardUtil.appendToClipboard(this.note.getNote(), this.menu.reader);
			Fusion.syncForceTTS(this.menu.reader
					.getString(R.string.replication_appende));
			break;
		case 5:
			BookContentRead read = menu.reader;
			String dlgTitle = menu.reader.getString(R.string.confirm_to_delete)
					+ this.menu.reader
							.getString(this.isNote ? R.string.notes : R.string.tag);
			// Deletion happens only after the confirm dialog reports yes.
			ConfirmDialog.open(read, dlgTitle, new NoteDeleteHandler(this, listMenuDialog));
			return;
		default:
			break;
		}
		listMenuDialog.onBackPressed();
	}

	@Override
	public void populateItems(List<MenuEntry> list) {
		// Jump and delete are offered for both notes and tags; the viewing, editing and clipboard
		// rows are only for notes.
		list.add(new ListItem(0, this.menu.reader.getString(R.string.jump)));
		if (this.isNote) {
			list.add(new ListItem(1, this.menu.reader
					.getString(R.string.view_notes)));
			list.add(new ListItem(6, this.menu.reader
					.getString(R.string.view_original_text)));
			list.add(new ListItem(2, this.menu.reader
					.getString(R.string.edit)));
			list.add(new ListItem(3, this.menu.reader
					.getString(R.string.copy)));
			list.add(new ListItem(4, this.menu.reader
					.getString(R.string.append_replication)));
		}
		list.add(new ListItem(5, this.menu.reader
				.getString(R.string.delete)));
	}
}
