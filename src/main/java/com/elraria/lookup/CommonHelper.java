/*
 * Returns the installed packages whose application flags lack FLAG_SYSTEM, building a new list on
 * each call.
 */
package com.elraria.lookup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class CommonHelper
{
		public static List<PackageInfo> getThirdPartyApkList(Context context)
		{
			List<PackageInfo> packList=new ArrayList<PackageInfo>();
			List<PackageInfo> tmpList= context.getPackageManager().getInstalledPackages(0); 
			for(int i=0;i<tmpList.size();i++)
			{
				PackageInfo pi = tmpList.get(i);
				if((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0)
					packList.add(pi);
			}
			
			return packList;
		}

}
