// Stand-in for Google's expansion zip library (not the real library): lists the expansion files that
// exist in the app's obb folder (Android/obb/<package> on the external storage), main first, then patch.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class APKExpansionSupport {
	public static String[] getAPKExpansionFiles(Context i_oContext, int i_iMainVersion, int i_iPatchVersion) {
		ArrayList<String> oFiles = new ArrayList<String>();
		File oObbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + i_oContext.getPackageName());
		{
			File oMain = new File(oObbDir, "main." + i_iMainVersion + "." + i_oContext.getPackageName() + ".obb");
			File oPatch = new File(oObbDir, "patch." + i_iPatchVersion + "." + i_oContext.getPackageName() + ".obb");
			if (oMain.isFile())
				oFiles.add(oMain.getPath());
			if (oPatch.isFile())
				oFiles.add(oPatch.getPath());
		}
		return oFiles.toArray(new String[0]);
	}
}
