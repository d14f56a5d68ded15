/*
 * Fetches the forum's smiley types and smiley images, saves their records through
 * ApiDatabaseHelper, and caches the image files in a "smilies" folder under the app's files
 * directory. It then fills the current activity's type strip and smiley grid. The constructor
 * either asks before downloading (when not on WiFi and preloading is requested) or calls
 * loadSmileyList. That method's worker thread saves the types and hands the smiley groups to
 * TypeLoadTask, which stores one sample per group and binds the strip. Tapping a type sets
 * ForumUtils.currentTypeId and calls startDownload on the chat fragment's loader; its
 * SmileyDownloadTask stores every smiley of that type and then runs onFinish, which binds the
 * grid.
 */
package torrotor.forum.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import torrotor.forum.ChatFragment;
import torrotor.forum.ForumUrls;
import torrotor.forum.ItemListView;
import torrotor.forum.MainActivity;
import torrotor.forum.TwoWayGridView;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.markup.ApiDatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.torrotor.torrotor.R;

/**
 * Several paths cast the context to Activity, and the type-click path casts it to MainActivity, so
 * the context passed in must be such an activity for the UI steps to run.
 */
public class SmileyLoader {
    final private ApiDatabaseHelper database;
    private final Context context;
    /**
     * Denominator of the progress percentage: the size of the group being downloaded, or the
     * stored count when startDownload finds the type already loaded.
     */
    private Integer total = 0;
    /**
     * One-based index of the smiley being processed within the current group; written on the
     * worker thread and read by runnables posted to the UI thread.
     */
    private Integer progress = 0;
    /**
     * Created on the UI thread by confirmAndDownload or startDownload and dismissed by
     * SmileyDownloadTask or by the fetch's catch block; null until the first download is
     * confirmed.
     */
    ProgressDialog progressDialog;
    /**
     * Run on the SmileyDownloadTask thread after a download without exceptions, or directly by
     * startDownload when the type is already stored. Callers must post any UI work themselves, as
     * the type-click callback does with runOnUiThread.
     */
    private Runnable onFinish;
    /**
     * Set to true at the end of SmileyDownloadTask, whether or not the download succeeded.
     */
    private Boolean done;

    /**
     * Shared by every instance. ensureSmileyDir and the fetch runnables assign it, and the
     * download tasks and isInsideSmileyDir read it, so it must be set before either task runs.
     */
    static File smileyDir;

    /**
     * With preLoadList true and no WiFi, the user is asked first through confirmAndDownload(true).
     * In every other case the type list loads at once, including on mobile data when preLoadList
     * is false.
     */
    public SmileyLoader(final Context context, boolean preLoadList) {
        this.context = context;
        database = new ApiDatabaseHelper(context);

        //check WiFi
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Asks about the WiFi network only. A null result, as on devices without WiFi, counts as
        // not on WiFi.
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWiFi = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if(!isWiFi && preLoadList){
            this.confirmAndDownload(true);
        }else {
            this.loadSmileyList();
        }

    }

    /**
     * Maps a forum-relative path to its cached copy; for example, "static/image/smiley/grp/a.gif"
     * maps to files/smilies/grp/a.gif. Returns null when the prefix does not match, or when the
     * file falls outside smileyDir, is missing, is not a regular file, or is empty.
     */
    public static File getSmileyFile(Context context, String imgStr){
        ensureSmileyDir(context);

        // matches() needs the whole string to fit. The escaped slashes are literal slashes, and
        // the capture group in the next pattern takes everything after the prefix.
        if(imgStr.matches("^static\\/image\\/smiley\\/.*$")){
            Pattern p = Pattern.compile("^static\\/image\\/smiley\\/(.*)$");
            Matcher m = p.matcher(imgStr);
            if(m.find()){
                // File joins the parent and the child despite the child's leading "/", giving
                // smileyDir plus the captured relative path.
                File smileyFile = new File(smileyDir.getAbsolutePath(),"/"+m.group(1));
                // The length check matters because both download tasks create an empty file before
                // writing. An empty file means the bytes never arrived, and it is treated as
                // absent.
                if(isInsideSmileyDir(smileyFile) && smileyFile.exists() && smileyFile.isFile() && smileyFile.length()>0){
                    return smileyFile;
                }
            }
        }
        return null;
    }

