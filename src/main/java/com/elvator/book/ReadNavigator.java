/*
 * Moves the reading cursor of a BookContentRead by the selected traversal unit and supplies text
 * for continuous reading. The unit is stored in settings under a key that differs for local and
 * network books, loaded in the constructor and changed by showUnitMenu or switchUnit. Sentence and
 * paragraph steps use TextNavigator.searchUnit and turn the page at the edge; chapter, note, mark,
 * bookmark and percentage steps compare byte offsets and call jumpToPosition. readText keeps quote
 * state in inQuote, quoteEnded and sentenceStart between calls, so its calls must follow reading
 * order.
 */
package com.elvator.book;

import android.text.TextUtils;

import com.elvator.book.interfaces.BookReader;
import com.elvator.book.kc.R;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.common.VoiceOutput;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 阅读导航器。负责根据阅读指令移动文字游标。
 */
public class ReadNavigator {

    /** 游标移动类型 */
    public static enum MoveType {
        /**
         * Kinds of cursor step; moveCursor sends Page to flipPage and every other value to
         * TextNavigator.searchUnit.
         */
        Char, Paragraph, Sentence, Page, Dialogue
    }

    /** 遍历单元类型 */
    private static enum TraversalUnit {

        /**
         * Ordinals are saved in settings and used as menu item ids, so reordering or inserting
         * constants changes what a stored setting selects.
         */
        SENTENCE(R.string.by_sentence),//按句
        PARAGRAPH(R.string.paragraph),//段落
        PAGE(R.string.page_number),//页码
        CHAPTER(R.string.section),//章节
        NOTE(R.string.notes),//笔记
        SIGN(R.string.tag),//标记
        BOOKMARK(R.string.bookmark),//书签
        PERCENTAGE(R.string.percentage);

        /** 遍历单元名称字符串资源ID */
        private int nameId;

        /**
         * @param nameId  遍历单元类型标识符 R.string.xxx
         */
        TraversalUnit(int nameId) {
            this.nameId = nameId;
        }

        public String getLabel() {
            // The label is looked up from string resources on each call.
            return BookApplication.getInstance().getString(nameId);
        }

        /**
         * 检查当前遍历单元是否可以在当前书籍类型中使用
         *
         * @param isLocal 是否为本地书籍阅读器，否的话就是网络书籍阅读器
         */
        boolean isAvailable(boolean isLocal) {
            // Sentence, paragraph, page and chapter work for every book; the remaining units work
            // only when isLocal is true.
            switch (this) {
                case SENTENCE:
                case PARAGRAPH:
                case PAGE:
                case CHAPTER:
                    return true;
                default:
                    return isLocal;
            }
        }
    }

    /**
     * Byte offset, in the encoding passed to readText, of the selection recorded by the last
     * readText call.
     */
    private int position;  //当前游标位置

    /** 是否已经尝试过智能分章 */
    private boolean chapterLoadAttempted = false;

    /** 目前正在阅读的书籍是否是本地书籍 */
    private final boolean localUnits;
    /** 存储在设置中的当前遍历单元类型的key */
    private final String settingKey;
    private final BookContentRead contentRead;
    /** 当前遍历单元类型 */
    private TraversalUnit unit;

    /**
     * True while readText is inside a quotation that opened with “ but did not close within the
     * same sentence.
     */
    private boolean inQuote;

    /**
     * Set false only while readText returns a sentence that continues an open quotation.
     */
    private boolean sentenceStart = true;
    /**
     * Set when a sentence inside a quotation ends with ”; the next readText call clears all quote
     * state before handling its sentence.
     */
    private boolean quoteEnded;

    public ReadNavigator(BookContentRead contentRead, boolean isLocal) {
        this.localUnits = isLocal;
        // Separate keys keep the units of local and network readers apart.
        this.settingKey = isLocal ? "traversal_unit" : "net_traversal_unit";
        this.contentRead = contentRead;
        int travUnitIndex = BookApplication.getInstance().getInt(settingKey, TraversalUnit.SENTENCE.ordinal());
        // The stored value is used directly as an index into values(); with no stored value the
        // unit is SENTENCE.
        unit = TraversalUnit.values()[travUnitIndex];
    }

    public int getPosition() {
        return position;
    }

