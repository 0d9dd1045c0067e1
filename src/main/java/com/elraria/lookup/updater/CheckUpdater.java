/*
 * Checks a remote version descriptor on a background thread, compares its version number with the
 * installed package's versionCode, and offers to download and install a newer package. Worker
 * threads report back only by posting empty messages to the supplied Handler. handleMessage
 * interprets those messages, so they must be routed back to it: it dismisses the waiting dialog,
 * shows the update prompt or a toast, or verifies and launches the downloaded package. The
 * descriptor also names the next descriptor URL, which is persisted in preferences and read by
 * later instances. startUpdate downloads from the package URL that an earlier successful
 * checkVersion stored.
 */
package com.elraria.lookup.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.elraria.lookup.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class CheckUpdater {

	private static final String DEFAULT_URL = "https://updates.example/update/lookup_update";
	
	/**
	 * Preference key holding the descriptor URL; when the key is absent the constructor falls back
	 * to DEFAULT_URL.
	 */
	private static final String URL_VERSION = "version_url";
	
	/**
	 * Private what-codes that the worker threads post to mHandler and handleMessage dispatches on.
	 */
	private static final int HAS_NEW_VERSION = 101;
	private static final int NO_NEW_VERSION = 102;
	private static final int APK_DOWNLOAD_DONE = 103;
	
	/**
	 * Filled by retrieveInfo from the descriptor; mServerApkUrl stays null until a check has
	 * parsed successfully.
	 */
	private String mServerApkUrl;
	private String mServerNextConfigUrl;
	private int mServerVersion;
	/**
	 * Stays 0 if the package lookup in the constructor fails, so any positive server version then
	 * counts as newer.
	 */
	private int mCurrentVersion;
	private AlertDialog mWaitingDlg;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Set on each checkVersion call, so the most recent caller decides whether a "no update" toast
	 * appears.
	 */
	private boolean mShowMsg;
	private String mUrl;
	private PreferencesWrapper mPreference = null;
	/**
	 * Guards lazy creation, showing and dismissing of the single waiting dialog.
	 */
	private Object mWaitingLock = new Object();
	
	public CheckUpdater(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		PackageManager mgr = mContext.getPackageManager();
		try {
			PackageInfo info = mgr.getPackageInfo(mContext.getPackageName(), 0);
			mCurrentVersion = info.versionCode;
		} catch (NameNotFoundException e) {
		}
		
		mPreference = new PreferencesWrapper(context);
		// Read once here, so a next URL saved by a later check is used only by instances created
		// afterwards.
		mUrl = mPreference.getStringValue(URL_VERSION, DEFAULT_URL);
	}
	
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case HAS_NEW_VERSION: {
			dismissWaitingDlg();
			showUpdateDlg();
			break;
		}
		
		case NO_NEW_VERSION: {
			dismissWaitingDlg();
			if (mShowMsg) {
				Toast.makeText(mContext, R.string.no_update, Toast.LENGTH_SHORT).show();
			}

			break;
		}
		
		case APK_DOWNLOAD_DONE: {
			// start package installer here
			String strApkPath = CommonHelper.getSdCardPath() + "nduoalookup.apk";
			// Installs only when the archive's package name equals this app's and its signatures
			// match the installed ones; otherwise the file is deleted and nothing is launched.
			if (!hasOwnSignature(strApkPath)) {
				new File(strApkPath).delete();
				break;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + strApkPath), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
			break;
		}
			
		default:
			break;
		}
	}
	
	/**
	 * Always posts exactly one of HAS_NEW_VERSION or NO_NEW_VERSION, even after an IOException, so
	 * a shown waiting dialog is always dismissed.
	 */
	public void checkVersion(final boolean showMsg) {
		mShowMsg = showMsg;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean hasUpdate = false;
				try {

					URL httpUrl = new URL(mUrl);
					HttpURLConnection httpConn = (HttpURLConnection)httpUrl.openConnection();
					httpConn.setDoInput(true);
					InputStream is = httpConn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
	                byte[] buffer = new byte[1024 * 8];
	                
	                int len = 0;
	                int count;
	                // A single read may return fewer bytes than asked, so reads repeat until end
	                // of stream or until the 8 KiB buffer is full; anything beyond 8 KiB is
	                // ignored.
	                while (len < buffer.length && (count = bis.read(buffer, len, buffer.length - len)) != -1) {
	                	len += count;
	                }
	                
	                bis.close();
	                is.close();
					
					// an empty response yields no content instead of a bad length
					String strContent = len > 0 ? new String(buffer, 0, len) : "";
					// Entries are separated by ";;" with empty entries dropped; retrieveInfo reads
					// them by position only.
					List<String> group = CommonHelper.splitStr(strContent, ";;", false);
					if (retrieveInfo(group)) {
						// Only a strictly greater server version counts; an equal or lower one
						// reports no update.
						hasUpdate = mServerVersion > mCurrentVersion;
						// A blank next URL leaves the stored descriptor URL unchanged.
						if (mServerNextConfigUrl.trim().length() > 0) {
							mPreference.setStringValueAndCommit(URL_VERSION, mServerNextConfigUrl.trim());
						}
					}

				} catch (IOException e) {

				}
				if (hasUpdate) {
					mHandler.sendEmptyMessage(HAS_NEW_VERSION);
				} else {
					mHandler.sendEmptyMessage(NO_NEW_VERSION);
				}
			}
		}).start();
	}
	
	
	
	public void showWaitingDlg() {
		synchronized (mWaitingLock) {
			if (mWaitingDlg == null) {
				mWaitingDlg = new AlertDialog.Builder(mContext)
				.setMessage(R.string.waiting)
				.create();
			}
			
			mWaitingDlg.show();
		}
	}
	
	public void dismissWaitingDlg() {
		synchronized (mWaitingLock) {
			if (mWaitingDlg != null && mWaitingDlg.isShowing()) {
				mWaitingDlg.dismiss();
			}
		}
	}
	
	private void showUpdateDlg() {
		AlertDialog updateDlg = new AlertDialog.Builder(mContext)
		.setTitle(R.string.check_update)
		.setMessage(R.string.update_available)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!startUpdate()) {
					Toast.makeText(mContext, R.string.no_sdcard_prompt, Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		
		updateDlg.show();
		
	}
	
	/**
	 * Returns false without downloading when external storage is not mounted; otherwise returns
	 * true at once, before the download ends. APK_DOWNLOAD_DONE is posted only when the agent
	 * returns a file, and with no listener a failed download produces no message.
	 */
	public boolean startUpdate() {
		if (!CommonHelper.checkSDCard()) {
			return false;
		}
		
		Toast.makeText(mContext, R.string.update_background, Toast.LENGTH_SHORT).show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpDownloadAgent agent = new HttpDownloadAgent(mContext);
				if (agent.download(mServerApkUrl, CommonHelper.getSdCardPath() + "nduoalookup.apk", null,
						null) != null) {
					mHandler.sendEmptyMessage(APK_DOWNLOAD_DONE);
				}
			}
		}).start();

		return true;
	}
	
	/**
	 * Arrays.equals compares element by element in order, so the archive must carry the same
	 * signatures in the same order; an installed package without signatures yields false.
	 */
	private boolean hasOwnSignature(String apkPath) {
		PackageManager mgr = mContext.getPackageManager();
		PackageInfo archive = mgr.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = mgr.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] ownSignatures = own.signatures;
			return ownSignatures != null && ownSignatures.length > 0
					&& Arrays.equals(ownSignatures, archive.signatures);
		} catch (NameNotFoundException e) {
			return false;
		}
	}
	
	private boolean retrieveInfo(List<String> group) {
		boolean success = false;
		try {
			// Each entry is split on ":=" keeping empty parts, and its second part is taken. For
			// example, "a:=12;;b:=X;;c:=" gives version 12, package URL "X" and next URL "". A
			// missing entry, a missing ":=" or a non-numeric version throws and returns false, but
			// fields assigned before the failure keep their new values.
			mServerVersion = Integer.parseInt(CommonHelper.splitStr(group.get(0), ":=", true).get(1));
			mServerApkUrl = CommonHelper.splitStr(group.get(1), ":=", true).get(1);
			mServerNextConfigUrl = CommonHelper.splitStr(group.get(2), ":=", true).get(1);
			success = true;
		} catch (Exception e) {
		}
		
		return success;
	}
}
