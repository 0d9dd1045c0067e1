/*
 * Scan screen. The scan button starts a background thread that walks the non-system packages and
 * keeps those whose manifest holds the SEND_SMS permission text and whose classes.dex holds one of
 * two encoded signatures. The thread posts progress and completion to mHandler. mKeepRunning
 * blocks a second scan and lets the cancel button stop the loop. When the scan ends, the handler
 * shows the hit count and a result button that opens MaliceList with the names and labels.
 */
package com.elraria.lookup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.elraria.lookup.updater.CheckUpdater;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Lookup extends Activity
{
	private static final int MSG_SCAN_APK=1;
	private static final int MSG_APK_FOUND=2;
	private static final int MSG_SCAN_DONE=3;
	private Button mScanButton;
	private Button mCancelButton;
	private Button mResultButton;
	private TextView mScanText;
	private TextView mScanResult;
	private TextView mTitleText;
	private CheckUpdater mUpdater;
	/**
	 * Volatile because the UI thread writes it while the scan thread reads it in its loop
	 * condition.
	 */
	private volatile boolean mKeepRunning=false;
	/**
	 * Package names of flagged apps; labelList holds their display labels at the same indices.
	 */
	private ArrayList<String> packageNameList=new ArrayList<String>();
	private ArrayList<String> labelList=new ArrayList<String>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mScanButton=(Button) findViewById(R.id.scan_btn);
        mCancelButton=(Button) findViewById(R.id.cancel_btn);
        mResultButton=(Button) findViewById(R.id.result_btn);
        mScanText=(TextView) findViewById(R.id.scan_type);
        mScanResult=(TextView) findViewById(R.id.scan_result);
        mTitleText=(TextView) findViewById(R.id.txt_title);
        
        mResultButton.setVisibility(View.GONE);
        mTitleText.requestFocus();
        
        mUpdater=new CheckUpdater(this,mHandler);
        
        mScanButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Ignores clicks while a scan is already running.
				if(mKeepRunning)
					return;
					
				mKeepRunning=true;
				
				mScanResult.setText("");
				packageNameList.clear();
				labelList.clear();
				// start scaning thread
				startScanThread();
				mScanButton.setEnabled(false);
				mScanButton.setText(R.string.scanning);
				mResultButton.setVisibility(View.GONE);
			}
		});
        
        mCancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				mKeepRunning=false;
			}
		});
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the case matched in onOptionsItemSelected.
		MenuItem checkUpdate = menu.add(Menu.NONE, 1, Menu.NONE, R.string.check_update);
		checkUpdate.setIcon(R.drawable.ic_menu_refresh);

		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
		case 1:
			mUpdater.showWaitingDlg();
			mUpdater.checkVersion(true);
			break;

		}
		return true;
	}
    
    @Override  
    public void onConfigurationChanged(Configuration newConfig) 
    {  
         super.onConfigurationChanged(newConfig);  
        
    }
    
    private void startScanThread()
    {
    	new Thread(new Runnable(){

			@Override
			public void run() {
				List<PackageInfo> packList=CommonHelper.getThirdPartyApkList(Lookup.this);
				// Cancel takes effect between packages, since mKeepRunning is checked again before
				// each one.
				for(int i=0;i<packList.size() && mKeepRunning;i++)
				{
					PackageInfo pi = packList.get(i);
					String apkDir=pi.applicationInfo.sourceDir;
					
					// arg1 carries the label resource id, but the handler only displays obj, the
					// APK path.
					Message msg=mHandler.obtainMessage(MSG_SCAN_APK);
					msg.arg1=pi.applicationInfo.labelRes;
					msg.obj=apkDir;
					mHandler.sendMessage(msg);
					
					// The manifest test runs first, so the two classes.dex searches happen only
					// for packages that pass it.
					if(judgeApkPermission(apkDir)==false)
					{
						continue;
					}
					
					// The package name is added to packageNameList, which MaliceList later checks
					// against the installed packages.
					if(judgeApkPaoJiao(apkDir) || judgeApkGeinimi(apkDir))
					{
						packageNameList.add(pi.packageName);
						labelList.add(pi.applicationInfo.loadLabel(Lookup.this.getPackageManager()).toString());
						continue;
					}
				}
				// Cleared here so the scan button's guard allows a new scan after this one
				// finishes or is cancelled.
				mKeepRunning=false;
				Message doneMessage=mHandler.obtainMessage(MSG_SCAN_DONE);
				mHandler.sendMessage(doneMessage);
				
			}
    		
    	}).start();
    }
    
    private boolean judgeApkPermission(String apkDir)
    {
    	String permission="android.permission.SEND_SMS";
    	byte[] bytes=permission.getBytes();
    	// Each byte is followed by a zero byte to match text stored as 16-bit little-endian
    	// characters; "ab" becomes 'a',0,'b',0.
    	byte[] pattern=new byte[bytes.length*2];
    	for(int i=0;i<bytes.length*2;i+=2)
		{
			pattern[i]=bytes[i>>1];
			pattern[i+1]=0;
		}
    	
    	return checkApkStr(apkDir,"AndroidManifest.xml",pattern);
    }
    
    private boolean judgeApkPaoJiao(String apkDir)
    {
    	String signature="MBAjBAvBAtBAvAAhBAuBAkBAyBAvBApBAkBAvAAtBAhBApBAuBAvAAUBABBAOBADBABBAjBA0BApBA2BApBA0BA5BA";
    	byte[] bytes=null;
		try
		{
			// Each decoded char is converted to bytes by getBytes with the platform default
			// charset.
			bytes = Base64Util.FromMyBase64String(signature).getBytes();
		} catch (Exception e)
		{
		}
		
    	return checkApkStr(apkDir,"classes.dex",bytes);
    }

    private boolean judgeApkGeinimi(String apkDir)
    {
    	String signature="jBAvBAtBAuAAnBAlBApBAuBApBAtBApBAuAAjBA1BAzBA0BAvBAtBAuAAHBAvBAvBAnBAsBAlBALBAlBA5BAiBAvBAhBAyBAkBA";
    	byte[] bytes=null;
		try
		{
			bytes = Base64Util.FromMyBase64String(signature).getBytes();
		} catch (Exception e)
		{
		}
		
    	return checkApkStr(apkDir,"classes.dex",bytes);
    }
    
    /**
     * Runs Knuth-Morris-Pratt matching of pattern over the first zip entry named fileName, reading
     * it byte by byte through BufferedZipStream. Returns true only when j reaches pattern.length,
     * and returns false after an IOException.
     */
    private boolean checkApkStr(String apkFile,String fileName,byte[] pattern)
    {
    	int[] nextArr=new int[pattern.length];
		getNextArr(nextArr,pattern);
		
		ZipInputStream zips= null;
		int j=0;
		try {
			zips = new ZipInputStream(new FileInputStream(apkFile));
			ZipEntry ze=null;
			boolean bMatched=false;
			while((ze=zips.getNextEntry())!=null)
			{
				String fname=ze.getName();
				if(fname.equals(fileName))
				{
					BufferedZipStream bzs=new BufferedZipStream(zips);
					j=0;
					while(!bzs.isEnd() && j<pattern.length)
					{
						// j of -1 means the table says to restart. The short-circuit then skips
						// the byte comparison, and the step advances the input while j becomes 0.
						if(j==-1 || bzs.getCurrentByte()==pattern[j])
						{
							bzs.next();
							j++;
						}
						else
							j=nextArr[j];
					}
					
					// Entries after the first one with this name are not searched.
					break;
				}
			}
			
			if(j==pattern.length)
			{
				bMatched=true;
			}
			
			return bMatched;
		} catch (IOException e) {
			Log.v("TAG", e.getMessage());
		}
		finally
		{
			if(zips!=null)
				try {
					zips.close();
				} catch (Exception e) {
				}
		}
		
		return false;
    }

    /**
     * Builds the KMP failure table: nextArr[j] is the length of the longest proper prefix of
     * bytes[0..j-1] that is also its suffix, and nextArr[0] is -1. For "abab" the table is
     * -1,0,0,1.
     */
    private void getNextArr(int[] nextArr,byte[] bytes)
	{
		int k=-1,j=0;
		nextArr[j]=-1;
		int length=bytes.length;
		while(j<length-1)
		{
			if(k==-1 || bytes[k]==bytes[j])
			{
				nextArr[++j]=++k;
			}
			else
				k=nextArr[k];
			
		}
	}
	
	/**
	 * Created while the activity is being constructed, so it handles messages on the UI thread,
	 * and every view update from the scan thread passes through it.
	 */
	private Handler mHandler=new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Each message is passed to the updater before the scan codes are handled.
			if(mUpdater != null)
				mUpdater.handleMessage(msg);
			
			switch(msg.what)
			{
			case MSG_SCAN_APK:
				mScanText.setText(getString(R.string.scanning)+msg.obj);
				break;
			case MSG_APK_FOUND:
				Intent intent=new Intent(Lookup.this,MaliceList.class);
				// The key "dirs" carries package names; MaliceList reads the same two keys.
				intent.putStringArrayListExtra("dirs", packageNameList);
				intent.putStringArrayListExtra("labels", labelList);
				startActivity(intent);
				break;
			case MSG_SCAN_DONE:
				mScanText.setText(R.string.scan_done);
				mScanButton.setEnabled(true);
				mScanButton.setText(R.string.scan);
				if(packageNameList.size()==0)
					mScanResult.setText(R.string.scan_no_result);
				else
				{
					mResultButton.setVisibility(View.VISIBLE);
					// Set again after every scan that has hits, replacing the earlier listener.
					mResultButton.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							mHandler.sendEmptyMessage(MSG_APK_FOUND);
						}
						
					});
					mScanResult.setText(String.format(getString(R.string.scan_result_num), packageNameList.size()));
				}
				break;
			}
		}
		
	};
	
	
}
