/*
 * Static helpers for an Android app: a home-screen shortcut that is only installed after a
 * launcher lookup reports none, soft-keyboard and status-bar helpers, HTML string cleanup, request
 * signing, version parsing, and mapping numeric subject IDs to Chinese subject names. addShortcut
 * runs checkShortcut off the calling thread, and checkShortcut falls back to
 * getAuthorityFromPermission when the default launcher provider gives no cursor. The subject
 * predicates use the same ID groups as the getSubjectNameByID switch.
 */
package com.jalrevex.math.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Lists;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressLint("InlinedApi")
public class Utils extends com.zyt.common.Utils {

	/**
	 * Results of checkShortcut: MISC_SHORTCUT means the launcher could not be queried or counted,
	 * and addShortcut treats it like HAS_SHORTCUT, so the shortcut is only broadcast on a definite
	 * NO_SHORTCUT.
	 */
	public static final int NO_SHORTCUT = -1;
	public static final int MISC_SHORTCUT = 0;
	public static final int HAS_SHORTCUT = 1;
	
	public static final String SUBJECT_MATH = "数学";
	public static final String SUBJECT_PHYSICS = "物理";
	public static final String SUBJECT_CHEMISTRY = "化学";
	public static final String SUBJECT_BIOLOGY = "生物";
	public static final String SUBJECT_CHINESE = "语文";
	public static final String SUBJECT_ENGLISH = "英语";
	public static final String SUBJECT_HISTORY = "历史";
	public static final String SUBJECT_GEOGRAPHY = "地理";
	public static final String SUBJECT_POLITICS = "政治";
	public static final String SUBJECT_COMPOSITION = "作文";
	
