/*
 * Base for asset readers: openFile passes this object and the file name to the game activity and
 * returns its success flag.
 */
package com.tencent.tmgp.QuestRush;

import java.io.FileDescriptor;

public abstract class AssetsUser {
	protected AssetsUser(Main i_poGameActivity){}
	
	protected boolean openFile(final String i_szFileName) {
		return Main.getInstance().internalOpenAssetFile(this, i_szFileName);
	}

	protected boolean setSource(final FileDescriptor i_pFileDescriptor, final long i_lOffset, final long i_lLength) {
		return true;
	}
}