    /**
     * 处理连续阅读（句和段落兼容处理）
     *
     * @param isNewChapter 是否重新开始：是则重置对话状态，并优先返回当前选中的文字
     * @param encoding   标识符：用于计算当前游标位置
     * @return 返回要阅读的文字，如果遍历结束就返回null
     */
    public String readText(boolean isNewChapter, String encoding) {
        TextNavigator textNavigator = contentRead.getTextNavigator();

        // Starting over drops the quote state; a non-empty selection is then read first, without
        // moving the cursor.
        if (isNewChapter) {
            inQuote = false;
            quoteEnded = false;
            sentenceStart = true;
            String text = textNavigator.getSelectedText();
            if (!TextUtils.isEmpty(text)) {
                position = textNavigator.getByteOffset(encoding);
                return text;
            }
        }
        //阅读下一句
        boolean found = textNavigator.searchUnit(MoveType.Sentence, true);
        String speakContent = textNavigator.getSelectedText();
        // The offset is taken before any page turn below, so when a sentence spans a page break,
        // position comes from the earlier page's selection.
        position = textNavigator.getByteOffset(encoding);
        // No further sentence on this page: the partial sentence at the page end is joined with
        // the first sentence of the next page, so a sentence split by a page break is returned as
        // one string. null comes back only when there is no next page and no text is left.
        if (!found) {
            if (contentRead.turnPageForward()) {
                TextNavigator nextNavigator = contentRead.getTextNavigator();
                nextNavigator.searchUnit(MoveType.Sentence, true);
                speakContent += nextNavigator.getSelectedText();
            } else if (TextUtils.isEmpty(speakContent.trim())) {
                // Whitespace-only leftover text on the last page counts as the end of reading.
                return null;
            }
        }

        //以下为对话遍历兼容代码
        if (BookVoiceConfig.sub0Enabled || BookVoiceConfig.sub1Enabled) {
            // Quote handling runs only when sub0Enabled or sub1Enabled is set in BookVoiceConfig.
            if (quoteEnded) {
                inQuote = false;
                quoteEnded = false;
                sentenceStart = true;
            }
            // Inside a quotation, whitespace is removed before matching. A sentence starting with
            // ”“ keeps the quotation open, and one starting with ” alone closes it. Any other
            // sentence is returned as a continuation with sentenceStart false; if it ends with ”,
            // the quotation is marked to end on the next call. For example, after “今天下雨， opened a
            // quotation, 我们回家吧。” is returned as a continuation and sets quoteEnded.
            if (inQuote) {
                //下面为处理引号内的内容
                String temp = speakContent.replaceAll("\\s+", "");//去所有空白符
                //两个连在一起的引号，视为一句
                if (!Pattern.matches("^”“.+$", temp)) {
                    if (!Pattern.matches("^[ \t]*”.*$", temp)) {
                        sentenceStart = false;

                        //判断是否碰到后引号了
                        if (Pattern.matches("^.+”$", temp)) {
                            quoteEnded = true;
                        }
                        return speakContent;
                    }
                    inQuote = false;
                }
            } else {
                //下面为处理非引号内的内容
                if (!Pattern.matches("^“.+$", speakContent.replaceAll("\\s+", ""))) {
                    // Outside a quotation, a sentence that does not start with “ (after removing
                    // whitespace) is returned with no state change.
                    return speakContent;
                } else {
                    String pattern = "[“”]";
                    // Counts the opening and closing marks in the sentence. “好的。” gives 1 and 1
                    // and is returned whole. “今天下雨， gives 1 and 0 and opens the quotation, so
                    // later sentences are treated as its continuation.
                    int left = 0;
                    int right = 0;
                    Matcher m = Pattern.compile(pattern).matcher(speakContent);
                    while (m.find()) {
                        if (TextUtils.equals("”", m.group())) {
                            right++;
                        } else {
                            left++;
                        }
                    }
                    //判断说的话是否全在一行内，如果是，直接说完，不开启引号游标
                    if (left == right) {
                        return speakContent;
                    } else {
                        inQuote = true;
                    }
                }
            }
            // Reached after opening a quotation, after a leading ” closes one, or for a sentence
            // starting with ”“.
            sentenceStart = true;
        }
        return speakContent;
    }

