/*
 * Receives a download's outcome: failure, progress as a fraction, or success with the saved file's
 * path.
 */
package com.obrerix.wifination;

public interface DownLoadCallback {
	void Fail();
	void Progress(float progress);
	void Sucess(String sName);
}
