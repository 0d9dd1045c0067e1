/*
 * Static helpers for the updater: string emptiness, splitting on a separator, and the external
 * storage state and path.
 */
package com.elraria.lookup.updater;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class CommonHelper {

	public static boolean isStringEmpty(String str) {
		return str == null || str.length() <= 0;
	}
	
	/**
	 * Splits at every occurrence of sub. Empty leading or inner parts are kept only when
	 * isIncludeEmpty is true, but the part after the last separator is always added. For example,
	 * "a;;;;b" on ";;" gives [a, b], or [a, "", b] when including empties.
	 */
	public static List<String> splitStr(String parent, String sub, boolean isIncludeEmpty) {
		List<String> strList = new ArrayList<String>();
		int offset = 0;
		
		while (true) {
			int pos = parent.indexOf(sub, offset);
			if (pos == -1) {
				strList.add(parent.substring(offset));
				break;
			}
			
			if (isIncludeEmpty || pos > offset) {
				strList.add(parent.substring(offset, pos));
			}
			
			offset = pos + sub.length();
		}
		
		return strList;
	}
	
	public static boolean checkSDCard(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static String getSdCardPath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Ensures a trailing slash so callers can append a file name directly.
		if (path.charAt(path.length() - 1) != '/') {
			path = path + "/";
		}
		return path;
	}
}
