/*
 * Sends a file and a fid value as a multipart POST to the forum's preupload endpoint, and shows
 * the upload as a row in a list adapter. The row is added before any network work, then set to 50
 * once the body is written. On the UI thread the reply decides the outcome. A well-formed
 * discuzupload reply copies its fields into the row and sets 100. Any other reply, a non-200
 * status or an IOException removes the row and shows a toast. All adapter access happens in
 * runOnUiThread callbacks, which run in posting order.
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

public final class FidUploadTask extends BaseUploadTask {
	private ArrayAdapter<SparseArray<String>> adapter;

	public FidUploadTask(FragmentActivity activity) {
		super(activity);
	}

	@Override
	protected String doInBackground(String... params) {
		final FragmentActivity activity = activityRef.get();
		if (activity == null) {
			return null;
		}
		// params[0] must be the file path and params[1] the fid; with fewer than two arguments,
		// the task returns before touching the adapter.
		if (params.length < 2) {
			return null;
		}
		try {
			String srcPath = params[0];
			File file = new File(srcPath);
			// Returning here happens before the row is posted, so there is nothing to remove.
			if (!file.exists() || file.length() == 0) {
				return null;
			}
			// key 6 holds the file name, key 8 the upload progress in percent
			final SparseArray<String> data = new SparseArray<>();
			data.append(6, file.getName());
			data.append(8, "0");
			// Later callbacks address the row as getCount() - 1; this post comes first, so that
			// row exists when they run.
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

			// The fid part is written first. params[1] goes in as its value, followed by CRLF.
			request.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
			request.writeBytes("Content-Disposition: form-data; name=\"fid\"" + this.lineEnd);
			request.writeBytes(this.lineEnd);
			request.writeBytes(params[1]);
			request.writeBytes(this.lineEnd);

			request.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
			// Built as a String and encoded to UTF-8, since writeBytes drops the high byte of each
			// char and would alter non-ASCII file paths.
			request.write(("Content-Disposition: form-data; name=\"Filedata\";filename=\"" + srcPath
					+ "\"" + this.lineEnd).getBytes("UTF-8"));
			request.writeBytes(this.lineEnd);

			// Copies the file in chunks of at most 1 MiB sized by available(). A 3 MiB file with
			// all bytes reported goes out as three 1 MiB writes. When available() gives 0, the
			// read of length 0 returns 0 and the loop stops.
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
			// The closing delimiter adds two hyphens after the boundary, ending the multipart
			// body.
			request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.getItem(adapter.getCount() - 1).put(8, "50");
					adapter.notifyDataSetChanged();
				}
			});
			int serverResponseCode = conn.getResponseCode();
			if (serverResponseCode == HttpURLConnection.HTTP_OK) {
				// readLine strips line breaks, so a reply spread over several lines is matched as
				// one joined string.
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
						}
						else {
							String[] msg = response.split("\\|");
							// Needs exactly eight '|' fields, with discuzupload first, field 2 of
							// 0 and field 3 not 0. "discuzupload|a|0|0|b|c|d|e" fails on field 3
							// and removes the row.
							if (msg[0].equalsIgnoreCase("discuzupload") && msg.length == 8
									&& msg[2].equalsIgnoreCase("0") && !msg[3].equalsIgnoreCase("0")) {
								// store the response fields under their position, keeping existing keys
								SparseArray<String> params = adapter.getItem(adapter.getCount() - 1);
								for (int z = 0; z < msg.length; z++) {
									final String item = msg[z];
									// Key 6 already holds the file name, so reply field 6 is
									// skipped and the name stays.
									if (item != null && params.get(z) == null) {
										params.append(z, item);
									}
								}
								// This is an index, not a key. After keys 0 to 7 plus the existing
								// 8, the nine entries sort so that index 8 is key 8.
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
			// Any IOException arises after the row was posted, so the catch removes it like the
			// other failures.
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

	public void setAdapter(ArrayAdapter<SparseArray<String>> adapter) {
		this.adapter = adapter;
	}
}
