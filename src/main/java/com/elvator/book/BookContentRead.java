/*
 * Opens a book file, lays it out from a memory-mapped buffer into screen-sized pages drawn on two
 * bitmaps, and reads it aloud through BookSpeaker, which takes each piece of text from
 * getNextText. PDF, DOC, DOCX and EPUB files are first converted to a .txt beside them, and that
 * file is then opened like any text file. Loading runs onCreate, loadFromIntent, openPath,
 * openFile and openBook in that order. openBook must run before any drawing or navigation, because
 * it creates bookText and readNavigator. Gestures, hardware keys and media buttons turn pages,
 * move the cursor, enter a selection mode (settingStartPoint with a non-null pageNavigator), add
 * bookmarks and read notes. The flags isPaused, reachedEnd, forceNextPage and speakingOverride are
 * shared by the speaker callbacks, the handler messages and delayed runnables, and phone-call
 * events pause and resume speech and music.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.StructuredText;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.interfaces.BookReader;
import com.elvator.book.kc.R;
import com.elvator.book.text.TextExtractor;
import com.elvator.common.ActivityHelper;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.VoiceOutput;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.gesture.GestureWatcher;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 主界面图书阅读
 **/
@SuppressLint({ "NewApi", "WrongCall" })
public class BookContentRead extends TouchFormActivity implements ChapterHandler, BookSpeaker.PlaybackCallback {

    // Static so that getPageView can hand it out; each onCreate replaces it with a view sized to
    // the screen.
    private static PageView pageView;

    // Gives the saved page, offset, encoding and font size, and receives position and bookmark
    // updates. It is a BookInSelf found by path, or pendingBookSource when the intent has
    // has_novelread set.
    private BookReader bookReader;
    // Page layout over the mapped file. Every openBook rebuilds it, so references to it or to its
    // navigator go stale when another file is opened.
    private BookText bookText;
    private String bookPath;
    private File bookFile;
    // The .txt a conversion writes to; convertAndOpen sets it before openPdfPages appends each
    // page to it.
    private File textFile;

    // Charset name used for every byte-to-character conversion and byte offset; openFile resolves
    // it before openBook builds the layout.
    private String encoding;
    private ReadNavigator readNavigator;

    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private MediaSession mediaSession;

    //键范围
    int touchStepX, touchStepY;

    //记录拖动事件屏幕坐标
    float touchDownX, touchDownY;
    float endX, endY;

    //记录读到哪一个中间事件点
    int lastStepX, lastStepY;

    //挂起处理事件
    int pendingStepX, pendingStepY;

    // Kept so it can be closed when openBook maps another file, and again in onDestroy.
    private RandomAccessFile randomAccessFile = null;
    // Two screen-sized page images: A holds the page being left and B the page being turned to.
    // setBitmaps(bitmapA, bitmapA) shows a still page with no flip.
    Bitmap bitmapA = null;
    Bitmap bitmapB = null;

    // 当前屏幕宽高
    int screenWidth, screenHeight;

    // Created lazily in openBook over bitmapA; canvasB is made the same way over bitmapB.
    Canvas canvasA = null;

    Canvas canvasB = null;

    // -1 means not yet known. openFile resets it for each book, and loadTotalPageCount fills it
    // from the book list when the path is listed there.
    static int totalPageCount = -1;

    // One-based page number; turning backward never takes it below 1.
    private int pageNum = 1;

    // MuPDF document kept between convertAndOpen and the password prompt, then destroyed and set
    // to null once its text is extracted.
    private Document document;

    // Kept for openPdfPages, which may run later from the password dialog and must reopen the
    // converted text the same way.
    private boolean isLastRead;

    // pausePlayback sets this and resumePlayback clears it.
    private static boolean isPaused = false;

    // Gate for speakOnce. The first speech of a gesture clears it, and a touch release or key-up
    // sets it again.
    private static boolean canTriggerGesture = true;

    // Static hand-off from open(Context, String, BookReader) to openPath, which reads it only when
    // the intent carries has_novelread.
    private static BookReader pendingBookSource;
    // True while the user picks a point in selection mode; swipes up and down, the book menu and
    // media buttons are ignored meanwhile.
    private boolean settingStartPoint;
    private PageNavigator pageNavigator;
    // Text that getNextText hands out instead of book text while speakingOverride or isPaused is
    // set.
    private String pendingText;

    private TelephonyManager telephonyManager;
    private final SleepTimer sleepTimer = new SleepTimer(this);

    private SoundPool soundPool;

    private int bookNoteSoundId = -1;
    private int lineSwitchSoundId = -1;
    private int pageSwitchSoundId = -1;
    // Starts the speaker from offset 0 with this activity as the callback; setPendingText posts
    // it.
    private final Runnable startRunnable = () ->
            BookSpeaker.getInstance().start(BookContentRead.this, BookContentRead.this, 0L);

    // pauseForCall sets these only for what was actually playing, so resumeAfterCall restarts just
    // that.
    private boolean resumeSpeakingAfterCall = false;
    private boolean resumeMusicAfterCall = false;
    // inCall comes from the app's call-state broadcast and callActive from the telephony listener;
    // resumeAfterCall waits until both are false.
    private boolean inCall = false;
    private boolean callActive = false;