    /**
     * Canonical paths resolve "..", "." and symlinks, so a name such as "../x" resolves outside
     * and yields false. The base ends with a separator, so a sibling such as "smilies2/x" is not
     * counted as inside, and neither is smileyDir itself. An IOException also gives false.
     */
    private static boolean isInsideSmileyDir(File file){
        try {
            String base = smileyDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reassigns the static field on every call. mkdir creates only the last level, which is enough
     * because the app's files directory already exists.
     */
    private static void ensureSmileyDir(Context context){
        smileyDir = new File(context.getFilesDir(),"/smilies/");
        if(!smileyDir.exists() || !smileyDir.isDirectory()){
            smileyDir.mkdir();
        }

    }

    /**
     * Takes the "smilies" array from the list response, where each element is a group array of
     * smiley objects. Only the first object of each group is saved and downloaded, giving one icon
     * per type. After that the type strip is bound on the UI thread. Returns false on an IO or
     * JSON failure, before any binding is posted.
     */
    private class TypeLoadTask extends AsyncTask<JSONArray, String, Boolean> {

        @Override
        protected Boolean doInBackground(JSONArray... groups) {
            try {
                // Only the first vararg is read; execute is called with a single array.
                for(int i = 0; i< groups[0].length();i++){
                    JSONObject smiley = groups[0].getJSONArray(i).getJSONObject(0);

                    String code = smiley.getString("code");
                    String image = smiley.getString("image");
                    String typeId = smiley.getString("typeid");

                    // The record is saved before the file check, so it exists even if the image
                    // download fails.
                    database.saveSmiley(code, image, typeId);

                    File targetFile = new File(smileyDir, "/"+smiley.getString("image"));
                    boolean newFile = false;
                    // The conditions short-circuit in order. The path must lie inside smileyDir,
                    // and the parent folder must exist or be created. length() is 0 for a missing
                    // file as well as an empty one. createNewFile returns false if the file
                    // already exists, so only files absent before this call are downloaded.
                    if(isInsideSmileyDir(targetFile)
                            && (targetFile.getParentFile().exists() || targetFile.getParentFile().mkdirs())
                            && targetFile.length() == 0 && targetFile.createNewFile()){
                        newFile = true;
                    }

                    if(newFile){
                        // The image path is resolved against the forum's static smiley folder,
                        // using the scheme and host from ForumUrls.
                        byte[] raw = HttpHelper.downloadBytes(ForumUrls.scheme + "://" + ForumUrls.host
                                + "/static/image/smiley/" + image);
                        // A null or empty response leaves the empty file in place, which
                        // getSmileyFile treats as not downloaded.
                        if(raw!=null && raw.length > 0){
                            FileOutputStream output = new FileOutputStream(targetFile);
                            output.write(raw, 0, raw.length);
                            output.flush();
                            output.close();
                        }
                    }

                }

                // Throws ClassCastException here if the context is not an Activity. The null check
                // below covers only a null context.
                final Activity activity = (Activity) context;

                if(activity != null) {
                    // Nothing is bound if the current layout has no type strip.
                    final TwoWayGridView smiliesType = activity.findViewById(R.id.icon_widget_area);

                    if (smiliesType != null) {
                        // Adapters and listeners must be attached on the UI thread, while this
                        // method runs on the task's worker thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final GridView smiliesArea = activity.findViewById(R.id.icon_area);

                                final SQLiteDatabase db = database.getReadableDatabase();
                                // CursorAdapter requires an _id column, so id is aliased. Types
                                // with the highest displayorder come first.
                                String sql = "SELECT id as _id, * FROM smiliestype ORDER BY displayorder DESC";
                                final Cursor cursor = db.rawQuery(sql, null);

                                CursorAdapter smiliesTypeAdapter = new CursorAdapter(context, cursor, false) {

                                    @Override
                                    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                                        final LayoutInflater inflater = LayoutInflater.from(context);

                                        return inflater.inflate(R.layout.tab_indicator, viewGroup, false);
                                    }

                                    @Override
                                    public void bindView(final View view, final Context context, Cursor cursor) {
                                        // A type's icon is the first non-empty file in its
                                        // directory. listFiles gives no order guarantee, so which
                                        // smiley appears is not fixed.
                                        final ImageView iconView = view.findViewById(android.R.id.icon);

                                        final File typeDir = new File(context.getFilesDir(),
                                                "/smilies/" + cursor.getString(cursor.getColumnIndexOrThrow("directory")) + "/");
                                        // A type whose folder does not exist yet gets no icon set.
                                        if (!typeDir.isDirectory()) {
                                            return;
                                        }

                                        File smileyFile = null;
                                        for (File x : typeDir.listFiles()) {
                                            if (x.isFile() && x.length() > 0) {
                                                smileyFile = x;
                                                break;
                                            }
                                        }

                                        if (smileyFile == null) {
                                            return;
                                        }

                                        try {
                                            FileInputStream fileInput = new FileInputStream(smileyFile);
                                            // For a file stream, available() is the remaining byte
                                            // count, so one read fills the buffer.
                                            byte[] buff = new byte[fileInput.available()];
                                            fileInput.read(buff, 0, fileInput.available());
                                            fileInput.close();


                                            // The cached path, the bytes and a 50 by 50 size go to
                                            // ForumUtils.loadDrawable. The result may be null, in
                                            // which case null is set on the view.
                                            Drawable frame = ForumUtils.loadDrawable(context, smileyFile.getAbsolutePath(), buff, new int[]{50, 50}, false);

                                            if (frame != null) {
                                                frame.setBounds(0, 0, 50, 50);
                                            }

                                            iconView.setImageDrawable(frame);
                                        } catch (IOException e) {
                                        }

                                    }
                                };

                                smiliesType.setAdapter(smiliesTypeAdapter);


                                if (smiliesArea != null) {
                                    // Tap handling is attached only when the layout also has the
                                    // smiley grid.
                                    smiliesType.setOnItemClickListener(new ItemListView.ItemClickListener() {
                                        @Override
                                        public void onItemClick(ItemListView<?> parent, View view, final int position, long id) {
                                            // Moves the adapter's shared cursor to the tapped row
                                            // to read that type's id.
                                            if (cursor.moveToPosition(position)) {
                                                final String typeId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                                                // currentTypeId is global; startDownload and the
                                                // grid query both read it, not the local typeId.
                                                ForumUtils.currentTypeId = typeId;

                                                // Assumes the activity is a MainActivity whose
                                                // current fragment is a ChatFragment; any other
                                                // fragment type makes the cast throw.
                                                ChatFragment chatFragment = (ChatFragment) ((MainActivity) activity).currentFragment();

                                                if(chatFragment!=null) {
                                                    SmileyLoader sl = chatFragment.getSmileyLoader();
                                                    // This callback may run on the SmileyDownloadTask
                                                    // thread or synchronously inside startDownload, so
                                                    // the grid binding is always posted to the UI
                                                    // thread.
                                                    sl.setOnFinish(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    final SQLiteDatabase db2 = database.getReadableDatabase();

                                                                    String sql = "SELECT id as _id, * FROM smilies WHERE typeid = ? ORDER BY id ASC";
                                                                    // Reads currentTypeId when the callback runs, so a
                                                                    // later tap on another type changes which smilies
                                                                    // are listed.
                                                                    final Cursor cursor2 = db2.rawQuery(sql, new String[]{String.valueOf(ForumUtils.currentTypeId)});

                                                                    CursorAdapter smiliesAdapter = new CursorAdapter(context, cursor2, false) {

                                                                        @Override
                                                                        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                                                                            final LayoutInflater inflater = LayoutInflater.from(context);

                                                                            return inflater.inflate(R.layout.listview_smiley, viewGroup, false);
                                                                        }

                                                                        @Override
                                                                        public void bindView(final View view, final Context context, Cursor cursor) {
                                                                            final ImageView smileyView = view.findViewById(R.id.smiley_view);

                                                                            // Stored image paths are relative. For example,
                                                                            // "grp/a.gif" resolves to files/smilies/grp/a.gif,
                                                                            // the same place the download tasks write.
                                                                            final File smileyFile = new File(context.getFilesDir(), "/smilies/" + cursor.getString(cursor.getColumnIndexOrThrow("image")));

                                                                            if (smileyFile.exists() && smileyFile.length() > 0) {
                                                                                try {

                                                                                    // GifDrawable comes from the android-gif-drawable
                                                                                    // library and throws IOException for data that is
                                                                                    // not GIF. Such files fall back to BitmapFactory.
                                                                                    pl.droidsonroids.gif.GifDrawable gifDrawable = new pl.droidsonroids.gif.GifDrawable(smileyFile);
                                                                                    smileyView.setImageDrawable(gifDrawable);
                                                                                } catch (IOException e) {

                                                                                    try {
                                                                                        FileInputStream smileyInput = new FileInputStream(smileyFile);
                                                                                        // decodeStream returns null for data it cannot
                                                                                        // decode; in that case the view is left unchanged.
                                                                                        Bitmap smileyBmp = BitmapFactory.decodeStream(smileyInput);
                                                                                        if (smileyBmp != null)
                                                                                            smileyView.setImageBitmap(smileyBmp);
                                                                                    } catch (FileNotFoundException e1) {
                                                                                        return;
                                                                                    }
                                                                                }

                                                                            }

                                                                        }
                                                                    };

                                                                    smiliesArea.setAdapter(smiliesAdapter);
                                                                    smiliesArea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                        @Override
                                                                        public void onItemClick(AdapterView<?> adapterView, final View view, final int position, final long l) {
                                                                            // Skips the move when the cursor already sits on the
                                                                            // tapped row.
                                                                            if (cursor2.getPosition() == position || cursor2.moveToPosition(position)) {
                                                                                final String code = cursor2.getString(cursor2.getColumnIndexOrThrow("code"));
                                                                                EditText editor = activity.findViewById(R.id.editor_message);
                                                                                // Appends the code after removing every backslash
                                                                                // and forward slash; for example, a code stored as
                                                                                // "a\/b" is added as "ab". Nothing happens if the
                                                                                // layout lacks the editor.
                                                                                if(editor != null) editor.setText(editor.getText()+code.replaceAll("[\\\\\\/]",""));
                                                                            }
                                                                        }

                                                                    });

                                                                    db2.close();
                                                                }
                                                            });
                                                        }
                                                    });

                                                    // Either runs the callback at once (type already
                                                    // stored) or asks and downloads, running the
                                                    // callback afterwards.
                                                    sl.startDownload();
                                                }
                                            }
                                        }
                                    });
                                }

                                db.close();
                            }
                        });
                    }
                }

                // True means the loop finished and the binding was posted; the binding itself runs
                // later on the UI thread.
                return true;
            } catch (IOException e) {

                return false;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Saves and downloads every smiley of every group in the array, updating the progress dialog
     * per smiley. onFinish runs only if no exception interrupts the loop. The dialog is dismissed
     * and done is set either way.
     */
    private class SmileyDownloadTask extends AsyncTask<JSONArray, String, Boolean> {

        @Override
        protected Boolean doInBackground(JSONArray... groups) {
            final Activity activity = (Activity) context;
            // Resets the counter so a reused loader starts from zero.
            progress = 0;
            if(progressDialog!=null) progressDialog.setProgress(0);
            try {
                for(int i = 0; i< groups[0].length();i++){
                    JSONArray smilies = groups[0].getJSONArray(i);
                    // total is replaced for each group, so the percentage restarts with every
                    // group. A response for one type normally holds a single group.
                    total = smilies.length();

                    for(int j = 0; j< smilies.length(); j++){
                        // For example, the third smiley of twelve sets progress to 3.
                        progress = j + 1;
                        // The runnable reads the fields when it runs, not when it is posted, so it
                        // may show a later value.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // progress * 100 / total is integer division before Math.round.
                                // For example, progress 1 and total 3 give 100 / 3 = 33. total is
                                // never 0 here, because the inner loop runs only for non-empty
                                // groups.
                                int p = Math.round(progress * 100 / total);
                                if (progressDialog!=null) progressDialog.setProgress(p);
                            }
                        });

                        JSONObject smiley = smilies.getJSONObject(j);

                        String code = smiley.getString("code");
                        String image = smiley.getString("image");
                        String typeId = smiley.getString("typeid");

                        // As in TypeLoadTask, the record is saved before the file checks, so it
                        // exists even if the image is skipped.
                        database.saveSmiley(code, image, typeId);

                        File targetFile = new File(smileyDir, "/"+smiley.getString("image"));

                        boolean newFile = false;
                        // Same rule as TypeLoadTask: only a file inside smileyDir that did not
                        // exist before is created and then filled.
                        if(isInsideSmileyDir(targetFile)
                                && (targetFile.getParentFile().exists() || targetFile.getParentFile().mkdirs())
                                && targetFile.length() == 0 && targetFile.createNewFile()){
                            newFile = true;
                        }

                        if(newFile){
                            byte[] raw = HttpHelper.downloadBytes(ForumUrls.scheme + "://" + ForumUrls.host
                                    + "/static/image/smiley/" + image);
                            if(raw!=null && raw.length > 0){
                                FileOutputStream output = new FileOutputStream(targetFile);
                                output.write(raw, 0, raw.length);
                                output.flush();
                                output.close();
                            }
                        }
                    }
                }
                // Runs on this worker thread, not the UI thread.
                if(onFinish!=null)
                    onFinish.run();
            } catch (JSONException e) {
            } catch (IOException e) {
            }

            // Posted after both success and failure, so the non-cancelable dialog does not stay
            // open.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog!=null) progressDialog.dismiss();
                }
            });
            done = true;
            // The Boolean result is null; no onPostExecute reads it.
            return null;
        }
    }

    /**
     * Returns at once when the current type already has more than one stored smiley. Otherwise it
     * asks through the WiFi dialog, and on confirmation a worker thread shows a progress dialog
     * and fetches that type's smiley list. The download starts only when preCheckWiFi is true;
     * with false, only the formhash is refreshed.
     */
    public void confirmAndDownload(Boolean preCheckWiFi){
        // Parses currentTypeId as an int; an empty or non-numeric id throws NumberFormatException.
        int samples = countSmilies(Integer.valueOf(ForumUtils.currentTypeId));

        // Only counts of 2 or more skip; a count of 0 or 1 goes on to the dialog.
        if(samples > 1){
            return ;
        }

        final Runnable fetch = new Runnable() {
            @Override
            public void run() {
                final Activity activity = (Activity) context;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread while this worker thread keeps going, so the
                            // dialog may appear after the request has already started.
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setCancelable(false);
                            progressDialog.setProgress(0);
                            progressDialog.setMessage(context.getString(R.string.verification)+"...");

                            progressDialog.show();
                        }
                    });
                }

                // Same as ensureSmileyDir, done inline so the download task finds smileyDir set.
                smileyDir = new File(context.getFilesDir(),"/smilies/");
                if(!smileyDir.exists() || !smileyDir.isDirectory()){
                    smileyDir.mkdir();
                }

                // typeid is appended with "&", which assumes smileyUrl already carries a query
                // string.
                String url = ForumUrls.smileyUrl + "&typeid=" + ForumUtils.currentTypeId;
                try {
                    HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, url, null);

                    // A non-200 status is turned into an IOException so it takes the same catch
                    // path as a network error.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException();

                    JSONObject response = HttpHelper.readJson(conn);
                    JSONObject variables = response.getJSONObject("Variables");

                    // Any response that carries a formhash refreshes the one kept in UserSession.
                    if(variables.has("formhash")){
                        UserSession.setFormhash(variables.getString("formhash"));
                    }

                    if(preCheckWiFi){
                        JSONArray smilies = variables.getJSONArray("smilies");
                        // Initial total; SmileyDownloadTask overwrites it for each group.
                        total = smilies.length();

                        // Replaces any earlier callback with a no-op, so nothing runs after this
                        // download.
                        setOnFinish(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });

                        new SmileyDownloadTask().execute(smilies);
                    }
                } catch (IOException | JSONException e) {
                    // The list could not be had: the progress dialog is closed again.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            }
        };
        // The dialog's click runs on the UI thread, so the fetch goes to a new thread.
        createWifiDialog(new Runnable() {
            @Override
            public void run() {
                new Thread(fetch).start();
            }
        }).show();
    }

    /**
     * The dialog is cancelable. OK dismisses it and then runs onConfirm on the UI thread. Cancel,
     * back or a touch outside only close it, so onConfirm is skipped.
     */
    protected AlertDialog createWifiDialog(final Runnable onConfirm){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setMessage(R.string.dialog_download_wifi);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
                // onConfirm runs on the UI thread, which is why both callers start a new thread
                // for the network request.
                onConfirm.run();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.cancel();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        return dialogBuilder.create();
    }

    /**
     * Requests the full smiley list without a typeid, saves each smiley type, then hands the
     * grouped smilies to TypeLoadTask. On an IO or JSON failure the thread ends without binding
     * anything, and types after the failing one are not saved.
     */
    public void loadSmileyList(){
        // Sets smileyDir before TypeLoadTask reads it.
        ensureSmileyDir(this.context);

        new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    String url = ForumUrls.smileyUrl;
                    HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, url, null);

                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException();

                    JSONObject response = HttpHelper.readJson(conn);
                    JSONObject variables = response.getJSONObject("Variables");

                    if(variables.has("formhash")){
                        UserSession.setFormhash(variables.getString("formhash"));
                    }

                    JSONObject smileytypes = variables.getJSONObject("smileytypes");

                    // Each key of the smileytypes object is a type id, passed as the first
                    // argument to saveSmileyType.
                    Iterator<String> keys = smileytypes.keys();


                    while(keys.hasNext()) {
                        String key = keys.next();
                        JSONObject smileyType = smileytypes.getJSONObject(key);

                        // Every field is read as a string; a missing field throws JSONException
                        // and stops the loop.
                        database.saveSmileyType(key, smileyType.getString("available"), smileyType.getString("name"), smileyType.getString("displayorder"), smileyType.getString("directory"));

                    }

                    JSONArray smilies = variables.getJSONArray("smilies");

                    new TypeLoadTask().execute(smilies);

                } catch (IOException e) {
                } catch (JSONException e) {
                }

            }
        }).start();
    }

    /**
     * Does nothing when no type is selected, and onFinish is not run in that case. A type with
     * more than one stored smiley runs onFinish at once on the calling thread. Otherwise the WiFi
     * dialog is shown, whatever the connection, and confirming it downloads the type's smilies
     * with a horizontal progress dialog.
     */
    public void startDownload(){

        if(ForumUtils.currentTypeId.isEmpty())
            return;

        int samples = countSmilies(Integer.valueOf(ForumUtils.currentTypeId));

        if(samples > 1){
            // onFinish runs before total is set to the stored count.
            if (onFinish != null) onFinish.run();
            total = samples;
            return ;
        }

        createWifiDialog(new Runnable() {
            @Override
            public void run() {
                // The horizontal style makes setProgress percentages visible. The dialog cannot be
                // cancelled and is dismissed by SmileyDownloadTask, or below when the list cannot
                // be fetched.
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(context.getString(R.string.verification)+"...");
                progressDialog.show();

                // The request runs off the UI thread; the dialog click arrives on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        smileyDir = new File(context.getFilesDir(),"/smilies/");

                        if(!smileyDir.exists() || !smileyDir.isDirectory()){
                            smileyDir.mkdir();
                        }

                        // The list is requested for the selected type only, reusing the "&" form
                        // used in confirmAndDownload.
                        String url = ForumUrls.smileyUrl + "&typeid=" + ForumUtils.currentTypeId;
                        try {
                            HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, url, null);

                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                                throw new IOException();

                            JSONObject response = HttpHelper.readJson(conn);
                            JSONObject variables = response.getJSONObject("Variables");

                            if(variables.has("formhash")){
                                UserSession.setFormhash(variables.getString("formhash"));
                            }

                            JSONArray smilies = variables.getJSONArray("smilies");
                            // Initial total for the dialog; the task replaces it for each group.
                            total = smilies.length();

                            new SmileyDownloadTask().execute(smilies);
                        } catch (IOException | JSONException e) {
                            // The list could not be had: the progress dialog is closed again.
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }).start();
            }
        }).show();

    }

    /**
     * Delegates to the database. Both callers treat a result above 1 as already downloaded.
     */
    public int countSmilies(int typeId){
        return database.countSmilies(typeId);
    }

    /**
     * Replaces any earlier callback. It is never cleared after running, so later startDownload
     * calls run it again.
     */
    public void setOnFinish(Runnable f){
        onFinish = f;
    }
}
