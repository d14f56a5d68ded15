/*
 * Shares multipart delimiters, chunk-copy state and a weak activity reference with every upload
 * and GIF task.
 */
package torrotor.forum.upload;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

abstract class BaseUploadTask extends AsyncTask<String, String, String> {
	// Parts of a multipart/form-data request body
	String lineEnd = "\r\n";
	String twoHyphens = "--";
	String boundary = "*****";
	int chunkAvailable, bytesRead, chunkSize, maxChunkSize = 1024 * 1024;
	byte[] buffer;
	/**
	 * Weak, so a running task does not keep an activity alive; subclasses return early once it is
	 * cleared.
	 */
	WeakReference<FragmentActivity> activityRef;

	public BaseUploadTask(FragmentActivity activity) {
		activityRef = new WeakReference<>(activity);
	}
}