	/**
	 * Runs on TrackAsyncTask's parallel executor and uses the application context, so the caller's
	 * context is not held by the task. The "duplicate" extra asks the launcher not to create a
	 * second copy.
	 */
	public static void addShortcut(final int iconId, final Class<?> activityClass) {
		TrackAsyncTask.executeParallel(new Runnable() {
			@Override
			public void run() {
				Application application = JalrevexApplication.getInstance();
				Context context = application.getApplicationContext();

				int shortcutState = checkShortcut(context);
				if (shortcutState == HAS_SHORTCUT || shortcutState == MISC_SHORTCUT) {
					return;
				}

				String name = context.getString(R.string.app_name);
				
				Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				// 快捷方式名称  
			    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);  
			    shortcut.putExtra("duplicate", false); // 不允许重复创建  
			      
			    Intent shortcutIntent = new Intent(context, activityClass);  
			    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			    
			    Parcelable iconResource = Intent.ShortcutIconResource.fromContext(context, iconId);  
			    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);  
			      
			    context.sendBroadcast(shortcut);  
			}
		});
	}

	/**
	 * Counts launcher favorites whose title equals the app name: HAS_SHORTCUT if any row matches,
	 * NO_SHORTCUT if the cursor is empty, and MISC_SHORTCUT if no cursor can be obtained or its
	 * count throws.
	 */
	private static int checkShortcut(Context context) {
		int result = MISC_SHORTCUT;

		String uriStr = hasFroyo() ? "content://com.android.launcher2.settings/favorites?notify=true" : "content://com.android.launcher.settings/favorites?notify=true";
		String title = context.getString(R.string.app_name);

		Uri contentUri = Uri.parse(uriStr);
		Cursor c = context.getContentResolver().query(contentUri, null, "title=?", new String[] { title }, null);

		if (c == null) {
			// When the default launcher authority returns no cursor, it looks for any installed
			// provider guarded by the launcher read or write settings permission and queries that
			// authority instead.
			String launcherAuthority = getAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS", "com.android.launcher.permission.WRITE_SETTINGS");
			if (launcherAuthority != null) {
				contentUri = Uri.parse("content://" + launcherAuthority + "/favorites?notify=true");
				try {
					c = context.getContentResolver().query(contentUri, null, "title=?", new String[] { title }, null);
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		if (c != null) {
			try {
				result = c.getCount() > 0 ? HAS_SHORTCUT : NO_SHORTCUT;
			} catch (Exception e) {
				// keep MISC_SHORTCUT when the count cannot be read
			} finally {
				// The cursor is closed on both the success and the exception path.
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the authority of the first provider whose read or write permission equals one of the
	 * given permissions, or null. Packages are scanned in installed-package order, and within a
	 * package the permissions are tried in argument order, so an earlier package wins even if it
	 * only matches the write permission.
	 */
	private static String getAuthorityFromPermission(Context context, String... permissions) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packInfos = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (Lists.isEmpty(packInfos)) {
			return null;
		}

		for (PackageInfo info : packInfos) {
			ProviderInfo[] providers = info.providers;
			if (providers == null || providers.length == 0) {
				continue;
			}

			for (String permission : permissions) {
				for (ProviderInfo provider : providers) {
					if (permission.equals(provider.readPermission)) {
						return provider.authority;
					}
					if (permission.equals(provider.writePermission)) {
						return provider.authority;
					}
				}
			}
		}
		return null;
	}
	
	public static void showSystemKeypad(Context context, View input, boolean show) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		// If the input is not the active input-method target, showSoftInput would not apply to it,
		// so the keyboard is toggled globally instead. Focus is requested afterwards in both
		// cases.
		if (show) {
			if (!imm.isActive(input)) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			} else {
				imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
			}
			input.requestFocus();
		} else {
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}
	
	public static int getStatusBarHeight(Activity activity) {
		Rect rect = new Rect();
		View decorView = activity.getWindow().getDecorView();
		// The top of the window's visible frame is taken as the status bar height.
		decorView.getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}
	
	/**
	 * Null, empty and whitespace-only strings all count as empty.
	 */
	private static boolean isEmpty(String subject) {
		if (subject == null || "".equals(subject.trim())) {
			return true;
		}
		return false;
	}
	
	public static String filter(String content) {
		if (isEmpty(content)) return content;
		
		// Strips contenteditable="true" and contenteditable='true' attributes. Null or blank input
		// is returned unchanged.
		content = content.replaceAll("contenteditable=\\\"true\\\"", "");
		content = content.replaceAll("contenteditable='true'", "");
		
		return content;
	}
	
	public static String replaceQuote(String content) {
		if (isEmpty(content)) return content;
		// Escapes each double quote with a backslash, e.g. a"b becomes a\"b.
		return content.replaceAll("\"", "\\\\\"");
	}
	
	/**
	 * Unknown IDs fall back to the math name, so any unmatched number, including 0, yields
	 * SUBJECT_MATH. 99 reaches the default label, which only breaks, so the composition name is
	 * kept.
	 */
	public static String getSubjectNameByID(int subjectId) {
		String subjectName = SUBJECT_MATH;
		switch (subjectId) {
			case 10:
			case 30:
			case 20:
				subjectName = SUBJECT_MATH;
				break;
			case 31:
			case 21:
				subjectName = SUBJECT_PHYSICS;
				break;
			case 32:
			case 22:
				subjectName = SUBJECT_CHEMISTRY;
				break;
			case 33:
			case 23:
				subjectName = SUBJECT_BIOLOGY;
				break;
			case 14:
			case 34:
			case 24:
				subjectName = SUBJECT_CHINESE;
				break;
			case 36:
			case 26:
			case 16:
				subjectName = SUBJECT_ENGLISH;
				break;
			case 38:
			case 28:
				subjectName = SUBJECT_HISTORY;
				break;
			case 35:
			case 25:
				subjectName = SUBJECT_GEOGRAPHY;
				break;
			case 37:
			case 27:
				subjectName = SUBJECT_POLITICS;
				break;
			case 99: // 作文
				subjectName = SUBJECT_COMPOSITION;
			default:
				break;
		}
		return subjectName;
	}
	
	/**
	 * Builds the digest input from keys in sorted order, skipping pairs whose key or value is
	 * empty, and joins them with no separator. For example, {b=2, a=1, c=""} gives "a=1b=2". The
	 * fixed prefix and "from=android" are placed in front before hashing with SHA1Utils. It
	 * returns null only if UTF-8 encoding is reported unsupported.
	 */
	public static String sign(Map<String, String> params)
	{
		List<String> sortedKeys = Lists.newArrayList(params.size());
		sortedKeys.addAll(params.keySet());
		Collections.sort(sortedKeys);
		
		String prev = "";
		int counter = 0;
		while (counter < sortedKeys.size())
		{
			String currKey = sortedKeys.get(counter);
			++counter;
			
			if (TextUtils.isEmpty(currKey))
			{
				continue;
			}
			
			String currValue = params.get(currKey);
			if (TextUtils.isEmpty(currValue))
			{
				continue;
			}
			
			prev += currKey + "=" + currValue;
		}
		
		String keysignature = "SIGN_SECRET_PLACEHOLDER" + "from=android" + prev;
		
		SHA1Utils utils = new SHA1Utils();
		try {
			return utils.getDigestOfString(keysignature.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
	
	/**
	 * Returns null when the package info lookup throws.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		
		try {
			//获取程序的包信息
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packInfo.versionName;//获取版本号
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionName;
	}
	
	/**
	 * Packs each dot-separated part into its own 16-bit field, starting at bit 48. For example,
	 * "1.2.3" gives (1<<48)+(2<<32)+(3<<16). Missing parts stay zero, so "1.2" compares below
	 * "1.2.1". A non-numeric part throws NumberFormatException.
	 */
	public static long loadClientVersion(String versionInfo) {
		String [] versionCodes = versionInfo.split("\\.");
		long versionCode = 0;
		
		for(int i = 0; i < versionCodes.length; i++) {
			versionCode += Long.parseLong(versionCodes[i]) << ((3 - i) * 16); 
		}
		return versionCode;
	}
	
	/**
	 * Throws NumberFormatException if the string is not an integer.
	 */
	public static String getSubjectNameByID(String subjectId) {
		return getSubjectNameByID(Integer.parseInt(subjectId));
	}
	
	/**
	 * Each is* check below accepts exactly the IDs that the getSubjectNameByID switch maps to that
	 * subject.
	 */
	public static boolean isBiology(int subjectId) {
		return subjectId == 33 || subjectId == 23;
	}
	
	public static boolean isChemistry(int subjectId) {
		return subjectId == 32 || subjectId == 22;
	}
	
	public static boolean isChinese(int subjectId) {
		return subjectId == 34 || subjectId == 24 || subjectId == 14;
	}
	
	public static boolean isComposition(int subjectId) {
		return subjectId == 99;
	}
	
	public static boolean isEnglish(int subjectId) {
		return subjectId == 36 || subjectId == 26 || subjectId == 16;
	}
	
	public static boolean isGeography(int subjectId) {
		return subjectId == 35 || subjectId == 25;
	}
	
	public static boolean isHistory(int subjectId) {
		return subjectId == 38 || subjectId == 28;
	}
	
	public static boolean isMath(int subjectId) {
		return subjectId == 30 || subjectId == 20 || subjectId == 10;
	}
	
	public static boolean isPhysics(int subjectId) {
		return subjectId == 31 || subjectId == 21;
	}
	
	public static boolean isPolitics(int subjectId) {
		return subjectId == 37 || subjectId == 27;
	}
}
