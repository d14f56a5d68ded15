// Stand-in for a file chooser dialog library, which is not served (its short names are kept as the
// caller uses them): lists the files of the device's storage folder in a dialog and hands the picked
// one to h.a(name, file).
package c.c.a.a.a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Arrays;

public class o {

    /** Called with the name and the file that was picked. */
    public interface h {
        void a(String name, File file);
    }

    private final FragmentActivity activity;
    private h pickListener;
    private DialogInterface.OnCancelListener cancelListener;
    private AlertDialog dialog;

    public o(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Sets the pick callback. */
    public o s(h listener) {
        pickListener = listener;
        return this;
    }

    /** Sets the cancel callback. */
    public o t(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    /** Builds the dialog from the files in the storage folder, sorted by name. */
    public o b() {
        File[] listed = Environment.getExternalStorageDirectory().listFiles(File::isFile);
        final File[] files = listed != null ? listed : new File[0];
        Arrays.sort(files);
        final String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        dialog = new AlertDialog.Builder(activity)
                .setItems(names, (d, which) -> pickListener.a(names[which], files[which]))
                .setOnCancelListener(cancelListener)
                .create();
        return this;
    }

    /** Shows the built dialog. */
    public void p() {
        dialog.show();
    }
}
