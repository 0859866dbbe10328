/*
 * Lets a user browse storage volumes and folders by voice and touch, showing only the file types
 * the caller asks for. Depending on the request it opens a book, returns a chosen path, or imports
 * books into book sets in the database. onCreate reads the invoke type and pushes the volume list
 * as the root level, plus a remembered folder if one is given. Every later level is pushed through
 * notifyNewLevelEnter with an item-list loader and mainItemClickListener or one of the import
 * listeners. Book search runs on a background task over the media store, archive extraction runs
 * through AsyncTaskDialog, and imports run on plain threads that post back to finishHandler.
 * Multi-select state lives in static fields shared by the item rows, the key handlers and the
 * gesture listeners.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.github.junrar.Archive;

import com.elvator.book.kc.R;
import com.elvator.common.ClipboardUtil;
import com.elvator.common.FormatUtil;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuEntry;
import com.elvator.common.VoiceOutput;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.gesture.GestureListeners;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import storage.path.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class FileExplorer extends ListTouchFormActivity
{
	/**
	 * Chooses the filter and the action taken when a file is tapped: 1 music, 2 open book, 3 by
	 * extension, 4 contacts, 5 import books; 0, the default when the intent has no extra, makes
	 * onCreate close the screen.
	 */
	int invokeType = 0;
	
	/**
	 * Root-level loader: lists mounted volumes as numbered cards, plus the two search entries when
	 * books are being opened or imported.
	 */
	ListTouchFormActivity.ItemListHandler memoryCardLoader = new ListTouchFormActivity.ItemListHandler()
	{
		@SuppressLint("NewApi")
        @Override
		public void doSomethingWithItemList()
		{
			mItemList.clear();
			String[] paths = StorageUtil.getStoragePaths(FileExplorer.this, false);
			// The number grows only for volumes that are kept, so labels stay consecutive: with
			// paths [missing, A, B], A becomes card 1 and B becomes card 2.
			int cardIndex = 1;
			for (String path : paths)
			{
				File volume = new File(path);
				// A path that does not exist or reports zero total space is skipped.
				if (volume.exists() && volume.getTotalSpace() > 0)
				{
					mItemList.add(new FileItem(volume,
							getString(R.string.memory_card) + cardIndex++));
				}
			}
			
			// 打开或导入图书时，添加“搜索图书”和“全部图书”两项
			if(invokeType == 2 
					|| invokeType == 5)
			{
				// These rows are ListItems, so mainItemClickListener handles them by cmdStrId
				// instead of as files.
				mItemList.add(new ListItem(R.string.search_books, getString(R.string.search_books)));
				mItemList.add(new ListItem(R.string.all_books, getString(R.string.all_books)));
			}
		}
	};
	
	/**
	 * Searches the media store for book files whose path contains a keyword and, when anything is
	 * found, pushes a result level built from searchResults.
	 */
	private class BookSearchTask extends AsyncTask<File, Integer, ArrayList<String>>
	{
		private String keyword;
		
		public BookSearchTask(String keywordArg)
		{
			// A null or empty keyword becomes "", so the LIKE patterns below reduce to "%%.txt%"
			// and similar and match every indexed txt, pdf or doc path.
			if (TextUtils.isEmpty(keywordArg))
			{
				keyword = ""; // 如果关键字为空，列出所有文本文件
			}
			else
			{
				keyword = keywordArg;
			}
		}
		
		@SuppressLint({ "InlinedApi", "NewApi" })
        @Override
		protected ArrayList<String> doInBackground(File... params)
		{
			ArrayList<String> paths = new ArrayList<String>();
			String[] projection = { Files.FileColumns._ID, Files.FileColumns.DATA, Files.FileColumns.SIZE };
			ContentResolver cr = getContentResolver();
			Uri uri = MediaStore.Files.getContentUri("external");
			// 只查找路径中包含关键字的txt、pdf、doc文件
			String filter = Files.FileColumns.DATA + " like ?" + " or "
						+ Files.FileColumns.DATA + " like ?" + " or "
						+ Files.FileColumns.DATA + " like ?";
			// With keyword "abc" the first pattern is "%abc%.txt%"; the trailing % also lets names
			// such as "abc.txt.bak" through, which the extension check below then rejects. A % or
			// _ in the keyword acts as a LIKE wildcard.
			String[] filterArgs = { "%" + keyword + "%.txt%",
						"%" + keyword + "%.pdf%",
						"%" + keyword + "%.doc%" };
			
			// Rows come back sorted by display name with the localized collation, and the result
			// list keeps that order.
			Cursor cur = cr.query(uri, projection, filter, filterArgs, "_display_name collate localized");

			if (cur != null)
			{
				while(cur.moveToNext())
				{
					// Column 1 is DATA, the second entry of the projection.
					String path = cur.getString(1); // 取路径
					File file = new File(path);
					String fileName = file.getName();
					// Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the
					// whole name is compared. "Book.TXT" passes because the comparison ignores
					// case.
					String extension = (String) fileName.subSequence(fileName
							.lastIndexOf(".") + 1, fileName.length());
					// isFile() drops rows whose path no longer names an existing regular file.
					if(file.isFile() && (extension.equalsIgnoreCase("txt") 
							|| extension.equalsIgnoreCase("doc")
							|| extension.equalsIgnoreCase("pdf")))
								paths.add(path);
				}
				cur.close();
			}
			return paths;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result)
		{
			// When nothing is found the user stays at the current level and only hears a spoken
			// notice.
			if(result == null || result.size() == 0)
			{
				VoiceOutput.getInstance().speak(
						FileExplorer.this.getString(R.string.no_books_found));
			}
			else
			{
				// The list is reused between searches, and it must be filled before the level is
				// entered because searchResultLoader reads it to build the list.
				if(searchResults == null)
				{
					searchResults = new ArrayList<String>();
				}
				else
				{
					searchResults.clear();
				}
				
				searchResults.addAll(result);
				
				// 进入搜索结果列表
				ListTouchFormActivity.LevelInfo target = new ListTouchFormActivity.LevelInfo(null, mainItemClickListener,
						searchResultLoader, searchResultLoader);

				target.setStrings(getString(R.string.all_books_w),
						getString(R.string.all_books_w));
				notifyNewLevelEnter(FileExplorer.this, target);	
			}
		}
	}
	
	/**
	 * Shared between BookSearchTask.onPostExecute, which fills it, and searchResultLoader, which
	 * reads it; it stays null until the first search that finds something.
	 */
	private ArrayList<String> searchResults = null;
	/**
	 * Latest search; mainItemClickListener refuses taps while it is unfinished, and onBackPressed
	 * cancels it.
	 */
	private BookSearchTask searchTask = null;
	
	/**
	 * Builds a result level from searchResults, one FileItem per path, with multi-select off.
	 */
	ListTouchFormActivity.ItemListHandler searchResultLoader = new ListTouchFormActivity.ItemListHandler()
	{
		@Override
		public void doSomethingWithItemList() 
		{
			mItemList.clear();
			multiSelectMode = false;
			
			for(String s : searchResults)
			{
				mItemList.add(new FileItem(new File(s)));
			}
		}
	};

	/**
	 * Handles taps on every browsing level: command rows (ListItem) for select-all and searching,
	 * folders to descend into, and files whose action depends on invokeType.
	 */
	AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// While a search is running, any tap only announces that books are being searched for,
			// so the list cannot change under the task.
			if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				VoiceOutput.getInstance().speak(
						getString(R.string.searching_for_books));
				return;
			}
			
			// Rows are either ListItem commands or FileItems; the else branch below casts to
			// FileItem.
			MenuEntry entry = mItemList.get(position);
			if (entry instanceof ListItem)
			{
				ListItem item = (ListItem) entry;
				// Only regular files are marked and counted, so folders at the same level stay
				// unselected. Row 0 is swapped because toggleMultiSelect inserts the select-all
				// row at index 0.
				if (item.cmdStrId == R.string.select_all)
				{
					selectedCount = 0;
					for (MenuEntry e : mItemList)
					{
						if (e instanceof FileItem)
						{
							FileItem fileItem = (FileItem) e;
							if (fileItem.file.isFile())
							{
								fileItem.selected = true;
								selectedCount++;
							}
						}
					}
					mItemList.set(0, new ListItem(R.string.quit_select_all,
							getString(R.string.quit_select_all)));
					VoiceOutput.getInstance().speakNow(
							FileExplorer.this.getString(R.string.all_selected));
				}
				else if (item.cmdStrId == R.string.quit_select_all)
				{
					// Clears every file's mark and restores row 0 to the select-all command.
					for (MenuEntry e : mItemList)
					{
						if (e instanceof FileItem)
						{
							FileItem fileItem = (FileItem) e;
							fileItem.selected = false;
						}
					}
					selectedCount = 0;
					mItemList.set(0, new ListItem(R.string.select_all,
							getString(R.string.select_all)));
					VoiceOutput.getInstance().speakNow(
							FileExplorer.this.getString(R.string.deselected));
				}
				else if(item.cmdStrId == R.string.search_books)
				{
					// The entered text is passed to startSearch as the keyword.
					InputDialog.openInput(FileExplorer.this,
							getString(R.string.enter_filename_w),
							null,
							null,
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL,
							InputDialog.DefaultValidator,
							new InputDialog.IInputHandler()
							{
								@Override
								public void onInput(String filter)
								{
									startSearch(filter);
								}
							});
				}
				else if(item.cmdStrId == R.string.all_books)
				{
                    // A null keyword searches for every txt, pdf and doc file. The return skips
                    // the adapter refresh because this list did not change; the results arrive as
                    // a new level.
                    startSearch(null);
                    return;
				}
			
				mListAdapter.notifyDataSetChanged();
			}
			else
			{
                FileItem fileItem = (FileItem) mItemList.get(position);
                if(fileItem.file.isDirectory())
                {
	                // Uses the same type filter as the loader, so a folder is entered only if it
	                // would show at least one entry; an empty or unreadable folder (listFiles
	                // returns null) only gets a spoken notice.
	                File[] files = fileItem.file.listFiles(new FileNameFilter());
	            
	                if(files != null && files.length > 0)
	                {
	                    VoiceOutput.getInstance().speakNow(getString(R.string.enter));
	                    
	                    // A fresh DirectoryLoader is bound to this folder and fills and sorts its
	                    // entries for the new level.
	                    DirectoryLoader dl = new DirectoryLoader(fileItem.file);
	                    ListTouchFormActivity.LevelInfo target =
	                        new ListTouchFormActivity.LevelInfo(null, mainItemClickListener, dl, dl);
	                    target.setStrings("", getString(R.string.bookfilelist_w));
	                    notifyNewLevelEnter(FileExplorer.this, target);
	                    
	                    postOnCreate();
	                }
	                else
                    {
	                    VoiceOutput.getInstance().speakNow(getString(R.string.no_files_in_this_di));
	                }
                }
                else
                {
                    // 如果是打开电子书
                    if(invokeType == 2)
                    {
                        // 如果是一个压缩包
                        String filepathname = fileItem.file.getAbsolutePath();
                        // Zip and rar files are not opened directly; extractBooks unpacks them
                        // next to the archive.
                        if(isArchiveFile(filepathname))
                        {
                            extractBooks(fileItem.file);
                        }
                        else
                        {
                        	// The book's folder is saved through BookApplication before the reader
                        	// opens; getParent returns null only for a root path, which is then
                        	// not saved.
                        	String path = new File(filepathname).getParent();
                        	if(path != null)
                        	{
                        		BookApplication.getInstance().saveLastDirectory(path);
                        	}
                        	BookContentRead.open(FileExplorer.this, filepathname);
                        }

                    }
                    // 如果是导入图书文件
                    else if(invokeType == 5)
                    {
                        // In multi-select a tap only toggles the file's mark; the import itself
                        // starts from a long press, a swipe right or importSelected.
                        if(multiSelectMode)
                        {
                            fileItem.toggleSelection();
                            mListAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            // Outside multi-select a single tap imports just this file:
                            // selectedFiles is rebuilt with it alone and the user picks a new or
                            // an existing book set.
                            selectedFiles.clear();
                            selectedFiles.add(fileItem);
                            
                            int[] modes = {
                                    R.string.import_newbookset,
                                    R.string.import_existbookset
                                    };
                            ListTouchFormActivity.LevelInfo target =
                                    new ListTouchFormActivity.LevelInfo(modes, importSetClickListener, null, null);
                            target.setStrings(getString(R.string.import_bookset_w), getString(R.string.import_bookset_w));
                            notifyNewLevelEnter(FileExplorer.this, target);
                        }
                    }
                    // 返回所选文件路径
                    else
                    {
                        // The remaining types (1, 3, 4) hand the chosen absolute path back to the
                        // caller under the extra "FilePathName" and close.
                        String filepathname = fileItem.file.getAbsolutePath();
                        Intent intent = new Intent();
                        intent.putExtra("FilePathName", filepathname);
                        FileExplorer.this.setResult(RESULT_OK, intent);
                        FileExplorer.this.finish();
                    }
                }
			}
		};
	};

    /**
     * Extension used by invokeType 3; onCreate reads it from the "Suffix" extra and FileNameFilter
     * matches names against it.
     */
    String suffix = null;
	/**
	 * Extracts every .txt entry of a zip or rar archive into the archive's own folder behind a
	 * dialog, then opens the single book found or lists several books as a new level.
	 */
	private void extractBooks(final File archive)
	{
        AsyncTaskDialog.open(this, null, getString(R.string.extract_book),
                new IAsyncTask()
                {
                    // Filled by doInBackground and read by onSuccess, so it is what carries the
                    // extracted files from one step to the other.
                    private final List<File> extracted = new ArrayList<File>();
                    
                    @Override
                    public void onCanceled()
                    {
                    }

                    @Override
                    public Integer doInBackground(AsyncTaskDialog dlg)
                    {
                        // 输出目录
                        File dir = new File(archive.getParent());

                        // 解压缩
                        if(archive.getAbsolutePath().toLowerCase().endsWith(".zip"))
                        {
                            // Zip branch. Anything not ending in ".zip" (case ignored) goes to the
                            // rar branch, since only zip or rar paths reach this method through
                            // isArchiveFile.
                            net.lingala.zip4j.io.ZipInputStream in = null;
                            FileOutputStream out = null;
                            try {
                                // 解压所有的文本文件
                                byte[] buffer = new byte[2048];
                                ZipFile zipFile = new ZipFile(archive);
                                for(Iterator<?> iterator = zipFile.getFileHeaders().iterator(); iterator.hasNext();)
                                {
                                    FileHeader entry = (FileHeader)iterator.next();
                                    // Directory entries are skipped; folders inside entry paths
                                    // are created by mkdirs when a file needs them.
                                    if(entry.isDirectory())
                                    {
                                        continue;
                                    }
                                    
                                    FileOutputStream fileoutputstream = null;
                    
                                    // The previous entry's stream is closed before the next is opened; it may be unread.
                                    if(in != null)
                                    {
                                        in.close(true);
                                    }
                                    in = zipFile.getInputStream(entry);
                
                                    String name = entry.getFileName();
                    
                                    if(name.toLowerCase(Locale.ENGLISH).endsWith(".txt"))
                                    {
                                        File outfile = new File(dir, name);
                                        // An entry name such as "../x.txt" would resolve outside
                                        // dir, so such entries are skipped and only paths that
                                        // canonicalize under dir are written.
                                        if(!isInsideDirectory(dir, outfile))
                                        {
                                            continue;
                                        }
                                				    
                                        // Recreates the entry's subfolders first, e.g.
                                        // "vol1/ch1.txt" needs dir/vol1.
                                        outfile.getParentFile().mkdirs();
                                        out = fileoutputstream = new FileOutputStream(outfile);
                                        int len = 0;
  
                                        // Copies in 2048-byte chunks until read returns 0 or -1.
                                        while( (len = in.read(buffer)) > 0 ) {
                                            
                                            fileoutputstream.write(buffer, 0, len);
                                            
                                        }
                            
                                        fileoutputstream.flush();
                                        fileoutputstream.close();
                                        // A file is added only after its stream is flushed and
                                        // closed, so onSuccess sees complete files.
                                        extracted.add(outfile);
                                    }
                                }
                            } 
                            catch(Exception exception) {
                                // Any failure, including a canonical-path error from
                                // isInsideDirectory, ends the loop; files already written stay in
                                // extracted and are still offered.
                                exception.printStackTrace();
                            } 
                            finally {
                                if(in != null){
                                	try{
                                		in.close();
                                	}catch	(IOException e){
                                		e.printStackTrace();
                                	}
                                }
                                if(out != null){
                                	try{
                                		out.close();
                                	}catch	(IOException e){
                                		e.printStackTrace();
                                	}
                                }
                            }
                        }
                        else // rar
                        {
                            Archive rar = null;
                            FileOutputStream outputstream = null;
                            try
                            {
                                rar = new Archive(archive);
                                for(com.github.junrar.rarfile.FileHeader rh : rar.getFileHeaders())
                                {
                                    File outfile;
                                    // RAR stores folders with backslashes; as a path here they are slashes.
                                    String name = rh.getFileName().trim().replace('\\', '/');
                                    // Folders and non-.txt entries are skipped before any file is
                                    // created.
                                    if(rh.isDirectory() || !name.toLowerCase(Locale.ENGLISH).endsWith(".txt"))
                                    {
                                        continue;
                                    }
                                    
                                    outfile = new File(dir, name);
                                    // Same containment check as the zip branch, applied after
                                    // backslashes became slashes so that "..\x.txt" is caught too.
                                    if(!isInsideDirectory(dir, outfile))
                                    {
                                        continue;
                                    }
                                    outfile.getParentFile().mkdirs();
                                    outputstream = new FileOutputStream(outfile);
                                    // junrar writes the whole entry into the stream.
                                    rar.extractFile(rh, outputstream);
                                    
                                    outputstream.flush();
                                    outputstream.close();
                                    
                                    extracted.add(outfile);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                if(outputstream != null)
                                {
                                    try
                                    {
                                        outputstream.close();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                
                                if(rar != null)
                                {
                                    try
                                    {
                                        rar.close();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        
                        // The result code is -1 when no book was extracted and 200 otherwise.
                        if(extracted.isEmpty())
                        {
                            return -1;
                        }
                        else
                        {
                            return 200;
                        }
                    }

                    @Override
                    public boolean onFail(int code)
                    {
                        return false;
                    }

                    @Override
                    public boolean onSuccess()
                    {
                        // One book opens directly in the reader. Two or more become a list level
                        // that reuses mainItemClickListener, so tapping one follows the normal
                        // open-book path.
                        if(extracted.size() == 1)
                        {
                            String filepathname = extracted.get(0).getAbsolutePath();
                            BookContentRead.open(FileExplorer.this, filepathname);
                        }
                        else
                        {
                            // 把解压出的电子书列表打印出来让用户选择
                            ItemListHandler al = new ItemListHandler(){
                                @Override
                                public void doSomethingWithItemList()
                                {
                                    mItemList.clear();
                                    multiSelectMode = false;
                                    for(File file : extracted)
                                    {
                                        mItemList.add(new FileItem(file));
                                    }
                                }
                            };
                            
                            ListTouchFormActivity.LevelInfo target =
                                new ListTouchFormActivity.LevelInfo(null, mainItemClickListener, al, al);
                            target.setStrings(getString(R.string.all_books_w), getString(R.string.all_books_w));
                            notifyNewLevelEnter(FileExplorer.this, target);
                        }
                        return false;
                    }
                });
	}

	/**
	 * Name without its last extension: "novel.txt" gives "novel" and "a.b.txt" gives "a.b"; a name
	 * with no dot ("README") or only a leading dot (".hidden", index 0) gives "".
	 */
	private String getBaseName(File file)
	{
		String fileName = file.getName();
		int dotIndex = fileName.lastIndexOf(".");
		if (dotIndex == -1 || dotIndex <= 0)
		{
			return "";
		}
		return fileName.substring(0, dotIndex);
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
	 * appended so that base "/sdcard/books/" does not accept "/sdcard/books2/x.txt". Throws
	 * IOException when a canonical path cannot be computed.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Static, so it is shared by every FileExplorer instance and by the FileItem rows; the loaders
	 * reset it to false whenever a level is rebuilt.
	 */
	static boolean multiSelectMode = false;

	public static boolean isBookFile(String filepathname)
	{
		// Matched against the lowercased name or path; at least one character must come before the
		// dot, so "a.TXT" matches but ".txt" alone does not.
		return Pattern.matches("^.+\\.(txt|pdf|doc|docx|dmzip|epub)$", filepathname.toLowerCase(Locale.ENGLISH));
	}
	
	public static boolean isArchiveFile(String filepathname)
	{
        // Same rule for zip and rar, so "book.txt.zip" counts as an archive and not as a book.
        return Pattern.matches("^.+\\.(zip|rar)$", filepathname.toLowerCase(Locale.ENGLISH));
    }

	public static boolean isMusicFile(String filepathname)
	{
        // A suffix test only, with case ignored; the file's content is not checked.
        filepathname = filepathname.toLowerCase(Locale.ENGLISH);
        return filepathname.endsWith(".mp3") || filepathname.endsWith(".wav") || filepathname.endsWith(".m4a")
                    || filepathname.endsWith(".3gp") || filepathname.endsWith(".aac") || filepathname.endsWith(".ogg")
                    || filepathname.endsWith(".amr");

	}

	public static boolean isVcfFile(String filepathname)
	{
        return filepathname.toLowerCase(Locale.ENGLISH).endsWith(".vcf");
	}

	/**
	 * Loads one folder's entries, filtered by FileNameFilter, as FileItems with folders first and
	 * then sorted by name.
	 */
	private class DirectoryLoader implements ListTouchFormActivity.ItemListHandler {
		private File file = null;
		/**
		 * Uses collation for the China locale, so Chinese names sort in that locale's order
		 * instead of by code point.
		 */
		private Collator collator = Collator.getInstance(java.util.Locale.CHINA);
		
		private DirectoryLoader(File directory)
		{
			file = directory;
		}
		
		private int compareNames(String name1, String name2)
		{
			//使用Collator对象来进行与语言环境相关的字符串比较
			return collator.compare(name1, name2);
		}
		
		@Override
		public void doSomethingWithItemList()
		{
			mItemList.clear();
			// Entering or rebuilding a folder level always leaves multi-select off with nothing
			// counted.
			multiSelectMode = false;
			selectedCount = 0;
			File[] files = file.listFiles(new FileNameFilter());
			if(files != null && files.length > 0)
			{
				// Arrays.asList wraps the array, so the sort reorders the array in place.
				List<File> dirList = Arrays.asList(files);
				// 按文件名排序，目录放在文件前面
				Collections.sort(dirList, new Comparator<File>()
				{
					@Override
					public int compare(File file1, File file2)
					{
						// A folder compared with a file is ordered by type alone; two folders or
						// two files fall through to the name comparison.
						if(file1.isDirectory() && file2.isFile())
						{
							return -1;
						}
						else if(file1.isFile() && file2.isDirectory())
						{
							return 1;
						}
						else
						{
							return compareNames(file1.getName(), file2.getName());
						}
					}
				});

				for (File f : dirList)
				{
					mItemList.add(new FileItem(f));
				}
			}
		}
	};

	/**
	 * Decides which entries appear in a folder listing: hidden entries and LOST.DIR never, folders
	 * always, and files according to invokeType.
	 */
	class FileNameFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name)
		{
			File file = new File(dir, name);
			if(file.isHidden())
			{
				return false;
			}
            if("LOST.DIR".equals(name))
            {
                return false;
            }
			
			// Folders pass regardless of content; mainItemClickListener checks for emptiness only
			// when one is opened.
			if(file.isDirectory()) // 目录
			{
				return true;
			}
			
	        switch (invokeType)
			{
			case 4: // 导通讯录
				return isVcfFile(name);
			case 3: // 扩展名浏览
				// suffix is non-null here, because onCreate closes the screen when type 3 has no
				// "Suffix" extra.
				return name.toLowerCase(Locale.ENGLISH).endsWith(suffix);
			case 5: // 导入图书
				// Book files whose absolute path is already in table_books are hidden from the
				// import listing; this costs one database query per book file listed.
				if(isBookFile(name))
				{
					Cursor c = BookDatabaseHelper.getWritableDb(FileExplorer.this).rawQuery(
							"select * from table_books where bookpath = ?", new String[]
							{ file.getAbsolutePath() });
					int BookCount = c.getCount();
					c.close();
					if (BookCount > 0)
					{
						return false;
					}
					else
					{
						return true;
					}
				}
				else
				{
					return false;
				}
			case 1: // 文件浏览播放音乐	
				return isMusicFile(name);
			case 2: // 打开图书
				return isBookFile(name) || isArchiveFile(name);
			// Type 0 or any unknown type shows no files, only folders.
			default:
				return false;
			}
		}
	}

	// 记录所有被选文件
	private ArrayList<FileItem> selectedFiles = new ArrayList<FileItem>();
	/**
	 * Set when a new-set import starts; while it is non-null, later taps on those two options
	 * return at once.
	 */
	private Thread importThread = null;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there; import threads
	 * send what=1 to close the screen from the UI thread.
	 */
	Handler finishHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
			    finish();
			}
		}
	};
	
	/**
	 * Import-target menu for the files in selectedFiles: one new set per file, one new named set
	 * for all of them, or an existing set.
	 */
	AdapterView.OnItemClickListener importSetClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ListItem item = (ListItem) mItemList.get(position);
			switch(item.cmdStrId)
			{
			// Both options give each file its own new set, named after the file's base name, with
			// last_readed set to now.
			case R.string.import_diffbookset:
			case R.string.import_newbookset:
			{
				if(importThread != null)
				{
					return;
				}
	            importThread = new Thread()
	            {
	                @Override
	                public void run()
	                {
	                    VoiceOutput.getInstance().speakNow(
	                            FileExplorer.this.getString(R.string.importing));
                        ContentValues values = new ContentValues();
	                    for(FileItem fileItem : selectedFiles)
	                    {
	                    	values.clear();
	            			values.put("setname", getBaseName(fileItem.file));
	            			values.put("last_readed", System.currentTimeMillis());
	            			long newSetid = BookDatabaseHelper.getWritableDb(FileExplorer.this).insert("table_bookset", null, values);
	            			values.clear();
                        	values.put("setid", newSetid);
                        	values.put("bookname", fileItem.file.getName());
                        	values.put("bookpath", fileItem.file.getAbsolutePath());
                        	// Inserts a new book row into the new set; the update below then
                        	// writes the returned row id into _id of the rows whose bookpath is
                        	// this file's path.
                        	long newBookid = BookDatabaseHelper.getWritableDb(FileExplorer.this).insert("table_books", null, values);
	            			values.clear();
                        	values.put("_id", newBookid);
                        	BookDatabaseHelper.getWritableDb(FileExplorer.this).update("table_books", values, "bookpath=?", new String[] {(fileItem.file.getAbsolutePath())});
	                    }
	                    
	                    VoiceOutput.getInstance().speakNow(
                                FileExplorer.this.getString(R.string.imported_successful));
	                    finishHandler.sendEmptyMessage(1);
	                }
	            };
	            importThread.start();
			}
				break;
			// Asks for one set name and puts every selected file into that set through
			// createBookSet.
			case R.string.import_samebookset:
				InputDialog.openInput(FileExplorer.this,
						getString(R.string.please_enter_book_n),
	                    null,
	                    null,
	                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL,
	                    InputDialog.DefaultValidator,
	                    new InputDialog.IInputHandler()
	                    {
	                        @Override
	                        public void onInput(String setname)
	                        {
	                            createBookSet(setname);
	                        }
	                    });
			    break;
			case R.string.import_existbookset:
				// Lists existing sets with the most recently read first.
				String[] columns = { "_id", "setname" };
				final Cursor cursor = BookDatabaseHelper.getWritableDb(FileExplorer.this).query("table_bookset", columns,
						null, null, null, null, "last_readed DESC");
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
	                ItemListHandler al = new ItemListHandler()
	                {
	                    @Override
	                    public void doSomethingWithItemList()
	                    {
	                    	mItemList.clear();
	                        // The do-while needs a current row, which moveToFirst above provides
	                        // because the count is above 0.
	                        do
	                        {
	                            int setid = cursor.getInt(
	                                    cursor.getColumnIndex("_id"));
	                            String setname = cursor.getString(
	                                    cursor.getColumnIndex("setname"));
	                            
	                            // The set id is stored as the row's cmdStrId, which
	                            // bookSetClickListener reads back as the target set.
	                            mItemList.add(new ListItem(setid, setname));
	                        } while (cursor.moveToNext());
	                    }
	                };
	                ListTouchFormActivity.LevelInfo target =
	                		new ListTouchFormActivity.LevelInfo(null, bookSetClickListener, al, al);
	                target.setStrings(getString(R.string.booksetsel_w), getString(R.string.booksetsel_w));
	                notifyNewLevelEnter(FileExplorer.this, target);
				}
				else
				{
					VoiceOutput.getInstance().speakNow(FileExplorer.this.getString(R.string.no_book_collection));
				}
				cursor.close();
				break;
			default:
				break;
			}
			return;		
		}
	};

	/**
	 * Adds every file in selectedFiles to the tapped existing set on a background thread, then
	 * closes the screen.
	 */
	AdapterView.OnItemClickListener bookSetClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ListItem thisitem = (ListItem) mItemList.get(position);
			final int cmdId = thisitem.cmdStrId;
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					VoiceOutput.getInstance().speakNow(
							FileExplorer.this.getString(R.string.importing));
		            ContentValues values = new ContentValues();
					for(FileItem fileItem : selectedFiles)
					{
						
						values.clear();
		            	values.put("setid", cmdId);
			            values.put("bookname", fileItem.file.getName());
		                values.put("bookpath", fileItem.file.getAbsolutePath());
		                long newBookid = BookDatabaseHelper.getWritableDb(FileExplorer.this).insert("table_books", null, values);
	        			values.clear();
                    	values.put("_id", newBookid);
                    	BookDatabaseHelper.getWritableDb(FileExplorer.this).update("table_books", values, "bookpath=?", new String[] {(fileItem.file.getAbsolutePath())});
					}
					
					VoiceOutput.getInstance().speakNow(
                            FileExplorer.this.getString(R.string.imported_successful));
                    finishHandler.sendEmptyMessage(1);
				}
			};
            thread.start();
		}
	};

	/**
	 * Long-press state for the center/enter key: how many key-down repeats were counted, whether
	 * the long press already fired, and whether key-up should open the import menu.
	 */
	int keyPressCount = 0;
	boolean longPressTriggered = false;
	boolean selectionPending = false;
	/**
	 * Static like multiSelectMode. Counts marked files for the spoken select and uncheck messages,
	 * and is reset by the loaders, select-all and toggleMultiSelect.
	 */
	static private int selectedCount = 0;
	/**
	 * Rebuilds selectedFiles from the selected flags of the current level and returns how many
	 * there are; the import listeners later read selectedFiles.
	 */
	private int countSelected()
	{
		selectedFiles.clear();
		int cnt = 0;
		for (MenuEntry e : mItemList)
		{
			if (e instanceof FileItem)
			{
				FileItem item = (FileItem) e;
				if (item.selected)
				{
					selectedFiles.add(item);
					cnt++;
				}
			}
		}
		return cnt;
	}
	
	/**
	 * Opens an import-target menu sized to the selection. One file offers a new or an existing
	 * set; several files also offer the choice between one shared set and a set per file.
	 */
	private void importSelected()
	{
		int number = countSelected();
		if (number == 0)
		{
			VoiceOutput.getInstance().speak(getString(R.string.you_have_not_select));
		}
		else
		{
			ListTouchFormActivity.LevelInfo target;
			if (number == 1)
			{
				int[] mods = { R.string.import_newbookset,
						R.string.import_existbookset };
				target = new ListTouchFormActivity.LevelInfo(mods, importSetClickListener, null, null);
			}
			else
			{
				int[] mods = { R.string.import_samebookset,
						R.string.import_diffbookset,
						R.string.import_existbookset };
				target = new ListTouchFormActivity.LevelInfo(mods, importSetClickListener, null, null);
			}
			target.setStrings(getString(R.string.import_bookset_w), getString(R.string.import_bookset_w));
			notifyNewLevelEnter(FileExplorer.this, target);
		}
	}
	
	// 新建一个书集，并把所有被选文件导入其中
	protected void createBookSet(final String setname)
	{
		// Creates one set row named setname and inserts every selected file into it with the new
		// set id, off the main thread, then closes the screen through finishHandler.
		new Thread()
		{
			@Override
			public void run()
			{
				VoiceOutput.getInstance().speakNow(
						FileExplorer.this.getString(R.string.importing));
				ContentValues values = new ContentValues();
				values.put("setname", setname);
				values.put("last_readed", System.currentTimeMillis());
				long newSetid = BookDatabaseHelper.getWritableDb(FileExplorer.this).insert("table_bookset", null, values);
				for(FileItem fileItem : selectedFiles)
				{
					values.clear();
					values.put("setid", newSetid);
					values.put("bookname", fileItem.file.getName());
					values.put("bookpath", fileItem.file.getAbsolutePath());
					long newBookid = BookDatabaseHelper.getWritableDb(FileExplorer.this).insert("table_books", null, values);
					values.clear();
					values.put("_id", newBookid);
					BookDatabaseHelper.getWritableDb(FileExplorer.this).update("table_books", values, "bookpath=?", new String[] {(fileItem.file.getAbsolutePath())});
				}
				
				VoiceOutput.getInstance().speakNow(
						FileExplorer.this.getString(R.string.imported_successful));
				finishHandler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	/**
	 * Switches multi-select on or off for the import flow below the volume list; toggling either
	 * way clears every mark.
	 */
	private void toggleMultiSelect()
	{
		// 只有在选择导入多个文件的时候才处理多选的情况
		if(invokeType != 5 || mCurrentLevel < 2)
		{
			return;
		}
		
		// Folders sort before files, so a last entry that is a regular file means this level holds
		// at least one file; otherwise there is nothing to select and the toggle is ignored.
		if(mItemList.size() > 0 && mItemList.get(mItemList.size() - 1) instanceof FileItem)
		{
			int lastIndex = mItemList.size() - 1;

			// 若列表最后一项不是文件则不执行下面代码
			if(!((FileItem) mItemList.get(lastIndex)).file.isFile())
			{
				return;
			}
			
			multiSelectMode = !multiSelectMode;
			VoiceOutput.getInstance().speakNow(
					getString(multiSelectMode ? R.string.switch_to_multi_sel
										: R.string.exit_multi_select_m));

			if (multiSelectMode)
			{
				// Turning multi-select on inserts the select-all command at row 0; turning it off
				// removes row 0, which is that command.
				mItemList.add(0, new ListItem(R.string.select_all,
						getString(R.string.select_all)));
			}
			else
			{
				mItemList.remove(0);
			}

			// 取消选择所有内容
			for (MenuEntry e : mItemList)
			{
				if (e instanceof FileItem)
				{
					FileItem item = (FileItem) e;
					item.selected = false;
				}
			}
			selectedCount = 0;
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Holding the key produces repeated key-down events; the tenth counts as a long press,
		// which fires once until the key is released.
		if(keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode())
		{
			keyPressCount++;
			if(keyPressCount >= 10 && !longPressTriggered)
			{
				longPressTriggered = true;
				ClipboardUtil.playEffect(ClipboardUtil.EffectType.EFFECT_TYPE_NAV_RIGHT);
				
				// In multi-select the long press reports how many files are marked and, if any
				// are, leaves the import menu to open on key-up; outside multi-select it turns
				// multi-select on.
				if(multiSelectMode)
				{
					int count = countSelected();
					if(count == 0)
					{
						VoiceOutput.getInstance().speak(getString(R.string.you_have_not_select));
					}
					else
					{
						VoiceOutput.getInstance().speak(getString(R.string.book_selected_count_w, count));
						selectionPending = true;
					}
				}
				else
				{
					toggleMultiSelect();
				}
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode())
		{
			// Key-up after a long press is consumed so the base class does not treat it as a
			// click.
			if(longPressTriggered)
			{
				if(selectionPending)
				{
					importSelected();
				}

				keyPressCount = 0;
				longPressTriggered = false;
				selectionPending = false;
				return true;
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_DEL)
		{
			// The delete key toggles multi-select, and its key-up still reaches the base class.
			toggleMultiSelect();
		}
		
		// Any other release clears the long-press state, so the next press starts counting from 0.
		keyPressCount = 0;
		longPressTriggered = false;
		selectionPending = false;
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * A list row for one file or folder; customName replaces the file name for volume rows, and
	 * selected holds the multi-select mark.
	 */
	class FileItem extends MenuEntry
	{
		boolean selected = false;
		File file;
		String customName = null;

		public FileItem(File file)
		{
			this.file = file;
		}
		
		public FileItem(File file, String name)
		{
			this.file = file;
			this.customName = name;
		}
		
		@Override
		protected String getItem()
		{
			// Volume rows show their card label; all other rows show the bare file name.
			return customName != null ? customName : file.getName();
		}

		@Override
        protected String getSpeakString()
        {
            StringBuilder builder = new StringBuilder();
	        // Folders speak the word for directory plus their name, or just the card label for
	        // volumes; files speak their name and size and, in multi-select, whether they are
	        // marked.
	        if(file.isDirectory())
	        {
	            if(customName == null)
	            {
	                builder.append(FileExplorer.this.getString(R.string.directory));
	                builder.append(file.getName());
	            }
	            else
	            {
	                builder.append(customName);
	            }
	        }
	        else
	        {
	            builder.append(file.getName());
	            builder.append(FileExplorer.this.getString(R.string.size));
	            builder.append(FormatUtil.formatSize(FileExplorer.this, file.length()));
	            if(multiSelectMode)
	            {
	                builder.append(selected ? FileExplorer.this.getString(R.string.selected)
	                        : FileExplorer.this.getString(R.string.not_selected));
	            }
	        }
	        
	        return builder.toString();
        }

        @Override
		protected int getIconResourceId()
		{
			if (file.isDirectory())
			{
				return R.drawable.ic_launcher_folder;
			}
			
			// The icon is chosen from the display name; 0 is returned when the file is neither a
			// book nor music.
			String filename = getItem();
			if(isBookFile(filename))
			{
				return R.drawable.icon_book;
			}
			else if(isMusicFile(filename))
			{
				return R.drawable.ic_mp_song_playback;
			}

			return 0;
		}

		@Override
		protected String getDescription()
		{
			if (file.isDirectory())
			{
				// Volume rows describe themselves by absolute path, and plain folders by the word
				// for directory; files that are neither music nor books show their last-modified
				// time.
				return customName != null ? file.getAbsolutePath() : getString(R.string.directory);
			}
			else
			{
				String filename = getItem();
				if(isMusicFile(filename))
				{
					return getString(R.string.music_file);
				}
				else if(isBookFile(filename))
				{
					StringBuilder builder = new StringBuilder(getString(R.string.bibliographic_file_1));
					if(multiSelectMode)
					{
						builder.append(selected ? getString(R.string.selected) : getString(R.string.not_selected));
					}
					return builder.toString();
				}
				else
				{
					StringBuilder builder = new StringBuilder(getString(R.string.other_files));
		            builder.append(FormatUtil.formatTime(FileExplorer.this, file.lastModified()));
					return builder.toString();
				}
			}
		}
		
		public void toggleSelection()
		{
			// Only regular files toggle, and only in multi-select; the shared counter moves with
			// the flag, e.g. marking a third file announces its name with count 3.
			if(!file.isFile())
			{
				return;
			}
			
			if(multiSelectMode)
			{
				selected = !selected;
				selectedCount = selected ? ++selectedCount : --selectedCount;
				VoiceOutput.getInstance().speak(selected ? 
						getString(R.string.select, file.getName(), selectedCount) : 
							getString(R.string.uncheck, file.getName(), selectedCount));
			}
		}
	}
	
	/**
	 * Starts a new BookSearchTask and replaces searchTask; an empty File array is passed because
	 * doInBackground ignores its parameters.
	 */
	private void startSearch(String keyword)
	{
		VoiceOutput.getInstance().speakNow(getString(R.string.searching));
		searchTask = new BookSearchTask(keyword);
		searchTask.execute(new File[] {});
	}
	
	@Override  
	protected void onResume()  
	{
		// Set before super.onResume() so the value is in place when the base class's resume code
		// runs.
		ifPlayEnterStringOnResume = BookVoiceConfig.checkContentRead(FileExplorer.this);
		super.onResume();
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		BookSpeaker.bindRemoteService(FileExplorer.this);
				
		Intent intent = getIntent();
		// A missing "InvokeType" extra gives 0, which closes the screen below with
		// RESULT_CANCELED.
		this.invokeType = intent.getIntExtra("InvokeType", 0);
        // 3: 按扩展名浏览
        if(this.invokeType == 3)
        {
            // Type 3 without a suffix cannot filter anything, so the caller gets RESULT_CANCELED.
            suffix = intent.getStringExtra("Suffix");
            if(suffix == null)
            {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        if(this.invokeType != 0)
        {        
            mListView.setLongClickable(true);  
            
            // A long press toggles multi-select; a swipe right opens the import menu, but only
            // while multi-select is on.
            mListView.setTouchActionListener(GestureHandler.LONG_PRESS, 
                    new GestureListeners.OnTouchActionListener(){
                @Override
                public void onTouchActionPerformed(MotionEvent event, GestureData.TouchInfo info)
                {
                    toggleMultiSelect();
                }
	        });
            mListView.setTouchActionListener(GestureHandler.SWIPE_RIGHT, 
                    new GestureListeners.OnTouchActionListener()
            {
                @Override
                public void onTouchActionPerformed(MotionEvent event, GestureData.TouchInfo info)
                {
                    if(multiSelectMode)
                    {
                        importSelected();
                    }
                }
            });
            
            // The volume list becomes level 1, which onBackPressed and promptAtSituation treat as
            // the top.
            ListTouchFormActivity.LevelInfo target = new ListTouchFormActivity.LevelInfo(null, mainItemClickListener, this.memoryCardLoader, this.memoryCardLoader);
            if(this.invokeType == 2 || this.invokeType == 5)
            {
                target.setStrings("", getString(R.string.bookfilelist_w));
            }
            notifyNewLevelEnter(this, target);
            // The caller's remembered folder (last book folder, music folder) opens above the cards.
            String remembered = intent.getStringExtra("TargetPath");
            // The remembered folder is pushed as level 2 only when the filter shows something in
            // it; otherwise the user starts at the volume list.
            File[] shown = remembered == null ? null : new File(remembered).listFiles(new FileNameFilter());
            if (shown != null && shown.length > 0)
            {
                DirectoryLoader dl = new DirectoryLoader(new File(remembered));
                ListTouchFormActivity.LevelInfo folder = new ListTouchFormActivity.LevelInfo(null, mainItemClickListener, dl, dl);
                folder.setStrings("", getString(R.string.bookfilelist_w));
                notifyNewLevelEnter(this, folder);
            }
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }

	}

	@Override
	public void onBackPressed()
	{
		VoiceOutput.getInstance().speakNow(
				getString(R.string.back));

		// At level 1, back closes the screen with RESULT_CANCELED; deeper, any search is cancelled
		// and the previous level is restored.
		if (mCurrentLevel == 1)
		{
			setResult(RESULT_CANCELED);
			this.finish();
		}
		else
		{
			if (searchTask != null)
			{
				searchTask.cancel(true);
			}
			
			// postOnCreate runs after going back unless the level being left is a command list
			// headed by a ListItem with multi-select off.
			if(mItemList.size() > 0 
					&& !multiSelectMode
					&& mItemList.get(0) instanceof ListItem)
			{
				notifyBackToPreviousLevel(this);
			}
			else
			{
				notifyBackToPreviousLevel(this);
				this.postOnCreate();
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	    {
	    super.onRestoreInstanceState(savedInstanceState);
	    // After a state restore the screen closes instead of rebuilding its levels.
	    finish();
	    }

	@Override
	protected void promptAtSituation(int situation, int action, int touchActionId)
	{
        // At level 1 the spoken count includes the search and all-books rows, e.g. two cards while
        // opening books give 4; types 3 and 4 get no prompt at any level.
        if(mCurrentLevel == 1)
		{
            switch(invokeType)
            {
            case 1: // 播放音乐
            case 2: // 打开图书
            case 5: // 导入图书
            VoiceOutput.getInstance().speakPrompt(this,
            		getString(R.string.directory_file_list_dirs, mItemList.size()));
                    break;
            default:
                    break;
            }
		}
		else
		{
            switch(invokeType)
            {
            case 1: // 播放音乐
            VoiceOutput.getInstance().speakPrompt(this,
            		getString(R.string.directory_file_list_musics, mItemList.size()));
                    break;
            case 2: // 打开图书
            case 5: // 导入图书
            VoiceOutput.getInstance().speakPrompt(this,
            		getString(R.string.directory_file_list_books, mItemList.size()));
                    break;
            default:
                    break;
            }
		}
	}
}
