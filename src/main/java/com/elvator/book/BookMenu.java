/*
 * Builds the spoken list menus of the book reader. showReadMenu pauses the speaker and opens the
 * top-level read menu. That menu's handler calls back here to push submenus onto the same
 * ListMenuDialog: auto-sleep, chapter pages, note or tag lists and note details. searchBook runs a
 * keyword search in a background dialog and opens a results list whose rows jump the reader to a
 * match. The handler classes reach the reader held here through their menu field.
 */
package com.elvator.book;

import com.elvator.book.interfaces.BookReader;
import com.elvator.book.kc.R;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.common.VoiceOutput;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookMenu {
	/**
	 * Package-visible so the handler classes can resolve strings and move the reading position
	 * through menu.reader.
	 */
	final BookContentRead reader;
	private final BookReader mInterface;

	public BookMenu(BookContentRead contentRead, BookReader bookReader) {
		reader = contentRead;
		mInterface = bookReader;
	}

	/**
	 * Precondition: isBookInSelf() is true, or the cast throws ClassCastException. ReadMenuHandler
	 * calls it only for entries that are shown for local books.
	 */
	final BookInSelf getBookInSelf() {
		return (BookInSelf) this.mInterface;
	}

	final void showAutoSleepMenu(final ListMenuDialog listMenuDialog) {
		listMenuDialog.push(new ListMenuDialog.PopupMenuItem() {
			// Maps a row id to the stored auto-sleep setting. populateItems gives row i the id i,
			// so choosing the third row stores 2. The label order must match autoSleepLabels in
			// ReadMenuHandler, which picks its label by the stored setting.
			private final int[] sleepIndexes = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

			@Override
			public String getTitle() {
				return reader.getString(R.string.reading_and_schedul);
			}

			@Override
			public void onCommand(ListMenuDialog listMenuDialog, ListItem li) {
				BookApplication.getInstance().setAutoSleep(sleepIndexes[li.cmdStrId]);
				Fusion.syncForceTTS(reader
						.getString(R.string.set_successfully));
				listMenuDialog.dismiss();
			}

			@Override
			public void populateItems(List<MenuEntry> list) {
				int[] ids = new int[] { R.string.no_auto_sleep,
						R.string.auto_sleep_5min, R.string.auto_sleep_10min,
						R.string.auto_sleep_15min, R.string.auto_sleep_20min,
						R.string.auto_sleep_30min, R.string.auto_sleep_45min,
						R.string.auto_sleep_60min, R.string.auto_sleep_90min,
						R.string.auto_sleep_120min, };
				for (int i = 0; i < ids.length; i++) {
					int id = ids[i];
					list.add(new ListItem(i, reader.getString(id)));
				}
			}

		});
	}

	void showChapterMenu(ListMenuDialog listMenuDialog, BookInSelf booksInSelf) {
		List<Chapter> chapters = booksInSelf.getBookChapters();
		// ten chapters per page
		int pages = chapters.size() / 10
				+ (((chapters.size() % 10) == 0) ? 0 : 1);
		// The page count rounds up: 25 chapters give 2 + 1 = 3 pages, and 20 give exactly 2. An
		// empty list gives 0, so ChapterListHandler lists nothing and offers no More row.
		listMenuDialog.push(new ChapterListHandler(this, pages, chapters,
				listMenuDialog));
	}

	void showNoteMenu(ListMenuDialog listMenuDialog,
			BookInSelf bookInSelf, BookText text, boolean isNote, List notes) {
		// A null list means the stored notes or tags are loaded from the book. NoteSearchHandler
		// passes its filtered matches here instead.
		if (notes == null)
			notes = bookInSelf.getBookNotes(isNote);
		// On an empty list the missing-notes message is spoken and no submenu is pushed.
		if (notes.isEmpty()) {
			VoiceOutput.getInstance().speak(
					reader.getString(R.string.you_have_not_added)
							+ reader.getString(isNote ? R.string.notes
									: R.string.tag));
		} else {
			// Every element must be a Note; loadText fills it from the book text before it is
			// listed.
			for (Iterator it = notes.iterator(); it.hasNext();) {
				((Note) it.next()).loadText(text);
			}
			listMenuDialog.push(new NoteListHandler(this, isNote, notes,
					bookInSelf, text));
		}
	}

	void showNoteDetailMenu(ListMenuDialog listMenuDialog,
			BookInSelf bookInSelf, List notes, Note note, boolean isNote) {
		listMenuDialog.push(new NoteDetailHandler(this, isNote, note,
				bookInSelf, notes));
	}

	void searchBook(final BookText bookText, final String keyword) {
		AsyncTaskDialog.open(reader, null,
				reader.getString(R.string.search),
				new DefaultAsyncTask() {
					// Filled in doInBackground and read later by the results list's populateItems.
					private List<SearchResult> results = new ArrayList();

					@Override
					public Integer doInBackground(AsyncTaskDialog dialog) {
						List<Integer> positions = bookText.search(keyword);
						// Returns 200 when at least one match was found and -1 otherwise. onFail
						// speaks a not-found tip, and onSuccess opens the results list.
						if (!positions.isEmpty()) {
							for (Integer position : positions) {
								String sentence = bookText.getTextAt(position);
								this.results.add(new SearchResult(position, sentence));
							}

							return 200;
						} else {
							return -1;
						}
					}

					@Override
					public boolean onFail(int result) {
						VoiceOutput.getInstance().tip(
								reader.getString(R.string.keywords_not_found));
						return true;
					}

					@Override
					public boolean onSuccess() {
						ListMenuDialog.open(
								reader,
								reader.getString(R.string.search_results_inte),
								new ListMenuDialog.PopupMenuItem() {
									@Override
									public String getTitle() {
										return reader
												.getString(R.string.search_results_inte);
									}

									@Override
									public void onItemClick(
											ListMenuDialog dialog,
											MenuEntry menuEntry) {
										// Only SearchResult entries are added to this list, so the
										// cast holds.
										SearchResult result = (SearchResult) menuEntry;
										reader.jumpToPosition(
												result.getStartPos(),
												true);
										dialog.dismiss();
									}

									@Override
									public void populateItems(List<MenuEntry> list) {
										list.addAll(results);
									}
								});
						return true;
					}
				});
	}

	final boolean isBookInSelf() {
		return mInterface instanceof BookInSelf;
	}

	public void showReadMenu(final BookText bookText,
			final ReadNavigator navigator) {
		BookSpeaker.getInstance().pause();
		ListMenuDialog.open(reader,
				reader.getString(R.string.read_menu),
				new ReadMenuHandler(this, navigator, bookText));
	}
}
