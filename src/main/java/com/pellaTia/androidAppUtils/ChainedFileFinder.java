package com.pellaTia.androidAppUtils;

import android.content.Context;

import java.io.File;

/**
 * A FileFinder run after an earlier lookup, carrying that lookup's file forward.
 */
public class ChainedFileFinder extends FileFinder {

	/**
	 * The file found by the earlier lookup; it stays null until setPrevFile is called.
	 */
	private File prevFile;

	public ChainedFileFinder(Context context) {
		super(context);
	}

	public File getPrevFile() {
		return prevFile;
	}

	public void setPrevFile(File prevFile) {
		this.prevFile = prevFile;
	}
}
