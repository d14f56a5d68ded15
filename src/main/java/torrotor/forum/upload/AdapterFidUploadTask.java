/*
 * Uploads a local file and a fid value to the forum's preupload endpoint as a multipart POST, and
 * mirrors the upload in a list row. doInBackground adds a SparseArray row to the adapter given
 * through setAdapter, streams the file, marks the row at 50, then checks the reply on the UI
 * thread. A valid reply fills the row with the reply's fields and 100. A login, format or network
 * failure removes the row. Every adapter change is posted with runOnUiThread, and each one after
 * the first works on the last row.
 */
package torrotor.forum.upload;

import android.util.SparseArray;
import android.widget.ArrayAdapter;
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

import tw.torrotor.torrotor.R;

import torrotor.forum.ForumUrls;
import torrotor.forum.net.UserSession;

public final class AdapterFidUploadTask extends BaseUploadTask {
    private ArrayAdapter<SparseArray<String>> adapter;

    public AdapterFidUploadTask(FragmentActivity activity) {
	super(activity);
    }

    @Override
    protected String doInBackground(String... paths) {
	final FragmentActivity activity = activityRef.get();
	if (activity == null) {
	    return null;
	}
	// paths[0] is the source file path and paths[1] the fid value; with fewer than two, nothing is
	// added or sent.
	if (paths.length < 2) {
	    return null;
	}
	try {
	    String srcPath = paths[0];
	    File file = new File(srcPath);
	    if (!file.exists() || file.length() == 0) {
		return null;
	    }
	    // key 6 holds the file name, key 8 the upload progress in percent
	    final SparseArray<String> data = new SparseArray<>();
	    data.append(6, file.getName());
	    data.append(8, "0");
	    // Posted before any other UI callback, so the callbacks queued later find this row as the
	    // adapter's last item.
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    adapter.add(data);
		    adapter.notifyDataSetChanged();
		}
	    });
	    BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
	    URL url = new URL(ForumUrls.scheme + "://" + ForumUrls.host
		    + "/plugin.php?id=torrotor_api:api&module=preupload");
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

	    request.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
	    request.writeBytes("Content-Disposition: form-data; name=\"fid\"" + this.lineEnd);
	    request.writeBytes(this.lineEnd);
	    request.writeBytes(paths[1]);
	    request.writeBytes(this.lineEnd);

	    request.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
	    // This header is encoded as UTF-8 rather than sent with writeBytes, which keeps only the
	    // low byte of each char, so non-ASCII characters in srcPath reach the server intact.
	    request.write(("Content-Disposition: form-data; name=\"Filedata\";filename=\"" + srcPath
		    + "\"" + this.lineEnd).getBytes("UTF-8"));
	    request.writeBytes(this.lineEnd);

	    // Each pass reads at most maxChunkSize, 1 MiB. For a 2.5 MiB file whose bytes available()
	    // reports, the passes write 1 MiB, 1 MiB and 0.5 MiB; the next read asks for 0 bytes and
	    // returns 0, which ends the loop.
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
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    // 50 marks a fully written body; the reply is still awaited by getResponseCode below.
		    adapter.getItem(adapter.getCount() - 1).put(8, "50");
		    adapter.notifyDataSetChanged();
		}
	    });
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
			if (response.equalsIgnoreCase("not_loggedin")) {
			    adapter.remove(adapter.getItem(adapter.getCount() - 1));
			    Toast.makeText(activity, R.string.notlogged, Toast.LENGTH_SHORT)
				    .show();
			} else {
			    // For example, "discuzupload|a|0|42|b|c|d|e" splits into eight fields and passes.
			    // A field 3 of 0, or seven or nine fields, falls through and removes the row.
			    String[] msg = response.split("\\|");
			    if (msg[0].equalsIgnoreCase("discuzupload") && msg.length == 8 && msg[2].equalsIgnoreCase("0") && !msg[3].equalsIgnoreCase("0")) {
				// store the response fields under their position, keeping existing keys
				SparseArray<String> params = adapter.getItem(adapter.getCount() - 1);
				for (int z = 0; z < msg.length; z++) {
				    final String item = msg[z];
				    if (item != null && params.get(z) == null) {
					params.append(z, item);
				    }
				}
				// setValueAt takes an index, not a key; with keys 0 to 8 all present, index 8 is
				// key 8, the progress value.
				params.setValueAt(8, "100");
				adapter.notifyDataSetChanged();
				Toast.makeText(activity, R.string.upload_success, Toast.LENGTH_SHORT)
					.show();
				return;
			    }
			    adapter.remove(adapter.getItem(adapter.getCount() - 1));
			    Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT)
				    .show();
			}
		    }
		});
	    } else {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			adapter.remove(adapter.getItem(adapter.getCount() - 1));
			Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
		    }
		});
	    }
	    fileInputStream.close();
	    request.flush();
	    request.close();
	} catch (IOException e) {
	    // Every IOException here comes after the row was posted, so this path also removes the
	    // last row.
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    adapter.remove(adapter.getItem(adapter.getCount() - 1));
		    Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
		}
	    });
	}
	return null;
    }

    /**
     * Must be called before the task runs, because the UI callbacks use the adapter without a null
     * check.
     */
    public void setAdapter(ArrayAdapter<SparseArray<String>> adapter) {
	this.adapter = adapter;
    }
}