    /** 显示遍历单元选择菜单 **/
    public void showUnitMenu(ListMenuDialog dialog) {
        // The pushed item lists the units available for this book. On selection it saves the
        // chosen ordinal, switches the unit and closes the dialog.
        dialog.push(new ListMenuDialog.PopupMenuItem() {
            @Override
            public String getTitle() {
                return contentRead.getString(R.string.browse_mode_selecti);//浏览方式选择
            }

            @Override
            public void onCommand(ListMenuDialog dialog, ListItem command) {
                //存入当前显示单元设置
                BookApplication.getInstance().setInt(settingKey, command.cmdStrId);
                VoiceOutput.getInstance().speakNow(contentRead.getString(R.string.set_successfully_1));//设置成功
                // cmdStrId holds the enum ordinal set in populateItems below.
                unit = TraversalUnit.values()[command.cmdStrId];
                dialog.dismiss();
            }

            @Override
            public void populateItems(List<MenuEntry> menuEntryList) {
                // Item ids are enum ordinals, not list positions, because unavailable units are
                // left out; onCommand uses the id to index TraversalUnit.values().
                int nUnitCount = TraversalUnit.values().length;
                for (int i = 0; i < nUnitCount; ++i) {
                    TraversalUnit tUnit = TraversalUnit.values()[i];
                    if (tUnit.isAvailable(localUnits)) {
                        menuEntryList.add(new ListItem(i, tUnit.getLabel()));
                    }
                }
            }
        });
    }

    /**
     * 移动游标，支持：字符，句段，段落（已分段），页
     *
     * @param direction 游标移动方向：true表示前进,false表示后退
     * @param moveType  移动的内容类型
     */
    public void moveCursor(MoveType moveType, boolean direction) {
        // Selection mode is left before moving; stopReading receives true only for page moves.
        TextNavigator textNavigator = contentRead.getTextNavigator();

        contentRead.setSelectionMode(false);

        if (moveType == MoveType.Page) {
            contentRead.stopReading(true);
            contentRead.flipPage(direction);
        } else {
            contentRead.stopReading(false);
            boolean found = textNavigator.searchUnit(moveType, direction);

            if (!found) {
                boolean isNext = direction;
                // When the page has no further unit, the cursor moves to the adjacent page; if
                // there is none, the end or beginning of the book is announced and the cursor
                // stays.
                if (isNext ? !contentRead.turnPageForward() : !contentRead.turnPageBackward()) {
                    //没有下一页可显示了
                    BookContentRead.speakOnce(
                            isNext ? contentRead.getString(R.string.end_of_file_reached) :
                                    contentRead
                                            .getString(R.string.to_the_beginning_of));
                } else {
                    //已切换到相邻页，后退时把选区放到末尾
                    textNavigator = contentRead.getTextNavigator();
                    // Going backward, the selection is put on the last character of the last
                    // segment, so the following backward search starts at the page end; a final
                    // segment of 40 characters gives start char 39 and end char 40.
                    if (!direction) {
                        int index = textNavigator.getSegmentCount() - 1;
                        int lastChar = textNavigator.getSegmentLength(index) - 1;
                        textNavigator.setStartSegment(index);
                        textNavigator.setStartChar(lastChar);
                        textNavigator.setEndSegment(index);
                        textNavigator.setEndChar(textNavigator.getSegmentLength(index));
                    }
                    textNavigator.searchUnit(moveType, direction);
                }
            }
        }

        contentRead.refreshPages();

        // Character moves announce the character at the selection start; every other move
        // schedules reading to resume.
        if (moveType != MoveType.Char)
            contentRead.scheduleResume();
        else {
            BookVoiceConfig.speakCharacter(textNavigator.getCharAtStart());
        }
    }

