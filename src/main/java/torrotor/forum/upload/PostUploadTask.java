/*
 * Uploads one file as multipart Filedata to the chat preupload URL, with withpost and the session
 * formhash in the query, while a progress dialog is shown. doInBackground fetches the formhash
 * first and gives up with a toast if it is null. It then streams the file in the same chunked way
 * as the fid uploads, but with no fid part. A 200 reply counts as success only when it parses as
 * JSON with an aid key. Every exit passes the finally block, which posts the dialog's dismissal.
 */
package torrotor.forum.upload;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import tw.torrotor.torrotor.R;

import torrotor.forum.ForumUrls;
import torrotor.forum.net.UserSession;

public final class PostUploadTask extends BaseUploadTask {
    /**
     * Field initializers run after the super constructor, so activityRef is already set when the
     * dialog is built.
     */
    private final ProgressDialog progress = new ProgressDialog(activityRef.get());
    public PostUploadTask(FragmentActivity activity) {
	super(activity);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected String doInBackground(String... paths) {
	final FragmentActivity activity = activityRef.get();
	if (activity == null) {
	    return null;
	}
	// The dialog is created with the task, on the UI thread, and is shown and dismissed only
	// through runOnUiThread, because this method runs off the UI thread.
	try {
	    String srcPath = paths[0];
	    // Returning here still runs the finally block, which posts a dismiss for a dialog that was
	    // never shown.
	    if (srcPath == null || srcPath.isEmpty()) {
		return null;
	    }
	    File file = new File(srcPath);
	    if (!file.exists() || file.length() == 0) {
		return null;
	    }
	    BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
	    // The formhash is fetched after the file is opened, so the stream is closed before the
	    // early return.
	    String formhash = UserSession.fetchFormhash();
	    if (formhash == null) {
		fileInputStream.close();
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
		    }
		});
		return null;
	    }
	    progress.setMessage("Uploading ...");
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    progress.show();
		}
	    });

	    // The formhash is URL-encoded before it is appended to the query string.
	    URL url = new URL(ForumUrls.chatPreuploadUrl + "&withpost=1&formhash="
		    + URLEncoder.encode(formhash, "utf8"));
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setUseCaches(false);
	    conn.setRequestMethod("POST");
	    conn.setRequestProperty("Cookie", UserSession.getCookieHeader());

	    conn.setRequestProperty("Connection", "Keep-Alive");
	    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
	    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
	    conn.setRequestProperty("Filedata", srcPath);

	    DataOutputStream request = new DataOutputStream(conn.getOutputStream());

	    // Unlike the fid uploads, the body holds only the Filedata part, with its header encoded
	    // as UTF-8.
	    request.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
	    request.write(("Content-Disposition: form-data; name=\"Filedata\";filename=\"" + srcPath
		    + "\"" + this.lineEnd).getBytes("UTF-8"));
	    request.writeBytes(this.lineEnd);

	    // At most 1 MiB per pass, sized by available(); the loop ends when read returns 0 or -1.
	    chunkAvailable = fileInputStream.available();
	    chunkSize = Math.min(chunkAvailable, maxChunkSize);
	    buffer = new byte[chunkSize];
	    bytesRead = fileInputStream.read(buffer, 0, chunkSize);

	    while (bytesRead > 0) {
		request.write(buffer, 0, bytesRead);

		chunkAvailable = fileInputStream.available();
		chunkSize = Math.min(chunkAvailable, maxChunkSize);
		bytesRead = fileInputStream.read(buffer, 0, chunkSize);
	    }
	    request.writeBytes(this.lineEnd);
	    request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);

	    int serverResponseCode = conn.getResponseCode();

	    if (serverResponseCode == HttpURLConnection.HTTP_OK) {
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
		    sb.append(line);
		}
		br.close();
		final String response = sb.toString();
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			// A not_loggedin reply shows the generic connection error here, not a login message.
			if (response.equalsIgnoreCase("not_loggedin")) {
			    Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT)
				    .show();
			} else {
			    try {
				JSONObject json = new JSONObject(response);
				// Only the presence of aid is checked; its value is not read.
				if (json.has("aid")) {
				    Toast.makeText(activity, R.string.upload_success, Toast.LENGTH_SHORT).show();
				    return;
				}
			    } catch (JSONException e) {
				// an unparsable response is reported as a failure below
			    }
			    Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT)
				    .show();
			}
		    }
		});
	    } else {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
		    }
		});
	    }
	    fileInputStream.close();
	    request.flush();
	    request.close();
	} catch (IOException e) {
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
		}
	    });
	} finally {
	    // Runs on every exit from the try, including the early returns, so a dismiss is posted on
	    // each path.
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    progress.dismiss();
		}
	    });
	}
	return null;
    }
}
