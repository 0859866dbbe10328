/*
 * Holds the reading-voice settings in statics that BookSpeaker reads on every speak: the main
 * preference with its engine and prefixes, and two sub-voice preferences with enable flags. The
 * static initializer runs once, on first use of the class. When no engine has been stored yet, it
 * copies older settings into the default preference. It then loads both sub-voice configs and
 * their flags from that preference's SharedPreferences and attaches handlers that save changes
 * back. The other helpers cover a number-input dialog, speaking one character, appending text to a
 * file, and a reference to the content reader.
 */
package com.elvator.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;

import com.elvator.book.kc.R;
import com.elvator.common.CommonUtil;
import com.elvator.common.SettingStore;
import com.elvator.common.VoiceOutput;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class BookVoiceConfig {
    public static InVoicePreference currentPreference;
    public static InVoiceEngine currentEngine;
    public static String prefix;
    public static String cnPrefix;
    public static String enPrefix;
    public static String iflytekPrefix;
    private static BookContentRead bookContentRead;

    public static BookContentRead getBookContentRead() {
		return bookContentRead;
	}
    
    /**
     * Returns true when no content reader is registered; otherwise it opens the BookContentRead
     * activity and returns false.
     */
    public static boolean checkContentRead(Context context) {
    	if (BookVoiceConfig.getBookContentRead() == null) {
    		return true;
    	}
    	else {
    		context.startActivity(new Intent(context, BookContentRead.class));
    		return false;
    	}
    }

	/**
	 * Example: "notes.txt" gives "notes"; a name with no dot, or only a leading dot such as
	 * ".cfg", gives "".
	 */
	public static String getFileBaseName(File file) {
    	String fileName = file.getName();
    	int dotIndex = fileName.lastIndexOf(".");
    	if (dotIndex == -1 || dotIndex <= 0)
    		return "";
    	else
    		return fileName.substring(0, dotIndex);
    }
    
    /**
     * The validator returns null for a valid number from 1 to maxNum. With maxNum 20, "0" or "21"
     * gets the range message, and "abc" fails parsing and gets the input-error message.
     */
    public static void showNumberInput(final Activity activity, InputDialog.IInputHandler handler, final int maxNum) {
    	InputDialog.openInput(activity, activity.getString(R.string.please_enter_the_nu_1),
    			null, null, InputType.TYPE_CLASS_NUMBER, new Validator() {
    		public String isValid(String input) {
    			try {
    				int num = Integer.parseInt(input);
    				if (num < 1 || num > maxNum) {
        				return activity.getString(R.string.invalid_input_plea_1, maxNum);
        			}
        			else {
        				return null;
        			}
    			} catch (Exception e) {
    				e.printStackTrace();
    				return activity.getString(R.string.input_error_please);
    			}
    		}
    		public int getMaxLength() {
    			return -1;
    		}
    		public String getLimitString() {
    			return activity.getString(R.string.input_range_is_1_to, maxNum);
    		}
    		public boolean isMultiLine() {
    			return false;
    		}
        }, handler);
    }    
    
    public static void setBookContentRead(BookContentRead bookContentRead) {
		BookVoiceConfig.bookContentRead = bookContentRead;
	}
    
    /**
     * reloadPrefix must run first, because the prefix, cnPrefix and enPrefix values are read from
     * InVoiceHelper, not from the preference.
     */
    public static void setCurrentPreference(InVoicePreference preference) {
    	InVoiceHelper.reloadPrefix(preference);
	    currentPreference = preference;
        currentEngine = currentPreference.getInVoiceEngine();
        currentPreference.getThirdTtsName();
        prefix = InVoiceHelper.getPrefix();
        cnPrefix = InVoiceHelper.getCNPrefix();
        enPrefix = InVoiceHelper.getENPrefix();
        iflytekPrefix = currentPreference.getIflytekTtsPrefix();		
		
	}	
    
    /**
     * Speaks the character's explanation when one exists; otherwise it speaks the character and
     * then sends the service an intent that carries the character.
     */
    public static void speakCharacter(final Character c) {
		if (c == null) return;
        String value = CommonUtil.getCharExplanation(BookApplication.instance, c, true, true, true);
        if(value != null) {
        	VoiceOutput.getInstance().speak(value);
        }
        else {
        	VoiceOutput.getInstance().speakThen(c + "[p500]", new Runnable() {
        		@Override
        		public void run() {
        			Intent intent = VoiceOutput.getServiceIntent();
        			intent.putExtra("speakNowWithExplanation", String.valueOf(c));
        			BookApplication.instance.startService(intent);        			
        		}
        	});
        }

    }	
    
	public static final InVoicePreference defaultPreference;
    public static final BookInVoicePreference sub0Preference, sub1Preference;
    public static boolean sub0Enabled, sub1Enabled;
    
	static {
	    defaultPreference = new InVoicePreference(BookApplication.instance, false);
	    // -1 means no engine ordinal is stored yet. The engine then comes from use_thirdparty_tts,
	    // and the older values are copied with their fallbacks, for example speed 6, volume 8 and
	    // pitch 5.
	    if (defaultPreference.getInt(defaultPreference.PRE_INVOICE_ORDINAL, -1) == -1) {// 首次使用无记录的讯飞老用户
            boolean useThirdPartyEngine =SettingStore.getInstance().get("use_thirdparty_tts", false);
            defaultPreference.setInVoiceEngine ( useThirdPartyEngine ? InVoiceEngine.ThirdVoice : InVoiceEngine.IflytekVoice );
            int speed = SettingStore.getInstance().get("IvTTSSPEEDValue_b", 6);
            int volume = SettingStore.getInstance().get("IvTTSVOLUMEValue_b", 8);
            int pitch = SettingStore.getInstance().get("IvTTSPITCHValue_b", 5);
            int readDigit = SettingStore.getInstance().get("IvTTSREADDIGIT_b", 0);
            int readWord = SettingStore.getInstance().get("IvTTSREADWORD_b", 0);
            int veMode = SettingStore.getInstance().get("IvTTSVEMODE_b", 0);
            int role = SettingStore.getInstance().get("IvTTSROLEValue_b", 3);
            int speakStyle = SettingStore.getInstance().get("IvTTSSPEAKSTYLE_b", 1);
            defaultPreference.putInt(defaultPreference.PRE_ROLE, role);
            defaultPreference.putInt(defaultPreference.PRE_SPEED, speed);
            defaultPreference.putInt(defaultPreference.PRE_VOLUME, volume);
            defaultPreference.putInt(defaultPreference.PRE_PITCH, pitch);
            defaultPreference.putInt(defaultPreference.PRE_NUMBER, readDigit);
            defaultPreference.putInt(defaultPreference.PRE_WORD, readWord);
            defaultPreference.putInt(defaultPreference.PRE_EFFECT, veMode);
            defaultPreference.putInt(defaultPreference.PRE_STYLE, speakStyle);
        }		
		// The same SharedPreferences store holds both sub-voice configs and their enable flags.
		SharedPreferences sp = defaultPreference.sp;
		
		// Both are built with handlers that do nothing. The saving handlers below are attached
		// afterwards; from then on, each config change is committed back under its key.
		sub0Preference = new BookInVoicePreference(BookApplication.instance, sp.getString("sub0InVoiceConf", null), config -> {
				//无操作
		} );
		sub1Preference = new BookInVoicePreference(BookApplication.instance, sp.getString("sub1InVoiceConf", null), config -> {
				//无操作
		} );
		sub0Preference.setHandler( config -> {
				BookInVoicePreference preference = ( BookInVoicePreference) config;
				sp.edit().putString("sub0InVoiceConf", preference.getReadConf() ).commit();
		} );
		sub1Preference.setHandler( config -> {
				BookInVoicePreference preference = ( BookInVoicePreference) config;
				sp.edit().putString("sub1InVoiceConf", preference.getReadConf() ).commit();
		} );
		// Both flags default to false when nothing is stored.
		sub0Enabled = sp.getBoolean("sub0InVoiceEnableConf", false);
		sub1Enabled = sp.getBoolean("sub1InVoiceEnableConf", false);		
    }
    
    /**
     * Updates the flag in memory and commits it at once; BookSpeaker reads the static flag on its
     * next speak.
     */
    public static void setSub0Enabled( boolean sub0Enabled ){
    	BookVoiceConfig.sub0Enabled = sub0Enabled;
		defaultPreference.sp.edit().putBoolean("sub0InVoiceEnableConf", sub0Enabled).commit();    	
    }

    public static void setSub1Enabled( boolean sub1Enabled ){
    	BookVoiceConfig.sub1Enabled = sub1Enabled;
		defaultPreference.sp.edit().putBoolean("sub1InVoiceEnableConf", sub1Enabled).commit();
    }
    
    /**
     * Changes music playback only when the application reports music as enabled.
     */
    public static void setMusicPlayingIfReady( boolean playing ){
        if( BookApplication.getInstance().isMusicEnabled()) BookSpeaker.getInstance().setMusicPlaying( playing );
    }
    
    /**
     * Opens the file in append mode and writes the string as given, adding no newline; errors are
     * printed, and the writer is closed in every case.
     */
    public static void appendToFile( String s, String path ){
		BufferedWriter bw = null;
		try {
			File file = new File(path);
			bw = new BufferedWriter(new FileWriter( file , true));
			bw.write( s );
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( bw != null ) try {
				bw.close();
			} catch (Exception e) {
			}
		}
    }
}
