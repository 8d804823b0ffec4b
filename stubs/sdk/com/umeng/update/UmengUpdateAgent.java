// A plain stand-in for the Umeng update SDK (UmengUpdateAgent), which is not available here:
// no registry serves it. An update check always reports "no update" (status 1) to the listener,
// later on the main thread as the SDK's own check would.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static UmengUpdateListener updateListener;

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(1, null);
				}
			}
		});
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/**
	 * Shows nothing; the SDK shows its update dialog here.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse info) {
	}
}