    // Both callbacks forward to handleCallState. openPath also calls the first one directly to
    // apply a call already in progress.
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            handleCallState(state);
        }

        public void onCallStateChangedExt(int state, String incomingNumber, int subid) {
            handleCallState(state);
        }
    };

    // Registered twice, once for the app's call-state action and once for media eject; an eject
    // closes the reader.
    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                finish();
            } else if (action.equals("com.elvator.mmqq.callstatechanged")) {
                // A missing extra reads as false, so it counts as the call having ended.
                inCall = intent.getBooleanExtra("incall", false);
                if (inCall) {
                    pauseForCall();
                } else {
                    resumeAfterCall();
                }
            }
        }
    };

    // Restarts reading unless the end has been reached. forceNextPage makes the next pull pass
    // true to readText, and clearing speakingOverride lets book text replace any spoken selection.
    private Runnable resumeReadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!reachedEnd) {
                isPaused = false;
                forceNextPage = true;
                speakingOverride = false;
                BookSpeaker.getInstance().start(BookContentRead.this, BookContentRead.this, 0L);
                sleepTimer.start();
                BookVoiceConfig.setMusicPlayingIfReady(true);
            }
        }
    };

    // Speaks where the page sits in its chapter: a one-page chapter, the first page, a middle page
    // with its number, or the last page.
    private Runnable pageStatusRunnable = new Runnable() {
        @Override
        public void run() {
            VoiceOutput output;
            String content;
            if (bookText.isChapterStart() && bookText
                    .isChapterEnd()) {
                output = VoiceOutput.getInstance();
                content = getString(R.string.current_title_has_o);
            } else if (bookText.isChapterStart()) {
                output = VoiceOutput.getInstance();
                content = getString(R.string.this_is_the_first_p);
            } else if (!bookText.isChapterEnd()) {
                output = VoiceOutput.getInstance();
                content = "[n2]" + getString(R.string.page_num_w, pageNum);
            } else {
                output = VoiceOutput.getInstance();
                content = getString(R.string.it_s_the_last_page);
            }
            output.speak(content);
        }
    };

    // Messages: 1 redraws both pages with the selection and reports the position through stop(). 2
    // repaints and reports the position. 11 shows the page after a jump made on a background
    // thread. 12 handles the end of the text. 13 is the delayed single press of the center key.
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // B is drawn while the flip point is set with true, and A is drawn after the
                    // point is set with false; the selection is then painted on both.
                    pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20);
                    pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, true);
                    bookText.drawPage(canvasB, pageNum, totalPageCount);
                    pageView.setBitmaps(bitmapA, bitmapB);
                    pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, false);
                    bookText.drawPageWithSelection(canvasA, getTextNavigator(), pageNum, totalPageCount);
                    bookText.drawPageWithSelection(canvasB, getTextNavigator(), pageNum, totalPageCount);
                    pageView.setBitmaps(bitmapA, bitmapB);
                    pageView.postInvalidate();
                    stop();
                    break;
                case 2:
                    pageView.postInvalidate();
                    bookReader.onPageChange(BookContentRead.this, pageNum,
                            Math.max(bookText.getPageStart(), readNavigator.getPosition()), bookText.getPageEnd());
                    break;
                case 11:
                    bookText.drawPage(canvasA, pageNum, totalPageCount);
                    pageView.setBitmaps(bitmapA, bitmapA);
                    pageView.postInvalidate();
                    clearReachedEnd();
                    break;
                case 12:
                    // getNextText sends this when readText returns null. The next chapter opens
                    // only if auto next chapter is on and the reader has one.
                    bookReader.onComplete(mContext, bookText.getPageEnd());

                    if (BookApplication.getInstance().isAutoNextChapter() && bookReader.hasNext(BookContentRead.this)) {
                        bookReader.next(BookContentRead.this, BookContentRead.this);
                    } else {
                        VoiceOutput.getInstance().speak(getString(R.string.read_to_the_end_of));
                        BookVoiceConfig.setMusicPlayingIfReady(false);

                    }
                    break;
                case 13:
                    togglePlayback();
            }
        }

        ;
    };

    @Override
    public void onFileSelected(String path) {
        // Only the activity registered in BookVoiceConfig reopens on a chapter callback. Passing
        // true makes openFile take the page from bookReader.getPage.
        if (BookVoiceConfig.getBookContentRead() == BookContentRead.this) {
            openFile(path, true);
        }
    }

    @Override
    public void onTextChanged(String title, String content) {
    }

    // The next getNextText pull passes this to readText and then clears it.
    private boolean forceNextPage = false;
    // Set when readText returns null. From then on getNextText returns null, and togglePlayback
    // acts as message 12 does.
    private boolean reachedEnd = false;
    // While true, getNextText returns pendingText on every pull without clearing it, until
    // resumeReadingRunnable clears the flag.
    private boolean speakingOverride = false;

    // Drag axis lock: -1 none, 1 horizontal, 2 vertical. The first axis to move a whole step keeps
    // the gesture until release.
    int gestureAxis = -1;
    // Counts key-down events of the center or enter key, repeats included; the tenth becomes a
    // long press.
    private int enterPressCount = 0;
    private boolean longPressed = false;
    private boolean longPressActive = false;

    // The order of checks matters: a spoken selection first, then the paused text, then the end
    // state, and only then the next piece of book text. Each book pull also chimes for a note and
    // redraws the pages, reporting the position. It checks the sleep timer only when text came
    // back.
    @Override
    public String getNextText() {
        if (speakingOverride) {
            return pendingText;
        } else if (isPaused) {
            try {
                return pendingText;
            } finally {
                // The finally runs after the return value is taken, so pendingText from
                // setPendingText is spoken once while paused, and later pulls return null.
                pendingText = null;
            }
        } else if (reachedEnd) {
            BookSpeaker.playing = false;
            return null;
        } else {
            String result = readNavigator.readText(forceNextPage, encoding);
            forceNextPage = false;
            playNoteSound(readNavigator.getPosition(), result);
            // Redraws the selection and posts message 2, which reports the place even when result
            // is null.
            refreshPages();
            if (result == null) {
                handler.sendEmptyMessage(12);
                reachedEnd = true;
            } else {
                sleepTimer.checkTimeout();
            }
            return result;
        }
    }

    // Removing startRunnable first means several calls within 200 ms lead to a single start, with
    // the last text given.
    public void setPendingText(String text) {
        pendingText = text;
        handler.removeCallbacks(resumeReadingRunnable);
        handler.removeCallbacks(startRunnable);
        handler.postDelayed(startRunnable, 200);
    }

    @Override
    public boolean useSubVoice() {
        return readNavigator.getQuoteEnded();
    }

    // Returns the navigator's sentence-start flag.
    @Override
    public boolean switchSubVoice() {
        return readNavigator.getSentenceStart();
    }

    // Searches a copy of the navigator so the on-screen selection stays put. When searchUnit
    // returns false, the first sentence of bookText's next navigator is appended, and null is
    // returned if there is no next one. The quote flags are reworked only when either sub voice is
    // enabled.
    @Override
    public TextSegment getCurrentText() {
        TextNavigator textNavigator = TextNavigator.copy(getTextNavigator());
        boolean inQuote = readNavigator.getInQuote();
        boolean startWithQuote = readNavigator.getSentenceStart();
        boolean endWithQuote = readNavigator.getQuoteEnded();
        boolean crossSegment = textNavigator.searchUnit(ReadNavigator.MoveType.Sentence, true);
        String result = textNavigator.getSelectedText();
        if (!crossSegment) {
            textNavigator = bookText.getNextNavigator();
            if (textNavigator == null) {
                return null;
            }
            textNavigator.searchUnit(ReadNavigator.MoveType.Sentence, true);
            result += textNavigator.getSelectedText();
        }

        if (BookVoiceConfig.sub0Enabled || BookVoiceConfig.sub1Enabled) {
            // Inside a quote the sentence is taken as closing it, not opening one.
            if (inQuote) {
                startWithQuote = false;
                endWithQuote = true;
            }
            // Whitespace is dropped so it cannot sit before a quote mark; for example "  ”好。"
            // becomes "”好。".
            String stripped = result.replaceAll("\\s+", "");
            if (startWithQuote) {
                // Example: "”“走吧" opens with a closing mark and then an opening mark, so both
                // flags are set. "”他说。" only ends a quote. Any other text clears endWithQuote.
                if (Pattern.matches("^”“.+$", stripped)) {
                    startWithQuote = endWithQuote = true;
                } else if (Pattern.matches("^[ \t]*”.*$", stripped)) {
                    endWithQuote = true;
                    startWithQuote = false;
                } else {
                    Pattern.matches("^.+”$", stripped);
                    endWithQuote = false;
                }
            } else if (Pattern.matches("^“.+$", stripped)) {
                // 左右引号数目不等时，句子跨越引号
                Matcher matcher = Pattern.compile("[“”]").matcher(result);
                // Counts marks in the unstripped text. "“好”他说“走" has two opening marks and one
                // closing mark, so the sentence runs across a quote and both flags are set.
                int start = 0, end = 0;
                while (matcher.find()) {
                    if (TextUtils.equals("”", matcher.group())) {
                        end++;
                    } else {
                        start++;
                    }
                }
                if (start != end) {
                    startWithQuote = endWithQuote = true;
                }
            }
        }

        return new TextSegment(result, startWithQuote, endWithQuote);
    }

    // forceNextPage makes the first pull after resuming pass true to readText.
    @Override
    public void pausePlayback() {
        isPaused = true;
        forceNextPage = true;
    }

    @Override
    public void resumePlayback() {
        isPaused = false;
    }

    @Override
    public void seekTo(long position) {
    }

    // The speaker's handler is set before anything else. First-time setup runs only while
    // BookSpeaker.bound is false, and then sets it. Bitmaps must exist before the page view is
    // built; if they cannot be made, the method returns right after speaking the warning.
    // Gestures, call listeners, the intent's file, sounds and media buttons follow, in that order.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityHelper.setup(this);

        VoiceOutput.getInstance().stop();

        BookSpeaker.getInstance().setHandler(handler);

        if (!BookSpeaker.bound) {
            ActivityHelper.initContext(this);
            ActivityHelper.initActivity(this);
            VoiceOutput.getInstance().init(this);
            BookSpeaker.bound = true;
        }

        mEnterString = getString(R.string.bibliography_readin);
        mContextHelpString = getString(R.string.reader_w);
        mContext = BookContentRead.this;

        initScreenSize();

        if (!ensureBitmaps()) {
            return;
        }

        // One drag step is a tenth of VoiceOutput's screen width, used on both axes; a 1080-pixel
        // width gives 108 pixels.
        touchStepX = VoiceOutput.getInstance().getScreenWidth() / 10;
        touchStepY = touchStepX;

        pageView = new PageView(mContext);
        pageView.setWidth(screenWidth);
        pageView.setHeight(screenHeight);

        GestureWatcher watcher = new GestureWatcher(this, pageView);
        watcher.setLongPressEnabled(false);
        watcher.setMultiTouchEnabled(true);

        watcher.addListener(GestureHandler.DOUBLE_TAP, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                togglePlayback();
            }
        });

        watcher.addListener(GestureHandler.LONG_PRESS, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                toggleStartPoint();
            }
        });

        watcher.addListener(GestureHandler.SWIPE_LEFT, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                onBackPressed();
            }
        });

        watcher.addListener(GestureHandler.SWIPE_RIGHT, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                openBookMenu();
            }
        });

        watcher.addListener(GestureHandler.DRAG, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                // Release zeroes the origin, so the first drag event of a gesture becomes its
                // start point.
                if (touchDownX == 0 && touchDownY == 0) {
                    touchDownX = event.getX(0);
                    touchDownY = event.getY(0);
                }
                // 获取当前坐标
                endX = event.getX(0);
                endY = event.getY(0);

                // Example with a 108-pixel step: a drag from x 100 to x 330 gives deltaX 230 and
                // stepX 2. The larger delta picks the axis.
                int deltaX = (int) (endX - touchDownX);
                int deltaY = (int) (endY - touchDownY);
                int stepX = deltaX / touchStepX;
                int stepY = deltaY / touchStepY;

                if (Math.abs(deltaX) >= Math.abs(deltaY)) {

                    // lastStepX is always 0 here. A drag still under one step, or still at the
                    // step count already acted on, does nothing. Going from 2 steps to 3 acts
                    // again, in the direction of the sign.
                    if (stepX == lastStepX || stepX - lastStepX == pendingStepX) {
                        return;
                    }
                    // Moving the vertical origin to the current point keeps vertical drift from
                    // building up while dragging sideways.
                    touchDownY = endY;

                    lastStepX = 0;
                    pendingStepX = stepX - lastStepX;

                    // A drag that started vertical ignores sideways steps until release.
                    if (gestureAxis == 2) {
                        return;
                    }
                    gestureAxis = 1;

                    boolean forward = pendingStepX > 0;
                    // turnPage acts only in selection mode. Otherwise the cursor moves by one
                    // character, and only when speech is paused, finished or not running.
                    if (!turnPage(false, forward) && (isPaused || reachedEnd || !BookSpeaker.getInstance().isActive())) {
                        readNavigator.moveCursor(ReadNavigator.MoveType.Char, forward);
                    }
                } else {
                    if (stepY == lastStepY || stepY - lastStepY == pendingStepY) {
                        return;
                    }
                    //得到初始点事件
                    touchDownY = endY;
                    lastStepY = 0;
                    pendingStepY = stepY - lastStepY;

                    if (gestureAxis == 1) {
                        return;
                    }
                    gestureAxis = 2;

                    boolean forward = pendingStepY > 0;

                    // Outside selection mode, a shelf book skips by the navigator's unit with the
                    // vertical flag set, and any other reader moves the cursor one page.
                    if (!turnPage(true, forward)) {
                        if (isBookInSelf()) {
                            readNavigator.skipByUnit(true, forward, getBookInSelf(), bookText, encoding, isPaused);
                        } else {
                            readNavigator.moveCursor(ReadNavigator.MoveType.Page, forward);
                        }
                    }
                }
            }
        });

        /**
         手势放开
         **/
        watcher.addListener(GestureHandler.RELEASE, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                // Clearing all drag state and the axis lock lets the next gesture start fresh and
                // speak again through speakOnce.
                lastStepX = lastStepY = 0;
                pendingStepX = pendingStepY = 0;
                touchDownX = touchDownY = 0;

                gestureAxis = -1;
                canTriggerGesture = true;
            }
        });

        watcher.addListener(GestureHandler.SWIPE_DOWN, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                // Ignored in selection mode; otherwise skips forward on a swipe down and back on a
                // swipe up, by the current unit.
                if (settingStartPoint) {
                    return;
                }
                readNavigator.skipByUnit(false, true, bookReader, bookText, encoding, isPaused);
            }
        });

        watcher.addListener(GestureHandler.SWIPE_UP, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                if (settingStartPoint) {
                    return;
                }
                readNavigator.skipByUnit(false, false, bookReader, bookText, encoding, isPaused);
            }
        });

        watcher.addListener(GestureHandler.TRIPLE_TAP, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                // In selection mode the chosen text is spoken; otherwise any notes for the
                // selection are read.
                if (pageNavigator != null) {
                    Fusion.syncTTS(getString(R.string.you_have_selected) + pageNavigator.getSelectedText());
                } else {
                    announceNotes();
                }
            }
        });

        watcher.addListener(GestureHandler.TWO_FINGER_SWIPE_RIGHT, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                // The two two-finger swipes step the navigator's unit by one, each in its own
                // direction; the star and pound keys do the same.
                readNavigator.switchUnit(1);
            }
        });

        watcher.addListener(GestureHandler.TWO_FINGER_SWIPE_LEFT, new GestureWatcher.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target) {
                readNavigator.switchUnit(-1);
            }
        });

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Call states reach handleCallState through phoneStateListener; onDestroy stops listening.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvator.mmqq.callstatechanged");
        registerReceiver(callStateReceiver, filter);

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(android.content.Intent.ACTION_MEDIA_EJECT);
        // Eject broadcasts carry a file data URI, so this filter needs the scheme to match them.
        mediaFilter.addDataScheme("file");
        registerReceiver(callStateReceiver, mediaFilter);

        // Any failure while loading the file speaks an error and closes the reader before sounds
        // and media buttons are set up.
        try {
            loadFromIntent(getIntent());
        } catch (Exception exception) {
            exception.printStackTrace();
            VoiceOutput.getInstance().speak(getString(R.string.sorry_for_error_in));
            finish();
            return;
        }

        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        bookNoteSoundId = soundPool.load(this, R.raw.booknote, 1);
        lineSwitchSoundId = soundPool.load(this, R.raw.line_switch, 1);
        pageSwitchSoundId = soundPool.load(this, R.raw.page_switch, 1);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);

        // On API 21 and up, a MediaSession takes the buttons and passes each intent to
        // MediaButtonReceiver. Older versions register the receiver component with AudioManager.
        // onDestroy undoes both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaButtonReceiver mediaReceiver = new MediaButtonReceiver();
            mediaSession = new MediaSession(this, "IjkPlayerActivity");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    mediaReceiver.onReceive(BookContentRead.this, mediaButtonIntent);
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
        } else {
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with that extra or a data URI triggers a reload; any other new intent
        // leaves the open book as it is.
        if (intent.hasExtra("NOVEL_PATH_KEY") || (intent.getData() != null)) {
            loadFromIntent(intent);
        }
    }

    // The path comes from the BookPathName extra, or else from the data URI. A media-authority URI
    // is looked up through its _data column. An /external path is tried first without its first
    // part, then under external storage. Leading path parts are then dropped until a file exists,
    // and a file that still cannot be read is copied through the content resolver.
    private void loadFromIntent(Intent intent) {
        String filePath;
        if (intent.hasExtra("BookPathName")) {
            filePath = intent.getStringExtra("BookPathName");
        } else {
            Uri uri = intent.getData();
            if (uri == null) {
                finish();
                return;
            }

            filePath = uri.getPath();
            if (TextUtils.equals(uri.getAuthority(), "media")) {
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{"_data"},
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        String data = cursor.getString(0);
                        File file = new File(data);
                        if (file.exists()) {
                            filePath = file.getAbsolutePath();
                        }
                    }
                    cursor.close();
                }
            } else if (filePath.startsWith("/external")) {
                int index = filePath.indexOf("/", 1);
                File file = new File(filePath.substring(index));
                if (file.exists()) {
                    filePath = file.getAbsolutePath();
                } else {
                    // "/external" is nine characters, so "/external/Books/a.txt" becomes
                    // "/Books/a.txt" under the external storage directory.
                    File file2 = new File(Environment.getExternalStorageDirectory(), filePath.substring(9));
                    if (file2.exists()) {
                        filePath = file2.getAbsolutePath();
                    }
                }
            }

            File file = new File(filePath);
            // Example: "/root/storage/emulated/0/a.txt" is tried first, then
            // "/storage/emulated/0/a.txt". The loop stops once no slash is left after the first
            // character.
            while (!file.exists()) {
                int index = filePath.indexOf("/", 1);
                if (index == -1) {
                    break;
                }
                filePath = filePath.substring(index);
                file = new File(filePath);
            }

            if (!file.exists() || !file.canRead()) {
                copyFromUri(file, uri);
                return;
            }
        }

        openPath(filePath);
    }

    private void copyFromUri(File file, Uri uri) {
        // The copy runs in the dialog's background step, which always returns 200. A null file in
        // onSuccess means the copy failed, and the reader then speaks the failure and closes.
        AsyncTaskDialog.open(this, null, getString(R.string.read_file), new IAsyncTask() {
            private File src;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                src = copyUriToFile(BookContentRead.this, uri, file.getName());
                return 200;
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public boolean onFail(int code) {
                return false;
            }

            @Override
            public boolean onSuccess() {
                if (src != null) {
                    openPath(src.getAbsolutePath());
                } else {
                    Fusion.syncForceTTS(getString(R.string.failed_to_read_file));
                    finish();
                }
                return true;
            }
        });
    }

    // Copies into a folder under external storage, named by a string resource, keeping the given
    // file name. It returns null on any exception, and both streams are closed either way.
    private File copyUriToFile(Context context, Uri uri, String fileName) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.point_out_reading_d));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File to = new File(dir, fileName);
            is = context.getContentResolver().openInputStream(uri);
            // A copy already there with the stream's size is kept; otherwise the file is written anew.
            if (!to.exists() || is.available() != to.length()) {
                fos = new FileOutputStream(to);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            }
            return to;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        // Binds the remote service each time the reader comes to the front.
        BookSpeaker.bindRemoteService(this);
        super.onResume();
    }

    // A null path only re-announces the page, and does nothing while speech is running. Otherwise
    // speech and music stop and the reader is chosen; a shelf book gets its own saved voice. Any
    // call already in progress is applied before the file opens with no last-read position.
    private void openPath(String pathName) {
        boolean hasNovelRead = getIntent().getBooleanExtra("has_novelread", false);
        if (pathName == null) {
            if (BookSpeaker.getInstance().isActive() && !isPaused && !reachedEnd) {
                return;
            }
            announceEntry();
        } else {
            stopSpeaking();

            bookReader = hasNovelRead ? pendingBookSource : BookInSelf.checkBookInSelf(this, pathName);
            if (isBookInSelf()) {
                String voice = BookDatabaseHelper.getVoice(this, getBookInSelf().bookid);
                BookVoiceConfig.setCurrentPreference(new BookInVoicePreference(this, voice, changed -> {
                }));
            } else {
                BookVoiceConfig.setCurrentPreference(BookVoiceConfig.defaultPreference);
            }

            // Sets callActive through the listener, so a call in progress holds off
            // resumeAfterCall until the line goes idle.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                phoneStateListener.onCallStateChanged(telephonyManager.getCallState(), null);
            }
            openFile(pathName, false);
        }
    }

    private static boolean checkFileExists(Context context, String path) {
        File file = new File(path);
        // Speaks the warning; the caller still gets the existence result.
        if (!file.exists()) {
            VoiceOutput.getInstance().speak(context.getString(R.string.file_does_not_exist));
        }
        return file.exists();
    }

    // Converted formats detour through convertAndOpen and come back here with the .txt path. The
    // file must exist and be non-empty. The cursor is then placed at the saved offset inside the
    // page. Reading starts at once for a last read; otherwise the page is announced.
    private void openFile(String fileName, boolean isLastRead) {
        if (isLastRead) {
            pageNum = bookReader.getPage();
        } else {
            pageNum = 1;
        }

        if (fileName.endsWith(".pdf") || fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".epub")) {
            convertAndOpen(fileName, isLastRead);
            return;
        }
        bookPath = fileName;
        bookFile = new File(bookPath);

        if (!bookFile.exists()) {
            VoiceOutput.getInstance().speakWithContext(this, getString(R.string.file_does_not_exist_1));
            finish();
            return;
        }

        if (bookFile.length() == 0) {
            VoiceOutput.getInstance().speakWithContext(this, getString(R.string.file_has_no_content));
            finish();
            return;
        }

        BookVoiceConfig.setBookContentRead(this);
        // Only a BookInSelf records its path as the current book (the opened file, not its converted
        // .txt, as its shelf row holds the place); other readers store "".
        BookApplication.getInstance().setCurrentBookPath(isBookInSelf() ? getBookInSelf().getBookpath() : "");

        // Starts a music service only when the speaker has none yet.
        if (BookSpeaker.getInstance().getMusicService() == null) {
            Intent intent = new Intent();
            intent.setClass(BookContentRead.this, MusicPlayService.class);
            startService(intent);
        }

        // When the reader has no encoding, it is detected from the file and saved back, so the
        // next open skips detection.
        encoding = bookReader.getEncode();
        if (encoding == null) {
            encoding = EncodingDetector.detect(bookFile);
            bookReader.updateEncode(encoding);
        }
        // Java's "utf-16" puts a BOM before every getBytes, which would shift the byte counts.
        if ("utf-16".equalsIgnoreCase(encoding)) {
            // A second detection picks the byte order; any result other than UTF-16LE is read as
            // big-endian.
            encoding = "UTF-16LE".equals(EncodingDetector.detect(bookFile)) ? "UTF-16LE" : "UTF-16BE";
        }

        // Clears state left from the previous book before the new layout is built.
        reachedEnd = false;
        forceNextPage = false;
        isPaused = false;
        setContentView(pageView);
        clearReachedEnd();
        openBook();
        // Reset after openBook so that loadTotalPageCount looks the count up for this path.
        totalPageCount = -1;

        loadTotalPageCount();

        pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20);
        pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, true);
        bookText.drawPage(canvasB, pageNum, totalPageCount);
        pageView.setBitmaps(bitmapA, bitmapB);
        pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, false);
        bookText.drawPage(canvasA, pageNum, totalPageCount);

        pageView.setBitmaps(bitmapA, bitmapA);
        pageView.postInvalidate();
        // The saved offset is a byte offset in the file. With a saved 5000 and a page starting at
        // 4800, the cursor moves 200 bytes into the page.
        int offset = bookReader.getStartPos();
        if (offset > bookText.getPageStart()) {
            TextNavigator textNavigator = getTextNavigator();
            textNavigator.seekToByte(offset - bookText.getPageStart(), encoding);
        }

        if (isLastRead) {
            BookSpeaker.getInstance().start(this, this, 0L);
        } else {
            announceEntry();
        }
    }

    private void announceEntry() {
        StringBuilder sb = new StringBuilder();

        Intent callIntent = getIntent();
        if (callIntent.getBooleanExtra("IsLastRead", false) && isBookInSelf()) {
            sb.append("");
        }

        // The entry message is formatted with the current page and the page count.
        sb.append(getString(R.string.reading_interface_enter_w, sb.toString(), pageNum, totalPageCount));

        VoiceOutput.getInstance().speakWithContext(this, sb.toString());
    }

    // A count from an earlier call is kept. Otherwise it comes from the app's book list entry
    // whose path matches, ignoring case. Only when none matches is bookText asked to count the
    // pages of this path.
    private void loadTotalPageCount() {
        if (totalPageCount != -1) {
            return;
        }

        List<BookListItemWrap> allUseList = BookApplication.getInstance().getBookList();
        if (allUseList != null) {
            for (int i = 0; i < allUseList.size(); i++) {
                BookListItemWrap bookEntity = allUseList.get(i);

                if (bookEntity.pathName.equalsIgnoreCase(bookPath)) {
                    totalPageCount = bookEntity.countTotalPage;
                    return;
                }
            }
        }
        bookText.countPages(this, bookPath);
    }

    // Draws the page being left on A, advances the layout and reports the new position before
    // checking for the end, so the report happens even when there is no next page. pageNum stays
    // put at a chapter end. At the book's end it returns false without preparing B; otherwise B
    // gets the new page, and the flip starts at the right middle of the screen.
    boolean turnPageForward() {
        pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20);
        bookText.drawPage(canvasA, pageNum, totalPageCount);

        if (!bookText.isChapterEnd()) {
            pageNum++;
        }

        bookText.updateLayout();
        bookReader.onPageChange(this, pageNum, bookText.getPageStart(), bookText.getPageEnd());

        if (bookText.isBookEnd()) {
            return false;
        }

        pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, true);
        bookText.drawPage(canvasB, pageNum, totalPageCount);
        pageView.setBitmaps(bitmapA, bitmapB);
        pageView.setPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, false);

        return true;
    }

    // Mirror of turnPageForward, starting from the left edge. pageNum drops by one unless at a
    // chapter start or already 1, and false comes back at the book's start.
    boolean turnPageBackward() {
        pageView.setPoint(30, screenHeight / 2 - 10);
        bookText.drawPage(canvasA, pageNum, totalPageCount);

        if (!bookText.isChapterStart()) {
            if (pageNum > 1) {
                pageNum--;
            }
        }

        bookText.layoutPrevious();
        bookReader.onPageChange(this, pageNum, bookText.getPageStart(), bookText.getPageEnd());

        if (bookText.isBookStart()) {
            return false;
        }

        pageView.setPoint(30, screenHeight / 2 - 10, true);
        bookText.drawPage(canvasB, pageNum, totalPageCount);
        pageView.setBitmaps(bitmapA, bitmapB);
        pageView.setPoint(30, screenHeight / 2 - 10, false);
        return true;
    }

    // A one-page chapter only gets its status spoken. Otherwise the status follows after one
    // second, and reading resumes after two seconds only when the page actually turned.
    public void flipPage(boolean forward) {
        if (bookText.isChapterStart() && bookText.isChapterEnd()) {
            handler.postDelayed(pageStatusRunnable, 1000);
            return;
        }
        boolean turned = forward ? turnPageForward() : turnPageBackward();
        handler.postDelayed(pageStatusRunnable, 1000);
        if (turned) {
            handler.postDelayed(resumeReadingRunnable, 2000);
        }
    }

    // Page numbers below 1 are ignored. The search runs on a new thread, and -1 means it failed.
    // On success, message 11 draws the new page and also clears the end flag.
    public void jumpToPage(int jumpNum) {
        if (jumpNum > 0) {
            VoiceOutput.getInstance().announce(getString(R.string.jumping));
            new Thread() {
                @Override
                public void run() {
                    int foundPage = bookText.locatePageBackground(BookContentRead.this, jumpNum, bookPath);
                    if (foundPage == -1) {
                        VoiceOutput.getInstance().speak(getString(R.string.jump_failed));
                    } else {
                        pageNum = foundPage;
                        if (totalPageCount == pageNum) {
                            VoiceOutput.getInstance().announce(getString(R.string.jumped_to_last_pa, totalPageCount));
                        } else {
                            VoiceOutput.getInstance().announce(getString(R.string.jump_complete_tap));
                        }

                        bookText.updateLayout();
                        bookReader.onPageChange(BookContentRead.this, pageNum, bookText.getPageStart(), bookText.getPageEnd());
                        handler.sendEmptyMessage(11);
                    }
                }
            }.start();
        }
    }

    // The cast holds only for a BookInSelf; every caller here checks isBookInSelf first.
    private BookInSelf getBookInSelf() {
        return (BookInSelf) bookReader;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Holding the key sends repeated key-downs. The first nine, and any after the long press
        // has fired, pass to the superclass; the tenth toggles the start point once.
        if (keyCode == this.getCenterKeyCode() || keyCode == this.getEnterKeyCode()) {
            enterPressCount++;
            if (enterPressCount < 10 || longPressed) {
                return super.onKeyDown(keyCode, event);
            }

            longPressed = true;
            longPressActive = true;
            toggleStartPoint();
            return true;
        }

        // Arrow key-downs turn pages only in selection mode, and are consumed either way; the
        // other actions for these keys run on key-up.
        if (keyCode == this.getUpKeyCode()) {
            turnPage(true, false);
            return true;
        }

        if (keyCode == this.getDownKeyCode()) {
            turnPage(true, true);
            return true;
        }

        if (keyCode == this.getLeftKeyCode()) {
            turnPage(false, false);
            return true;
        }

        if (keyCode == this.getRightKeyCode()) {
            turnPage(false, true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Each key press is one gesture for speakOnce, as a touch release is.
        canTriggerGesture = true;

        // A first release posts message 13, which toggles playback after 500 ms. A second release
        // within that time cancels it and reads notes instead. A release that ends a long press
        // does neither. The counters reset on every release.
        if (keyCode == this.getCenterKeyCode() || keyCode == this.getEnterKeyCode()) {
            if (handler.hasMessages(13)) {
                handler.removeMessages(13);
                announceNotes();
            } else if (longPressed) {
                if (longPressActive) {

                }
            } else {
                handler.sendEmptyMessageDelayed(13, 500);
            }
            enterPressCount = 0;
            longPressed = false;
            longPressActive = false;
            return true;
        }

        if (keyCode == this.getUpKeyCode()) {
            // Outside selection mode, the up and down keys skip back or forward by the current
            // unit.
            if (pageNavigator == null) {
                readNavigator.skipByUnit(false, false, bookReader, bookText, encoding, isPaused);
            }
            return true;
        }

        if (keyCode == this.getDownKeyCode()) {
            if (pageNavigator == null) {
                readNavigator.skipByUnit(false, true, bookReader, bookText, encoding, isPaused);
            }
            return true;
        }

        if (keyCode == this.getLeftKeyCode()) {
            // The left and right keys move the cursor one character, but only outside selection
            // mode and when speech is paused, finished or not running.
            if (pageNavigator == null && (isPaused || reachedEnd || !BookSpeaker.getInstance().isActive())) {
                readNavigator.moveCursor(ReadNavigator.MoveType.Char, false);
            }
            return true;
        }

        if (keyCode == this.getRightKeyCode()) {
            if (pageNavigator == null && (isPaused || reachedEnd || !BookSpeaker.getInstance().isActive())) {
                readNavigator.moveCursor(ReadNavigator.MoveType.Char, true);
            }
            return true;
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_0 to KEYCODE_9 are consecutive codes. 0 passes null, which opens the next
            // chapter for an online novel; in every other case the page number input opens.
            jumpByKey(keyCode == KeyEvent.KEYCODE_0 ? null : String.valueOf(event.getDisplayLabel()));
        } else if (keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_POUND) {
            readNavigator.switchUnit(keyCode == KeyEvent.KEYCODE_STAR ? -1 : 1);
        } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_MENU) {
            openBookMenu();
        }

        // Digit, star, pound, delete and menu keys also reach the superclass.
        return super.onKeyUp(keyCode, event);
    }

    void jumpByKey(String key) {
        // Reading pauses before the jump.
        stopReading(false);
        if (key == null && (bookReader instanceof NetNovelRead)) {
            if (bookReader.hasNext(this))//如果是网络书，直接下一章的一页
            {
                bookReader.next(this, this);
            } else {
                Fusion.syncTTS(getString(R.string.there_are_no_more_c));
            }
            return;
        }
        // The project's number input refuses what is not a page of the book (1 to the page count).
        BookVoiceConfig.showNumberInput(this, s -> jumpToPage(Integer.parseInt(s)), totalPageCount);
    }

    private void stopSpeaking() {
        // Pending status and resume callbacks are dropped first, so they cannot restart speech
        // after it stops. The music service is then stopped and detached from the speaker.
        handler.removeCallbacks(pageStatusRunnable);
        handler.removeCallbacks(resumeReadingRunnable);
        BookSpeaker.getInstance().stop();

        if (BookSpeaker.getInstance().getMusicService() != null) {
            BookSpeaker.getInstance().getMusicService().stopMusic();
            BookSpeaker.getInstance().getMusicService().stopSelf();
            BookSpeaker.getInstance().setMusicService(null);
        }
    }

    // Only selection mode turns pages here; a false result tells the caller to use its own
    // fallback.
    private boolean turnPage(boolean turnVerticalDirection, boolean isDown) {
        if (pageNavigator != null) {
            pageNavigator.turnPage(turnVerticalDirection, isDown);
            refreshPages();
            return true;
        }
        return false;
    }

    private void openBookMenu() {
        // No book menu while in selection mode.
        if (settingStartPoint) {
            return;
        }

        BookMenu bookMenu = new BookMenu(this, bookReader);
        bookMenu.showReadMenu(bookText, readNavigator);
    }

    private void toggleStartPoint() {
        // While speaking, this offers a bookmark instead. Otherwise the first call enters
        // selection mode with a one-character selection at the start point (start char 4 gives end
        // char 5). A second call opens the shortcut menu.
        handler.removeCallbacks(resumeReadingRunnable);

        if (!isPaused && BookSpeaker.getInstance().isActive()) {
            confirmAddBookmark();
            return;
        }

        if (!settingStartPoint) {
            settingStartPoint = true;

            TextNavigator textNavigator = getTextNavigator();
            textNavigator.setEndSegment(textNavigator.getStartSegmentIndex());
            textNavigator.setEndChar(textNavigator.getStartChar() + 1);
            pageNavigator = new PageNavigator(this, textNavigator, isBookInSelf());
            Fusion.syncForceTTS(getString(R.string.set_as_starting_poi));
            refreshPages();
        } else {
            pageNavigator.showShortcutMenu(bookReader, encoding);
        }
    }

    private void confirmAddBookmark() {
        // The speaker pauses before the dialog opens. The bookmark uses the larger of page start
        // and cursor position, along with the page number and page text.
        BookSpeaker.getInstance().pause();

        ConfirmDialog.open(this, getString(R.string.new_bookmark_w), confirmed -> {
            if (confirmed) {
                bookReader.addBookMark(BookContentRead.this,
                        Math.max(bookText.getPageStart(), readNavigator.getPosition()), pageNum, bookText.getPageText());
                Fusion.syncForceTTS(getString(R.string.added_successfully));
            }
        });
    }

    public static void open(Context context, String bookPath) {
        open(context, bookPath, false);
    }

    public static void open(Context context, String bookPath, boolean isLastRead) {
        if (checkFileExists(context, bookPath)) {
            Intent intent = new Intent(context, BookContentRead.class);
            // openPath opens every path given this way with no last-read position.
            intent.putExtra("BookPathName", bookPath);
            intent.putExtra("IsLastRead", isLastRead);
            context.startActivity(intent);
        }
    }

    public static void open(Context context, String bookPath, BookReader other) {
        if (checkFileExists(context, bookPath)) {
            // The static field must be set before the activity starts, because openPath reads it.
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
            pendingBookSource = other;
            Intent intent = new Intent(context, BookContentRead.class);
            intent.putExtra("BookPathName", bookPath);
            intent.putExtra("has_novelread", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // 每次手势只播报一次，直到手势放开
    public static void speakOnce(String text) {
        if (!canTriggerGesture) {
            return;
        }
        canTriggerGesture = false;
        VoiceOutput.getInstance().speak(text);
    }

    TextNavigator getTextNavigator() {
        return bookText.getNavigator();
    }

    private void openBook() {
        // The canvases bind once to the bitmaps and are reused for every book.
        if (canvasA == null) {
            canvasA = new Canvas(bitmapA);
        }

        if (canvasB == null) {
            canvasB = new Canvas(bitmapB);
        }

        clearReachedEnd();

        try {
            // The file opened for the previous book is closed before this one is mapped.
            if (randomAccessFile != null) {
                randomAccessFile.close();
                randomAccessFile = null;
            }

            int startPos = bookReader.getStartPos();
            long length = bookFile.length();

            randomAccessFile = new RandomAccessFile(bookFile, "r");
            // The whole file is mapped read-only, and BookText reads its bytes from this buffer.
            MappedByteBuffer mappedBuffer = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);

            bookText = new BookText(this, screenHeight, screenWidth, mappedBuffer, length);
            bookText.seek(startPos);
            bookText.setEncoding(encoding);

            // pageNum is worked out from the saved offset: the saved page is stale when the font
            // size differs from the saved one, and an open that is not a last read set it to 1.
            if (startPos > 0 || bookReader.getFontSize() != BookApplication.getInstance().getFontSize()) {
                pageNum = bookText.layoutFromOffset(startPos, bookPath);
            }

            // A new navigator for each book, so position and unit state do not carry over.
            readNavigator = new ReadNavigator(this, isBookInSelf());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        VoiceOutput.getInstance().setScreenSize(screenWidth, screenHeight);
    }

    // Makes up to three tries, with a garbage collection after each failure, and returns null if
    // all three fail. At ARGB_8888, a 1080 by 1920 screen needs about 8.3 MB per bitmap.
    private Bitmap createBitmap() {
        Bitmap bitmap = null;
        int count = 0;
        while ((bitmap == null) && count < 3) {
            try {
                bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oom) {
                System.gc();
                System.runFinalization();
            }
            count++;
        }
        return bitmap;
    }

    // Both bitmaps are required; if either is missing, the low-memory message is spoken and false
    // comes back.
    private boolean ensureBitmaps() {
        if (bitmapA == null) {
            bitmapA = createBitmap();
        }

        if (bitmapB == null) {
            bitmapB = createBitmap();
        }

        if (bitmapA == null || bitmapB == null) {
            VoiceOutput.getInstance().speak(getString(R.string.insufficient_runnin));
            return false;
        }
        return true;
    }

    private void clearReachedEnd() {
        reachedEnd = false;
    }

    public static PageView getPageView() {
        return pageView;
    }

    private boolean isBookInSelf() {
        return bookReader instanceof BookInSelf;
    }

    // Only shelf books have notes, and an empty selection is skipped silently. A single note is
    // read as it is. Several notes are numbered from 1, each with the notes label before it and a
    // full stop after it.
    private void announceNotes() {
        if (!isBookInSelf()) {
            return;
        }

        TextNavigator textNavigator = getTextNavigator();
        String text = textNavigator.getSelectedText();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        BookInSelf bookInSelf = getBookInSelf();
        List<Note> noteList = bookInSelf
                .getBookNotes(this, textNavigator.getByteOffset(encoding), text, encoding);

        if (noteList != null && !noteList.isEmpty()) {
            String content;
            if (noteList.size() == 1) {
                content = noteList.get(0).getNote();
            } else {
                StringBuilder sb = new StringBuilder();
                for (int index = 0; index < noteList.size(); index++) {
                    Note note = noteList.get(index);
                    sb.append(getString(R.string.notes)).append(index + 1).append(":").append(note.getNote()).append("。");
                }
                content = sb.toString();
            }

            Fusion.syncTTS(content);
        } else {
            Fusion.syncTTS(getString(R.string.no_notes_for_curren));
        }
    }

    // Only leaving selection mode is asked for; toggleStartPoint enters it.
    void setSelectionMode(boolean on) {
        if (!on) { settingStartPoint = false; pageNavigator = null; }
    }

    // Leaves selection mode and puts a collapsed caret at the given segment and character.
    public void setSelection(int segmentIndex, int charIndex) {
        settingStartPoint = false;
        pageNavigator = null;
        TextNavigator textNavigator = getTextNavigator();
        textNavigator.setStartSegment(segmentIndex);
        textNavigator.setEndSegment(segmentIndex);
        textNavigator.setStartChar(charIndex);
        textNavigator.setEndChar(charIndex);
        refreshPages();
    }

    // Pauses the speaker, the music and the sleep timer, and drops pending resume and status
    // callbacks so nothing restarts on its own.
    public void stopReading(boolean clearEnd) {
        BookSpeaker.getInstance().pause();
        BookVoiceConfig.setMusicPlayingIfReady(false);
        ActivityHelper.onReadingStopped(BookContentRead.this);
        sleepTimer.cancel();
        forceNextPage = false;
        reachedEnd = false;
        if (clearEnd) {
            clearReachedEnd();
        }
        handler.removeCallbacks(resumeReadingRunnable);
        handler.removeCallbacks(pageStatusRunnable);
    }

    // The selection is painted on both canvases; message 2 then repaints and reports the position.
    void refreshPages() {
        bookText.drawPageWithSelection(canvasA, getTextNavigator(), pageNum, totalPageCount);
        bookText.drawPageWithSelection(canvasB, getTextNavigator(), pageNum, totalPageCount);
        pageView.setBitmaps(bitmapA, bitmapB);
        handler.sendEmptyMessage(2);
    }

    // Handles button releases only, and none in selection mode. Next goes to the next chapter;
    // previous works only for shelf books. Play and pause toggle only when the speaker is not
    // already in that state, while play-pause and the headset hook always toggle. Any other key
    // returns at once.
    public class MediaButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            KeyEvent event = intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            int keycode = event.getKeyCode();

            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                if (settingStartPoint) {
                    return;
                }
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (!isBookInSelf()) {
                            bookReader.next(BookContentRead.this, BookContentRead.this);
                        } else {
                            readNavigator.skipChapter(true, getBookInSelf(), bookText, encoding, isPaused);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (!isBookInSelf()) {
                            VoiceOutput.getInstance().announce(getString(R.string.online_fiction_does));
                        } else {
                            readNavigator.skipChapter(false, getBookInSelf(), bookText, encoding, isPaused);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (!BookSpeaker.getInstance().isPlaying()) {
                            togglePlayback();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (BookSpeaker.getInstance().isPlaying()) {
                            togglePlayback();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        togglePlayback();
                        break;
                    default:
                        return;
                }
            }
        }
    }

    // Needs selection mode, since pageNavigator must exist. The selected text plus a Chinese full
    // stop is spoken on every pull until resumeReadingRunnable clears speakingOverride.
    public void speakSelection() {
        speakingOverride = true;
        pendingText = pageNavigator.getSelectedText() + "。";
        pageNavigator.syncSelection();
        BookSpeaker.getInstance().start(this, this, 0L);
        sleepTimer.start();
        BookVoiceConfig.setMusicPlayingIfReady(true);
    }

    // Replaces any pending resume with one due 200 ms from now.
    public void scheduleResume() {
        handler.removeCallbacks(resumeReadingRunnable);
        handler.postDelayed(resumeReadingRunnable, 200);
    }

    // Ringing and off-hook both pause, and idle resumes; no other state changes anything.
    private void handleCallState(int state) {
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            callActive = true;
            pauseForCall();
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            callActive = false;
            resumeAfterCall();
        }
    }

    private void pauseForCall() {
        if (BookSpeaker.getInstance().isPlaying()) {
            BookSpeaker.getInstance().pause();
            resumeSpeakingAfterCall = true;
        }
        if (BookSpeaker.getInstance().isMusicPlaying()) {
            BookSpeaker.getInstance().setMusicPlaying(false);
            resumeMusicAfterCall = true;
        }
    }

    // Waits until neither the telephony state nor the broadcast reports a call, then resumes what
    // pauseForCall stopped and clears both flags.
    private void resumeAfterCall() {
        if (callActive || inCall) {
            return;
        }

        if (resumeSpeakingAfterCall) {
            BookSpeaker.getInstance().resume();
        }
        if (resumeMusicAfterCall) {
            BookSpeaker.getInstance().setMusicPlaying(true);
        }
        resumeSpeakingAfterCall = false;
        resumeMusicAfterCall = false;
    }

    // Cancelling closes the reader. A confirmed entry goes to onPasswordEntered, which asks again
    // after a wrong password, so the prompt repeats until the password is right or the dialog is
    // cancelled.
    protected void promptPassword() {
        InputDialog dialog = new InputDialog(this, getString(R.string.please_enter_docume));
        dialog.setCancelText(null);
        dialog.setInput("");
        dialog.setValidator(InputDialog.DefaultValidator);
        dialog.setInputType(32);
        dialog.setInputNumberFirst(true);
        dialog.setOnResultListener(success -> {
            if (success) {
                onPasswordEntered(dialog.getInput());
            } else {
                finish();
            }
        });

        dialog.show();
    }

    protected void onPasswordEntered(String password) {
        if (document.authenticatePassword(password)) {
            openPdfPages();
        } else {
            Fusion.syncForceTTS(getString(R.string.password_error_ple));
            promptPassword();
        }
    }

    // Reflowable documents are first laid out to the screen size with em set to 8. Each page's
    // text is rebuilt line by line from its characters, with a blank line after the page. A page
    // that fails is logged and skipped, and an empty page adds nothing. The document is then
    // released, and the .txt opens with the remembered isLastRead, or the reader closes if the
    // text came out empty.
    protected void openPdfPages() {
        int pageCount;
        try {
            if (document.isReflowable()) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                float em = 8.0f;
                document.layout(metrics.widthPixels, metrics.heightPixels, em);
            }

            pageCount = document.countPages();
        } catch (Throwable t) {
            document = null;
            Fusion.syncForceTTS(getString(R.string.failed_to_open_the));
            finish();
            return;
        }

        if (pageCount <= 0) {
            Fusion.syncForceTTS(getString(R.string.document_is_empty));
            finish();
            return;
        }

        for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
            StringBuilder sb = new StringBuilder();
            Page currentPage = null;
            try {
                currentPage = document.loadPage(pageIndex);
                StructuredText page = currentPage.toStructuredText();
                StructuredText.TextBlock[] textBlocks = page.getBlocks();
                for (int blockIndex = 0; blockIndex < textBlocks.length; blockIndex++) {
                    StructuredText.TextBlock block = textBlocks[blockIndex];
                    StructuredText.TextLine[] textLines = block.lines;
                    for (int lineIndex = 0; lineIndex < textLines.length; lineIndex++) {
                        StructuredText.TextLine line = textLines[lineIndex];

                        StructuredText.TextChar[] textChars = line.chars;
                        StringBuilder chars = new StringBuilder();
                        for (int charIndex = 0; charIndex < textChars.length; charIndex++) {
                            StructuredText.TextChar textChar = textChars[charIndex];
                            chars.append((char) textChar.c);
                        }
                        sb.append(chars).append("\n");
                    }
                }
            } catch (Throwable t) {
                Log.e("Util_", String.valueOf(t.getMessage()));
            } finally {
                if (null != currentPage) {
                    // Each page is destroyed even when its extraction fails.
                    currentPage.destroy();
                }
            }
            if (sb.length() > 0) {
                BookVoiceConfig.appendToFile(sb.append("\n").toString(), textFile.getAbsolutePath());
            }
        }

        document.destroy();
        document = null;

        if (!textFile.exists() || textFile.length() <= 0) {
            VoiceOutput.getInstance().speakWithContext(this, getString(R.string.text_content_not_ex));
            finish();
        } else {
            openFile(textFile.getAbsolutePath(), isLastRead);
        }
    }

    // An existing .txt beside the source is reused, so "/books/a.docx" opens "/books/a.txt"
    // without converting again. PDFs return early and go on through openPdfPages, possibly after
    // the password prompt. DOC text has its carriage returns turned into line breaks; DOCX and
    // EPUB are written by their extractors. An empty or missing result closes the reader.
    private void convertAndOpen(String fileName, boolean isLastRead) {
        this.isLastRead = isLastRead;

        String baseName = fileName.substring(0, fileName.lastIndexOf("."));

        textFile = new File(baseName + ".txt");
        String textPath = textFile.getAbsolutePath();
        if (textFile.exists()) {
            openFile(textPath, isLastRead);
            return;
        }

        if (fileName.endsWith(".pdf")) {
            document = Document.openDocument(fileName);
            if (document.needsPassword()) {
                promptPassword();
            } else {
                openPdfPages();
            }
            return;
        }

        FileInputStream fis = null;
        if (fileName.endsWith(".doc")) {
            try {
                fis = new FileInputStream(fileName);
                POIFSFileSystem pfs = new POIFSFileSystem(fis);
                HWPFDocument doc = new HWPFDocument(pfs);
                String docText = doc.getText().toString();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < docText.length(); i++) {
                    char c = docText.charAt(i);
                    // Example: "one\rtwo" becomes "one\ntwo".
                    if (c == '\r') {
                        sb.append("\n");
                    } else {
                        sb.append(c);
                    }
                }
                BookVoiceConfig.appendToFile(sb.toString(), textPath);
            } catch (Exception e) {

            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (fileName.endsWith(".docx")) {
            try {
                fis = new FileInputStream(fileName);
                XWPFDocument xdoc = new XWPFDocument(fis);
                XWPFWordExtractor extractor = new XWPFWordExtractor(xdoc);
                BookVoiceConfig.appendToFile(extractor.getText(), textPath);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (fileName.endsWith(".epub")) {
            try {
                TextExtractor.extractText(fileName, textFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!textFile.exists() || textFile.length() <= 0) {
            VoiceOutput.getInstance().speakWithContext(this, getString(R.string.text_content_not_ex));
            finish();
        } else {
            openFile(textFile.getAbsolutePath(), isLastRead);
        }
    }

    // Chimes when isBookNoteExists reports a note for the shelf book at this byte offset and text.
    public void playNoteSound(int offset, String text) {
        if (soundPool != null) {
            if (isBookInSelf() && (getBookInSelf()).isBookNoteExists(this, offset, text, encoding)) {
                soundPool.play(bookNoteSoundId, 1f, 1f, 0, 0, 1f);
            }
        }
    }

    // BookSpeaker callback; reports the larger of page start and cursor position, as message 2
    // does.
    @Override
    public void stop() {
        bookReader.onPageChange(this, pageNum,
                Math.max(bookText.getPageStart(), readNavigator.getPosition()), bookText.getPageEnd());
    }

    // The page holding the byte offset is found in the dialog's background step. With
    // showSelection, a caret is placed at the offset and reading resumes after 200 ms; otherwise
    // the jump is only announced.
    public void jumpToPosition(final int offset, final boolean showSelection) {
        new AsyncTaskDialog(this, null, getString(R.string.jump)) {
            @Override
            public void open(String msg, IAsyncTask task) {
                super.open(msg, task);
                VoiceOutput.getInstance().stop();
            }
        }.open("", new DefaultAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog param) {
                pageNum = bookText.locatePage(BookContentRead.this, offset, bookPath);

                bookText.updateLayout();
                bookReader.onPageChange(BookContentRead.this, pageNum, bookText.getPageStart(), bookText.getPageEnd());
                clearReachedEnd();

                if (showSelection) {
                    int selectionOffset = bookText.getPageStart();
                    // The characters from page start to the offset are counted, then segment
                    // lengths are subtracted until the count goes negative. Example: with segments
                    // of 10, 15 and 20 characters and a target of 18, the count drops to 8 and
                    // then to -7, so the caret goes to segment 1, character 15 - 7 = 8.
                    int selectionLen = offset - selectionOffset;

                    int targetLen = bookText.getTextRange(selectionOffset, selectionLen).length();
                    TextNavigator textNavigator = getTextNavigator();
                    List<String> segmentList = textNavigator.getSegments();

                    for (int index = 0; index < segmentList.size(); index++) {
                        targetLen -= segmentList.get(index).length();
                        if (targetLen < 0) {
                            textNavigator.setStartSegment(index);
                            textNavigator.setEndSegment(index);
                            textNavigator.setStartChar(segmentList.get(index).length() + targetLen);
                            textNavigator.setEndChar(segmentList.get(index).length() + targetLen);
                            break;
                        }
                    }
                }
                return 200;
            }

            @Override
            public boolean onSuccess() {
                forceNextPage = false;
                bookText.drawPage(canvasA, pageNum, totalPageCount);
                pageView.setBitmaps(bitmapA, bitmapA);
                pageView.postInvalidate();

                if (showSelection) {
                    handler.postDelayed(resumeReadingRunnable, 200);
                } else {
                    VoiceOutput.getInstance().announce(getString(R.string.jump_complete_tap));
                }
                return true;
            }
        });
    }

    // Adds a bookmark at once, without the dialog that confirmAddBookmark shows.
    public void addBookmark() {
        bookReader.addBookMark(BookContentRead.this,
                Math.max(bookText.getPageStart(), readNavigator.getPosition()), pageNum, bookText.getPageText());
        Fusion.syncForceTTS(getString(R.string.added_successfully));
    }

    // Online novels only; reading stops first.
    public void nextChapterOnline() {
        if (bookReader instanceof NetNovelRead) {
            stopReading(true);
            bookReader.next(this, this);
        }
    }

    public void playLineSwitchSound() {
        if (soundPool != null) {
            soundPool.play(lineSwitchSoundId, 1f, 1f, 0, 0, 1f);
        }
    }

    public void playPageSwitchSound() {
        if (soundPool != null) {
            soundPool.play(pageSwitchSoundId, 1f, 1f, 0, 0, 1f);
        }
    }

    // Order matters. A spoken selection takes priority and goes back to book reading after the
    // prompt. Selection mode syncs the selection and resumes. Otherwise playback pauses or resumes
    // according to isPaused, or starts when the speaker is inactive. At the end, this behaves
    // like message 12.
    public void togglePlayback() {
        // Dropping a pending resume first keeps it from undoing this toggle.
        handler.removeCallbacks(resumeReadingRunnable);

        if (speakingOverride) {
            // After the continue prompt, resumeReadingRunnable clears speakingOverride, so the
            // book takes over from the selection.
            VoiceOutput.getInstance().announceThen(getString(R.string.continue_reading),
                    () -> handler.postDelayed(resumeReadingRunnable, 500));
            return;
        }

        if (settingStartPoint) {
            pageNavigator.syncSelection();
            handler.postDelayed(resumeReadingRunnable, 500);
            return;
        }

        if (!reachedEnd) {
            if (BookSpeaker.getInstance().isActive()) {
                if (isPaused) {
                    VoiceOutput.getInstance().stop();
                    BookSpeaker.getInstance().resume();
                    sleepTimer.start();
                    BookVoiceConfig.setMusicPlayingIfReady(true);
                } else {
                    BookSpeaker.getInstance().pause();
                    // The pause message includes the page and the page count.
                    VoiceOutput.getInstance().speak(getString(R.string.pause_reading_w, pageNum, totalPageCount));
                    sleepTimer.cancel();
                    BookVoiceConfig.setMusicPlayingIfReady(false);
                }
            } else {
                VoiceOutput.getInstance().stop();
                try {
                    BookSpeaker.getInstance().start(this, this, 0L);
                    sleepTimer.start();
                    BookVoiceConfig.setMusicPlayingIfReady(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    VoiceOutput.getInstance().announce(getString(R.string.sorry_i_can_t_conti));
                    finish();
                }
            }
        } else {
            if (BookApplication.getInstance().isAutoNextChapter() && bookReader.hasNext(BookContentRead.this)) {
                bookReader.next(BookContentRead.this, BookContentRead.this);
            } else {
                VoiceOutput.getInstance().speak(getString(R.string.read_to_the_end_of));
                BookVoiceConfig.setMusicPlayingIfReady(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Unregistering first means onFileSelected ignores chapter callbacks that arrive later.
        BookVoiceConfig.setBookContentRead(null);
        stopSpeaking();

        VoiceOutput.getInstance().speak(getString(R.string.back));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate set up; an exception from unbinding the speaker service, thrown
        // when it was not bound, is ignored.
        BookVoiceConfig.setBookContentRead(null);
        stopSpeaking();

        if (soundPool != null) {
            soundPool.release();
        }

        if (null != bitmapA) {
            bitmapA.recycle();
        }

        if (audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }

        if (mediaSession != null) {
            mediaSession.release();
        }

        if (null != bitmapB) {
            bitmapB.recycle();
        }

        if (callStateReceiver != null) {
            unregisterReceiver(callStateReceiver);
        }

        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
                randomAccessFile = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            unbindService(BookSpeaker.serviceConnection);
        } catch (Exception e) {
        }

        BookSpeaker.releaseTracks();
        super.onDestroy();
    }
}
