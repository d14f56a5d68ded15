/*
 * Builds the settings screen each time its view is created. A push toggle is persisted in the
 * default shared preferences and registers or unregisters push through UserSession. The user's
 * profile data is read from UserSession once per view, and the username, credits, avatar and
 * logout button are set up only when the user is logged in at that moment. The view also shows the
 * installed version name and offers a feedback email chooser whose body embeds the app and device
 * versions.
 */
package torrotor.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.LinkedHashMap;

import torrotor.forum.media.DeviceInfo;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.UserSession;
import torrotor.forum.upload.GifLoadTask;
import pl.droidsonroids.gif.GifImageView;
import tw.torrotor.torrotor.R;

public class SettingFragment extends BaseFragment {

    /**
     * Assigned in onCreateView; the toggle listener writes through it, so it is used only after
     * the view is built.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        final TextView versionTextView = view.findViewById(R.id.textView2);

        ToggleButton chkFeedSwt = view.findViewById(R.id.chkFeedSwitch);
        final Activity activity = getActivity();
        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing key reads as true, so push counts as on until the user turns it off.
        chkFeedSwt.setChecked(preferences.getBoolean("chkFeedSwitch", true));
        chkFeedSwt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is stored before push is changed; apply writes asynchronously.
                preferences.edit().putBoolean("chkFeedSwitch", isChecked).apply();
                Context c = getContext();
                if (!isChecked) {
                    UserSession.unregisterPush(c, null);
                } else {
                    UserSession.registerPush(c);
                }
            }
        });

        // Fetched once here; the click handlers below keep using this reference rather than asking
        // UserSession again.
        final LinkedHashMap<String, String> userInfo = UserSession.getUserInfo();

        // Tapping the picture opens the login popup whether or not the user is logged in.
        GifImageView profileImage = view.findViewById(R.id.profile_pic_main);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host activity to be a FragmentActivity.
                ForumUtils.showLoginPopup((androidx.fragment.app.FragmentActivity) activity);
            }
        }

        );
        TextView postCountTextView = view.findViewById(R.id.textView6);
        postCountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state is checked at click time, so a logged-out user is sent to the login
                // popup instead of the post list.
                if (!UserSession.isLoggedIn()) {
                    ForumUtils.showLoginPopup((androidx.fragment.app.FragmentActivity) activity);
                } else {
                    // A missing uid becomes the text "null" in the URL.
                    ForumUtils.openUrl(activity, ForumUrls.scheme + "://" + ForumUrls.host + "/home.php?mod=space&do=thread&view=me&type=thread&from=space&uid="
                            + userInfo.get("uid"));
                }
            }
        });
        // Evaluated once per view creation; logging in later does not fill these fields until the
        // view is rebuilt.
        if (UserSession.isLoggedIn()) {


            TextView username = view.findViewById(R.id.textView3);
            username.setText(String.valueOf(userInfo.get("username")));
            final TextView credit = view.findViewById(R.id.textView5);
            FrameLayout logoutLayer = view.findViewById(R.id.logoutLayer);
            logoutLayer.setVisibility(View.VISIBLE);
            Button logoutCmd = view.findViewById(R.id.cmdLogout);
            logoutCmd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // After sign-out the callback asks the host to restore its fragments, which
                    // requires the host to be MainActivity.
                    UserSession.signOut(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) activity).restoreFragments();
                        }
                    });
                }
            });

            Object credits = userInfo.get("credits");
            // A missing credits entry shows as empty text rather than "null".
            credit.setText(credits != null ? String.valueOf(credits) : "");
            // String.valueOf turns a missing avatar entry into the text "null".
            String avatarUrl = String.valueOf(userInfo.get("avatar"));

            final GifLoadTask loadGifTask = new GifLoadTask(getActivity());
            loadGifTask.execute(avatarUrl);
        }
        String version;
        try {
            // On success the version name is shown; on failure the text view keeps its layout
            // text.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // This fallback reaches only the feedback email.
            version = "1.0";
        }

        // The anonymous listener needs a final copy, because version is assigned on two paths.
        final String appVersion = version;
        TextView feedback = view.findViewById(R.id.textView9);
        feedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"services@app.example"});
                String release = android.os.Build.VERSION.RELEASE;
                int sdkLevel = android.os.Build.VERSION.SDK_INT;
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_title));
                // Fills the {version} and {sysversion} placeholders; for example, version "2.3",
                // device model "X", SDK 30 and release "11" give "2.3" and "X - 30 (11)".
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_email_content).replace("{version}", appVersion).replace("{sysversion}", DeviceInfo.getDeviceModel() + " - " + sdkLevel + " (" + release + ")"));
                try {
                    // If no app can take the intent, the exception is caught and a short toast is
                    // shown instead.
                    startActivity(Intent.createChooser(intent, getString(R.string.feedback_email_title)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }
}
