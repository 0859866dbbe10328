/*
 * Takes the note text typed into the input dialog and stores it as a book note on the navigator's
 * current selection. It then speaks a confirmation and returns the reader's selection to the
 * navigator's pages.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

/**
 * 批注输入处理器。
 * <p>
 * 接收用户输入的批注文本，将其作为批注添加到阅读器中当前选中的文本位置。
 * 添加完成后通过语音提示用户操作结果，并同步阅读器的选区。
 * </p>
 */
class NoteInputHandler implements InputDialog.IInputHandler {
    /** 快捷菜单处理器，用于获取当前选区信息和阅读器引用 */
    final ShortcutMenuHandler menuHandler;
    /** 内部阅读器引用，用于添加书籍批注 */
    final BookInSelf bookInSelf;

    /**
     * 构造批注输入处理器。
     * @param shortcutMenuHandler 快捷菜单处理器，提供当前选区信息和阅读器引用
     * @param bookInSelf 内部阅读器，用于将批注添加到书籍中
     */
    NoteInputHandler(final ShortcutMenuHandler shortcutMenuHandler, final BookInSelf bookInSelf) {
        menuHandler = shortcutMenuHandler;
        this.bookInSelf = bookInSelf;
    }

    /**
     * 处理用户输入的批注文本。将批注添加到阅读器中选中文本的位置，
     * 并在完成后通过语音提示用户操作成功。
     * @param input 用户输入的批注文本内容
     */
    @Override
    public void onInput(final String input) {
        // The range is the byte offset of the selection's earliest page plus the byte length of
        // the joined selected text, both in the menu handler's encoding. If that encoding is
        // unsupported, totalByteCount yields -1.
        bookInSelf.addBookNote(menuHandler.navigator.reader, menuHandler.navigator.selectionStartOffset(menuHandler.encoding), menuHandler.navigator.totalByteCount(menuHandler.encoding), input);
        Fusion.syncTTS(menuHandler.navigator.reader.getString(R.string.added_successfully));
        menuHandler.navigator.syncSelection();
    }
}