    /**
     * 从当前游标位置遍历最近的章节
     *
     * @param direction 游标移动方向：true表示前进,false表示后退
     * @param book      内置书籍对象
     * @param text      书籍文本对象：用于智能分章
     * @param encoding   标识符：用于计算当前游标位置
     * @param isLocal         当前书籍是否是本地书籍
     */
    public void skipChapter(boolean direction, BookInSelf book, BookText text, String encoding,
                            boolean isLocal) {
        // Jumps to the next or previous chapter by comparing chapter start offsets with the
        // cursor's byte offset. With an empty chapter list, the first call starts chapter
        // detection in the background and the cursor does not move; a later call with the list
        // still empty announces that the book has no chapters.
        TextNavigator textNavigator = contentRead.getTextNavigator();
        //查找下段
        Chapter chapterSkip = null;
        int toFindPos = -1;
        int i;  //循环变量
        contentRead.setSelectionMode(false);

        // Page and chapter units stop reading with true and the others with false; skipByUnit does
        // the same.
        if (unit == TraversalUnit.PAGE || unit == TraversalUnit.CHAPTER) {
            contentRead.stopReading(true);
        } else {
            contentRead.stopReading(false);
        }

        final List<Chapter> chapters = book.getBookChapters();
        if (chapters.isEmpty()) {
            if (chapterLoadAttempted) {
                VoiceOutput.getInstance().speakNow(contentRead.getString(R
                        .string.the_book_does_not_d));//此书尚未发现有章节
                return;
            } else {
                // The flag is set before detection runs, so detection is tried at most once per
                // navigator; the flag is shared with the chapter case of skipByUnit.
                chapterLoadAttempted = true;
            }
            AsyncTaskDialog.open(contentRead, null,
                    contentRead.getString(R.string.intelligent_section),//智能分章
                    new DefaultAsyncTask() {

                        // Filled by detectChapters; at most one of the two lists is kept.
                        private final List<Chapter> headingChapters = new LinkedList<>();

                        private final List<Chapter> numberedChapters = new LinkedList<>();

                        @Override
                        public boolean onSuccess() {
                            return false;
                        }

                        @Override
                        public Integer doInBackground(AsyncTaskDialog async) {
                            // detectChapters fills two candidate lists. The first list is
                            // preferred, and the second is used only when the first is empty. The
                            // chosen list is saved for the book before it is appended; -1 means
                            // neither list had entries.
                            text.detectChapters(headingChapters, numberedChapters);
                            if (!headingChapters.isEmpty()) {
                                BookDatabaseHelper.saveChapters(contentRead, book.bookid, headingChapters);
                                chapters.addAll(headingChapters);
                                return 200;
                            }
                            if (!numberedChapters.isEmpty()) {
                                BookDatabaseHelper.saveChapters(contentRead, book.bookid, numberedChapters);
                                chapters.addAll(numberedChapters);
                                return 200;
                            }
                            return -1;
                        }

                        @Override
                        public boolean onFail(int result) {
                            VoiceOutput.getInstance().speakNow(contentRead.getString(R.string.the_book_does_not_d));//此书尚未发现有章节
                            return true;
                        }
                    });
        } else {
            // Forward picks the first chapter whose start lies past the offset: with starts 0, 500
            // and 900 and offset 700, it picks 900.
            if (direction) {
                for (i = 0; i < chapters.size(); ++i) {
                    Chapter chapter = chapters.get(i);
                    if (chapter.getStartPos() > textNavigator.getByteOffset(encoding)) {
                        toFindPos = chapter.getStartPos();
                        chapterSkip = chapter;
                    }
                    if (chapterSkip != null) break;
                }
            } else {
                // Backward finds the last chapter starting at or before the offset and jumps to the
                // chapter before that one. With starts 0, 500 and 900 and offset 700, the match is
                // index 1 and the jump goes to 0. A match at index 0 means there is no previous
                // chapter.
                for (i = chapters.size() - 1; i >= 0; --i) {
                    Chapter chapter = chapters.get(i);
                    if (chapter.getStartPos() <= textNavigator.getByteOffset(encoding)) {
                        if (i > 0) {
                            toFindPos = chapter.getStartPos();
                            chapterSkip = chapters.get(i - 1);
                        }
                        break;
                    }
                }
            }
            if (chapterSkip != null) {
                // toFindPos is always taken from the chosen chapter here, replacing the value set
                // in the backward loop.
                toFindPos = chapterSkip.getStartPos();
                contentRead.jumpToPosition(toFindPos, true);
            } else {
                // Reached going forward when no chapter starts past the offset, and going backward
                // when the offset lies in the first chapter or before every start.
                VoiceOutput.getInstance().speak(
                        direction ? contentRead.getString(R.string.no_more_chapters)
                                : contentRead.getString(R.string.there_s_no_last_cha));//没有后一章了 / 没有前一章了
            }
        }
        // Runs after a jump, after a message and after starting detection alike; only the
        // no-chapters branch returns earlier.
        contentRead.refreshPages();
        return;
    }

