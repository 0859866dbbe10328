/*
 * Uploads crash stack traces left in the app's files directory, then makes sure a CrashHandler is
 * the default uncaught-exception handler. install() records the context and app details in
 * ReportConfig, which listStackTraces() and sendStackTraces() read, so it must run first. The
 * pending files are listed once and the list is cached in stackFiles. Each file is posted as a
 * form to ReportConfig.reportUrl along with device details. Files posted before the first failure
 * are then deleted.
 */
package crash.report;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.elvator.common.ClipboardUtil;

import device.info.DeviceIdentity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CrashReporter {
	private static Context context;
	private static String[] stackFiles;
	
	private static String deviceInfo(){
		return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
	}
	
	/**
	 * Returns whether any .stacktrace files were waiting. This is decided on the calling thread
	 * before the upload starts; the upload and the handler install then run on a new thread.
	 */
	public static boolean install(final Context context){
		CrashReporter.context=context;
		ReportConfig.appVersion = ClipboardUtil.getAppVersion(context, context.getPackageName());
		ReportConfig.packageName = context.getPackageName();
		ReportConfig.filesPath = context.getFilesDir().getAbsolutePath();
		ReportConfig.phoneModel = Build.MODEL;
		ReportConfig.androidVersion = Build.VERSION.RELEASE;
		boolean hasWaitingReports = listStackTraces().length > 0;
		new Thread() {
			public void run() {
				sendStackTraces();
				UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
				// The instanceof check keeps a repeated install() from wrapping one CrashHandler
				// inside another; the previous handler is passed to the new one.
				if (!(handler instanceof CrashHandler)) {
					Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(handler));
				}
			};
		}.start();
		return hasWaitingReports;
	}
	
	/**
	 * The directory is listed only on the first call, and mkdir() creates it if it is absent.
	 * Later calls, including the one in sendStackTraces' cleanup, return the same array, so the
	 * indexes used for deletion match those used for upload.
	 */
	private static String[] listStackTraces() {
		if(stackFiles!=null){
			return stackFiles;
		}
		File path = new File(ReportConfig.filesPath + "/");
		path.mkdir();
		stackFiles=path.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		});
		return stackFiles;
	}
	
	public static void sendStackTraces() {
		int iFile = 0;
		try {
			String[] files = listStackTraces();
			if (files != null && files.length > 0) {
				String appVersion = "";
				for (iFile = 0; iFile < files.length; iFile++) {
					String file = ReportConfig.filesPath + "/" + files[iFile];
					// The package version is the part of the file name before the first '-', so a
					// name such as "3.1-x.stacktrace" gives "3.1".
					appVersion = files[iFile].split("-")[0];
					StringBuilder contents = new StringBuilder();
					contents.append(deviceInfo() + "," + android.os.Build.VERSION.SDK_INT).append(System.getProperty("line.separator"));
					// The IMEI and Wi-Fi MAC lines are added only when install() has already set
					// context.
					if (context != null) {
						WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						contents.append("IMEI:" + DeviceIdentity.getImei(context)) 
						.append(System.getProperty("line.separator"));
						if (wm.getConnectionInfo() != null)
							contents.append("MacAddress:" + wm.getConnectionInfo().getMacAddress())
							.append(System.getProperty("line.separator"));
					}
					String phone = null, androidVersion = null;
					BufferedReader input = new BufferedReader(new FileReader(file));
					String line = null;
					
					// The first two lines of a stack trace file hold the Android version and the phone model
					while ((line = input.readLine()) != null) {
						if(androidVersion==null){
							androidVersion=line;
							continue;
						}
						if(phone==null){
							phone = line;
							continue;
						}
						contents.append(line).append(System.getProperty("line.separator"));
					}
					input.close();
					
					String reportContent = contents.toString();
					HttpURLConnection conn = (HttpURLConnection) new URL(ReportConfig.reportUrl)
							.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// If the file had fewer than two lines, phone or androidVersion stays null and
					// String.valueOf sends the text "null".
					String requestBody = "package_name=" + URLEncoder.encode(ReportConfig.packageName, "UTF-8") + "&package_version=" + URLEncoder.encode(appVersion, "UTF-8")
							+ "&phone_model=" + URLEncoder.encode(String.valueOf(phone), "UTF-8") + "&android_version=" + URLEncoder.encode(String.valueOf(androidVersion), "UTF-8")
							+ "&stacktrace=" + URLEncoder.encode(reportContent, "UTF-8");
					OutputStream os = conn.getOutputStream();
					byte[] data = requestBody.getBytes("UTF-8");
					os.write(data);
					os.close();
					// Only a report the server took counts as sent; this one and the rest are kept.
					if (conn.getResponseCode() / 100 != 2) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Only the reports sent before a failure are deleted; the rest wait for the next start.
				String[] files = listStackTraces();
				// After a break, iFile is the index of the rejected file. With three files and a
				// failure on the second, only the first is deleted; after a full pass iFile equals
				// files.length and every file is deleted.
				for (int i = 0; i < iFile; i++)
					new File(ReportConfig.filesPath + "/" + files[i]).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
