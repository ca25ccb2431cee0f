package cn.com.wewin.data;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's print-statistics SDK, which can't be had here: it only logs each
 * report that Print makes after a print.
 */
public class DataUtil {
	public static void handlData(Context context, String labelType, String count, String deviceName, String pluginName) {
		Log.i("DataUtil", context + " " + labelType + " " + count + " " + deviceName + " " + pluginName);
	}
}
