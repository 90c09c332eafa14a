/*
 * Holds one restart request and saves it as a binary file written in the order set by write.
 */
package com.nokia.notifications.installer.impl;

import java.io.DataOutput;
import java.io.IOException;

import unnamed.DataWritable;
import unnamed.FileUtil;
import unnamed.StorageDirs;

public final class RestartRequest implements DataWritable {
	/**
	 * Always three entries; the constructor copies only the first three of the caller's array.
	 */
	private int[] version = new int[3];
	private long requestTime;
	private String midletName;
	private String midletVendor;
	private boolean isBgApp;
	private int midletNumber = 0;


	public RestartRequest (int[] version, long requestTime,
	                String midletName, String midletVendor, boolean isBgApp,
	                int midletNumber) {
		// The caller's array needs at least three entries or this throws; later changes to it do
		// not reach this copy.
		this.version[0] = version[0];
		this.version[1] = version[1];
		this.version[2] = version[2];
		this.requestTime = requestTime;
		this.midletName = midletName;
		this.midletVendor = midletVendor;
		this.isBgApp = isBgApp;
		this.midletNumber = midletNumber;
	}

	private RestartRequest () {
	}

	// DataWritable

	public void write(DataOutput out) throws IOException{
			// Readers of the saved file must take the fields back in this exact order: three ints,
			// a long, two UTF strings, a boolean, then an int.
			out.writeInt(version[0]);
			out.writeInt(version[1]);
			out.writeInt(version[2]);
			out.writeLong(requestTime);
			out.writeUTF(midletName);
			out.writeUTF(midletVendor);
			out.writeBoolean(isBgApp);
			out.writeInt(midletNumber);
	}
	public void storeRequest() {
    // Establish the restart request marker file; failures are ignored.
    try {
    	// Storage is checked before the save, and a failure in either step is dropped, so a caller
    	// cannot tell whether the file was written.
    	StorageDirs.checkStorage();
    	FileUtil.saveAtomically(this, FileUtil.defaultDir + "restart_req.dat");
    }
    catch (Throwable e) {
    }
	}
}
