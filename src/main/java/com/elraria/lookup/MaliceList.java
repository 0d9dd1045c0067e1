/*
 * Lists the flagged apps received from the scan screen under a header showing their count, and
 * each row offers uninstall and share. packageNameList and labelList come from the "dirs" and
 * "labels" extras and are indexed in parallel. onResume drops names that are no longer installed,
 * for example after an uninstall started from a row, then updates the header and refreshes the
 * adapter.
 */
package com.elraria.lookup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaliceList extends Activity
{
	private MaliceAdapter mAdapter;
	private TextView mTextView;
	private ListView mListView;
	private ArrayList<String> packageNameList;
	private ArrayList<String> labelList ;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.result);
        
        mListView=(ListView) findViewById(R.id.list_res);
        packageNameList=getIntent().getStringArrayListExtra("dirs");
		labelList=getIntent().getStringArrayListExtra("labels");
        addHeaderView();
        mAdapter=new MaliceAdapter();
        mListView.setAdapter(mAdapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// drop entries whose packages are no longer installed
		boolean changed=false;
		// The installed list is fetched once per resume and searched linearly for each name.
		List<PackageInfo> packList=getPackageManager().getInstalledPackages(0); 
		// Walking backward lets remove(i) run without shifting entries not yet visited.
		for(int i=packageNameList.size()-1;i>=0;i--)
		{
			String packageName=packageNameList.get(i);
			boolean bFound=false;
			for(int j=0;j<packList.size();j++)
			{
				PackageInfo pi = packList.get(j);
				if(packageName.equals(pi.packageName))
				{
					bFound=true;
					break;
				}
			}
			
			if(bFound==false)
			{
				// packageNameList and labelList are parallel lists; they must always be removed
				// from together so the indices stay aligned.
				packageNameList.remove(i);
				labelList.remove(i);
				changed=true;
			}
		}
		
		if(changed==true)
		{
			String res=String.format(getString(R.string.scan_result_num), packageNameList.size());
			if(mTextView != null)
				mTextView.setText(res);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	 @Override  
   public void onConfigurationChanged(Configuration newConfig) 
   {  
        super.onConfigurationChanged(newConfig);  
       
   }


	private void addHeaderView()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; the cast below requires the header layout's root to be a
        // TextView.
        View headerView = inflater.inflate(R.layout.header, null);
        String res=String.format(getString(R.string.scan_result_num), packageNameList.size());
        mTextView=(TextView) headerView;
        mTextView.setText(res);
        
        // ListView wraps the adapter around the header, so getView still receives data positions
        // starting at 0.
        mListView.addHeaderView(headerView);
	}

	
	class MaliceAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return packageNameList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// The position itself stands in for the item and every id is 0; rows are read by
			// position from the two lists.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final View v;
			// A recycled row keeps its old listeners until they are replaced below for the new
			// position.
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(MaliceList.this);
				v = inflater.inflate(R.layout.list_item, parent, false);
			} else
			{
				v = convertView;
			}

			// Copied into a final local so the click listeners can capture it.
			final int pos=position;
			TextView appText=(TextView) v.findViewById(R.id.text_app);
			TextView packageText=(TextView) v.findViewById(R.id.text_package);
			Button uninstallBtn=(Button) v.findViewById(R.id.btn_uninstall);
			final Button shareBtn=(Button) v.findViewById(R.id.btn_share);
			
			appText.setText(labelList.get(position));
			packageText.setText(packageNameList.get(position));
			uninstallBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// ACTION_DELETE with a package: URI asks the system to uninstall; the list
					// changes only when onResume later finds the package gone.
					Uri packageURI = Uri.parse("package:" + packageNameList.get(pos));
					Intent uninstallIntent = new Intent(
							Intent.ACTION_DELETE, packageURI);
					startActivity(uninstallIntent);
				}
			});
			
			shareBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent intent=new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_str), labelList.get(pos)));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The chooser title is the share button's own text.
					intent = Intent.createChooser(intent, shareBtn.getText());
	            	startActivity(intent);
				}
			});
			
			return v;
		}
		
	}
}