    /**
     * 根据遍历单元，移动游标
     *
     * @param skipHead    为true时只处理句、段落和页单元
     * @param isForward 游标移动方向：true表示前进,false表示后退
     * @param book      当前阅读的书籍，要跳转章节、笔记、书签才需要
     * @param text      书籍文本对象：用于智能分章和百分比跳转
     * @param encoding   标识符：用于计算当前游标位置
     * @param speakDirectly         是否直接朗读句、段落遍历得到的文字
     */
    public void skipByUnit(boolean skipHead, boolean isForward, BookReader
            book, BookText text, String encoding, boolean
                                   speakDirectly) {
        // Moves the cursor one step of the current unit; the switch on unit decides whether text
        // is searched, a page flipped or a stored position jumped to.
        TextNavigator textNavigator = contentRead.getTextNavigator();
        int toFindPos = -1, i;
        // With skipHead, calls for chapter, note, mark, bookmark or percentage units return at
        // once without touching reading state.
        if (skipHead) {
            switch (unit) {
                case PAGE:
                case PARAGRAPH:
                case SENTENCE:
                    break;
                default:
                    return;
            }
        }

        contentRead.setSelectionMode(false);

        if (unit == TraversalUnit.PAGE || unit == TraversalUnit.CHAPTER) {
            contentRead.stopReading(true);
        } else {
            contentRead.stopReading(false);
        }

        String unitText = "";
        switch (unit) {
            case SENTENCE:
            case PARAGRAPH:
                boolean found = textNavigator.searchUnit(
                        unit == TraversalUnit.SENTENCE ? MoveType.Sentence : MoveType
                                .Paragraph,
                        isForward);
                // The selection after the first search, which may be partial at the page edge,
                // starts unitText.
                unitText = textNavigator.getSelectedText();
                // At the page edge the unit continues on the adjacent page, and unitText collects
                // both parts, so a unit split by a page break is spoken once. Going backward, the
                // selection is first placed at the page end, as in moveCursor.
                if (!found) {
                    if (isForward ? !contentRead.turnPageForward() : !contentRead.turnPageBackward()) {
                        //没有下一页可显示了
                        BookContentRead.speakOnce(
                                isForward ? contentRead.getString(R.string.end_of_file_reached) :
                                        contentRead
                                                .getString(R.string.to_the_beginning_of));
                    } else {
                        //已切换到相邻页，后退时把选区放到末尾
                        textNavigator = contentRead.getTextNavigator();
                        if (!isForward) {
                            int index = textNavigator.getSegmentCount() - 1;
                            int lastChar = textNavigator.getSegmentLength(index) - 1;
                            textNavigator.setStartSegment(index);
                            textNavigator.setStartChar(lastChar);
                            textNavigator.setEndSegment(index);
                            textNavigator.setEndChar(textNavigator.getSegmentLength(index));
                        }
                        textNavigator.searchUnit(
                                unit == TraversalUnit.SENTENCE ? MoveType
                                        .Sentence : MoveType.Paragraph,
                                isForward);

                        // Forward appends the new page's part and backward prepends it, keeping
                        // the joined text in reading order.
                        unitText = isForward ? unitText + textNavigator.getSelectedText() : textNavigator.getSelectedText() + unitText;
                    }
                }
                // unitText covers both pages when a page edge was crossed; scheduleResume reads on from
                // the current selection.
                if (speakDirectly) {
                    // With speakDirectly the joined text is handed over as pending text; otherwise
                    // reading resumes from the selection.
                    contentRead.setPendingText(unitText);
                } else {
                    contentRead.scheduleResume();
                }
                break;
            case PAGE:
                contentRead.flipPage(isForward);
                break;

            case NOTE://跳转笔记
            case SIGN://跳转标记
                List<Note> notes;
                // One list getter serves both cases: true asks for notes and false for marks. book
                // must be a BookInSelf, or the cast throws ClassCastException.
                boolean flagNote = (unit == TraversalUnit.NOTE);
                notes = ((BookInSelf) book).getBookNotes(flagNote);
                if (notes.isEmpty()) {
                    VoiceOutput.getInstance().speak(contentRead.getString(R.string.none) + unit.getLabel());
                    break;
                }
                Note noteSkip = null;
                // Both searches use strict comparisons, so an item starting exactly at the cursor
                // offset is skipped. Forward takes the first list item past the offset, and
                // backward the last one before it.
                if (isForward) {
                    for (Note note : notes) {
                        if (note.getStartPos() > textNavigator.getByteOffset(encoding)) {
                            noteSkip = note;
                            break;
                        }
                    }
                } else {
                    for (i = notes.size() - 1; i >= 0; --i) {
                        Note note = notes.get(i);
                        if (note.getStartPos() < textNavigator.getByteOffset(encoding)) {
                            noteSkip = note;
                            break;
                        }
                    }
                }
                if (noteSkip != null) {
                    toFindPos = noteSkip.getStartPos();
                    contentRead.jumpToPosition(toFindPos, true);
                } else {
                    // The message is formatted with the unit's label, so one string serves both
                    // notes and marks.
                    String msg = contentRead.getString(isForward ?
                            R.string.there_are_no_next : R.string.there_are_no_last, unit
                            .getLabel());
                    VoiceOutput.getInstance().speak(msg);
                }
                break;
            case CHAPTER:
                //非内置书籍不支持章节跳转
                if (!(book instanceof BookInSelf)) {
                    // Speaks through Fusion.syncForceTTS and leaves the cursor unchanged.
                    Fusion.syncForceTTS(contentRead.getString(R.string.section_skipping_is));
                    break;
                }
                final BookInSelf bookInSelf = (BookInSelf) book;
                final List<Chapter> chapters = bookInSelf.getBookChapters();
                // Runs the same detection as skipChapter and shares chapterLoadAttempted with it,
                // so detection started from either method counts for both.
                if (chapters.isEmpty()) {
                    if (chapterLoadAttempted) {
                        VoiceOutput.getInstance().speakNow(contentRead.getString(R
                                .string.the_book_does_not_d));//此书尚未发现有章节
                        return;
                    } else {
                        chapterLoadAttempted = true;
                    }
                    AsyncTaskDialog.open(contentRead, null, contentRead.getString(R.string.intelligent_section),//智能分章
                            new DefaultAsyncTask() {

                                private final List<Chapter> headingChapters = new LinkedList<>();

                                private final List<Chapter> numberedChapters = new LinkedList<>();

                                @Override
                                public boolean onSuccess() {
                                    return false;
                                }

                                @Override
                                public Integer doInBackground(AsyncTaskDialog async) {
                                    text.detectChapters(headingChapters, numberedChapters);
                                    if (!headingChapters.isEmpty()) {
                                        BookDatabaseHelper.saveChapters(contentRead, bookInSelf.bookid, headingChapters);
                                        chapters.addAll(headingChapters);
                                        return 200;
                                    }
                                    if (!numberedChapters.isEmpty()) {
                                        BookDatabaseHelper.saveChapters(contentRead, bookInSelf.bookid, numberedChapters);
                                        chapters.addAll(numberedChapters);
                                        return 200;
                                    }
                                    return -1;
                                }

                                @Override
                                public boolean onFail(int result) {
                                    VoiceOutput.getInstance().speakNow(contentRead.getString(R.string.the_book_does_not_d));//此书尚未发现有章节
                                    return true;
                                }
                            });
                    // After detection starts, the cursor does not move; a later call uses the
                    // filled list.
                    break;
                }
                Chapter chapterSkip = null;
                if (isForward) {
                    // Same search as skipChapter: forward takes the first start past the offset,
                    // and backward finds the chapter holding the offset and takes the one before
                    // it.
                    for (i = 0; i < chapters.size(); ++i) {
                        Chapter chapter = chapters.get(i);
                        if (chapter.getStartPos() > textNavigator.getByteOffset(encoding)) {
                            toFindPos = chapter.getStartPos();
                            chapterSkip = chapter;
                            break;
                        }
                    }
                } else {
                    for (i = chapters.size() - 1; i >= 0; --i) {
                        Chapter chapter = chapters.get(i);
                        if (chapter.getStartPos() <= textNavigator.getByteOffset(encoding)) {
                            if (i > 0) {
                                toFindPos = chapter.getStartPos();
                                chapterSkip = chapters.get(i - 1);
                            }
                            break;
                        }
                    }
                }
                if (chapterSkip != null) {
                    toFindPos = chapterSkip.getStartPos();
                    contentRead.jumpToPosition(toFindPos, true);
                } else {
                    VoiceOutput.getInstance().speak(
                            isForward ? contentRead.getString(R
                                    .string.no_more_chapters) : contentRead
                                    .getString(R.string
                                            .there_s_no_last_cha));//没有后一章了 / 没有前一章了
                }
                break;
            case BOOKMARK:
                // Requires a BookInSelf, as for notes; an empty list is announced and nothing
                // moves.
                List<Bookmark> bookmarks = ((BookInSelf) book).getBookMarks();
                if (bookmarks.isEmpty()) {
                    VoiceOutput.getInstance().speak(contentRead.getString(R.string.no_bookmarks));
                    break;
                }
                Bookmark bookmarkSkip = null;
                // As with notes, the comparisons are strict, so a bookmark at the exact cursor
                // offset is not chosen.
                if (isForward) {
                    for (i = 0; i < bookmarks.size(); ++i) {
                        Bookmark bookmark = bookmarks.get(i);
                        if (bookmark.getStartPos() > textNavigator.getByteOffset(encoding)) {
                            toFindPos = bookmark.getStartPos();
                            bookmarkSkip = bookmark;
                            break;
                        }
                    }
                } else {
                    for (i = bookmarks.size() - 1; i >= 0; --i) {
                        Bookmark bookmark = bookmarks.get(i);
                        if (bookmark.getStartPos() < textNavigator.getByteOffset(encoding)) {
                            toFindPos = bookmark.getStartPos();
                            bookmarkSkip = bookmark;
                            break;
                        }
                    }
                }
                if (bookmarkSkip != null) {
                    toFindPos = bookmarkSkip.getStartPos();
                    contentRead.jumpToPosition(toFindPos, true);
                } else {
                    VoiceOutput.getInstance().speak(
                            isForward ? contentRead.getString(R
                                    .string.there_is_no_next_bo) : contentRead
                                    .getString(R.string
                                            .no_previous_bookmar));//没有下一个书签了 / 没有前一个书签了
                }
                break;
            case PERCENTAGE:
                // Steps by a twentieth of the text length, which is 5 percent. A length of 10000
                // gives a step of 500, so going forward from offset 3000 the target is 3500,
                // spoken as 35 percent. A length under 20 gives a step of 0.
                int contentLength = (int) text.getLength();
                int step = contentLength / 20;
                toFindPos = textNavigator.getByteOffset(encoding);
                toFindPos += isForward ? step : -step;
                // Targets at or beyond either end are refused: the message is spoken and the
                // method returns before refreshPages.
                if (toFindPos < contentLength && toFindPos > 0) {
                    // The ratio is rounded half-up to two decimals before scaling, so 0.354
                    // becomes 0.35 and then 35.
                    int percent = (int) (100 * new BigDecimal((float) toFindPos /contentLength)
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    // Copied into a final local for the lambda; the jump happens only after the
                    // percentage has been spoken.
                    final int position = toFindPos;
                    VoiceOutput.getInstance().speakThen(contentRead.getString(R.string.percent, percent), () -> {
                        contentRead.jumpToPosition(position, true);
                    });
                } else {
                    Fusion.syncTTS(contentRead.getString(R.string.there_039_s_le));
                    return;
                }
                break;
            default:
                break;
        }
        // Runs for every case that breaks out of the switch.
        contentRead.refreshPages();
    }

    public String getUnitName() {
        return unit.getLabel();
    }

    /**
     * Steps through the units by switchCount, wrapping past either end and skipping units
     * unavailable for this book, then saves and announces the result. When BookSpeaker.isEvaluated
     * returns true, a message is spoken and nothing changes.
     */
    public void switchUnit(int switchCount) {
        if (BookSpeaker.isEvaluated(contentRead)) {
            VoiceOutput.getInstance().speak(contentRead.getString(R.string.this_function_is_no));
            return;
        }
        TraversalUnit[] units = TraversalUnit.values();
        int index = BookApplication.getInstance().getInt(settingKey, 0);
        do {
            // Wrapping jumps to the opposite end rather than carrying the overshoot. For a network
            // book at CHAPTER (ordinal 3) with switchCount 1, ordinals 4 to 7 are unavailable and
            // 8 wraps to 0, so SENTENCE is chosen.
            index = index + switchCount;
            if (index >= units.length) {
                index = 0;
            } else if (index < 0) {
                index = units.length - 1;
            }
            unit = TraversalUnit.values()[index];
        } while (!unit.isAvailable(localUnits));
        BookApplication.getInstance().setInt(settingKey, index);
        VoiceOutput.getInstance().speakNow(units[index].getLabel());
    }

    /**
     * The quote getters expose readText's state to callers between calls.
     */
    public boolean getInQuote() {
        return inQuote;
    }

    public boolean getQuoteEnded() {
        return quoteEnded;
    }

    public boolean getSentenceStart() {
        return sentenceStart;
    }
}
