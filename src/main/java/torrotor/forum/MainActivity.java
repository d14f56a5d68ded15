package torrotor.forum;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;

import torrotor.forum.helpers.services.MessagePollService;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;
import torrotor.forum.notification.NotiListFragment;
import torrotor.forum.notification.ThreadListFragment;

import tw.torrotor.torrotor.R;

/**
 * The main screen: main_area shows one screen at a time, and the button bar below it switches
 * between them. The login screen is put into main_area over the current screen, and
 * restoreFragments puts that screen back.
 */
public class MainActivity extends AppCompatActivity implements ChatFragment.ChatListener,
        LoginFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteractionListener {

    /**
     * The running activity, for code that has no reference to it (login tasks, logout, session).
     */
    private static WeakReference<MainActivity> activityRef;

    /**
     * The session of the running activity. Its context is this activity, which UserSession casts
     * to Activity for its toasts and error dialogs.
     */
    private static UserSession sessionManager;

    private GoogleSignInClient signInClient;

    /**
     * Index of the screen shown in main_area: 0 forum, 1 hot threads, 2 new threads, 3 chat, 4
     * notifications, 5 settings. The push and poll services ask for 4 with "onStartFragment".
     */
    private int currentScreen = 0;

    private static final int[] SCREEN_BUTTONS = {R.id.cmdForum, R.id.cmdHot, R.id.cmdNew, R.id.cmdChat,
            R.id.cmdNotifications, R.id.cmdSettings};
    private static final int[] SCREEN_TITLES = {R.string.tab_forum, R.string.tab_hot, R.string.tab_new, R.string.tab_chat,
            R.string.tab_notifications, R.string.tab_settings};

    public static WeakReference<MainActivity> getActivityRef() {
        return activityRef;
    }

    public static UserSession getSessionManager() {
        return sessionManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activityRef = new WeakReference<>(this);
        sessionManager = new UserSession(this);

        // The id token is asked for because the forum takes it in place of a password.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(this, options);

        for (int i = 0; i < SCREEN_BUTTONS.length; i++) {
            final int screen = i;
            findViewById(SCREEN_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScreen(screen, null);
                }
            });
        }

        login();
        if (!ForumUtils.isServiceRunning(this, MessagePollService.class)) {
            startService(new Intent(this, MessagePollService.class));
        }
        showStartScreen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showStartScreen(intent);
    }

    /**
     * Request 33333 is LoginFragment's Google button. The account's id token is posted to the
     * forum, which starts a session for it; the session is then read back and the screen under
     * the login screen restored. A cancelled or failed sign-in changes nothing. Request 1005 is the
     * web screen (ForumUtils.openInWebActivity): once it has logged in, the screen comes back too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1005 && UserSession.isLoggedIn()) {
            restoreFragments();
        }
        if (requestCode == 33333 && resultCode == RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                final String idToken = task.getResult().getIdToken();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContentValues params = new ContentValues();
                            params.put("id_token", idToken);
                            HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.googleTokenUrl, params);
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                throw new IOException();
                            }
                            // The body is parsed only to catch a malformed reply; the session
                            // cookie is what counts, and loginAndRun reads the user back with it.
                            HttpHelper.readJson(connection);
                            sessionManager.loginAndRun(new Runnable() {
                                @Override
                                public void run() {
                                    restoreFragments();
                                }
                            });
                        } catch (IOException | JSONException e) {
                            HttpHelper.showNetworkError(MainActivity.this);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Logs in with the stored account, if there is one.
     */
    public void login() {
        sessionManager.login();
    }

    public GoogleSignInClient getSignInClient() {
        return signInClient;
    }

    /**
     * The fragment now in main_area: the current screen, or the login screen over it.
     */
    public Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_area);
    }

    /**
     * Shows the current screen again, in place of the login screen. Callers run on worker threads
     * as well, so the change is posted to the UI thread.
     */
    public void restoreFragments() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScreen(currentScreen, null);
            }
        });
    }

    public void setActionBarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * "onStartFragment" picks the screen. For the notifications screen "onStartPageItem" (the tab)
     * and "onStartPlid" come as ints from MessagePollService and as Strings from push messages;
     * NotificationFragment reads them as ints. Without "onStartFragment" the forum is shown.
     */
    private void showStartScreen(Intent intent) {
        String start = intent.getStringExtra("onStartFragment");
        if (start == null) {
            showScreen(0, null);
            return;
        }
        Bundle args = new Bundle();
        for (String key : new String[]{"onStartPageItem", "onStartPlid"}) {
            Object value = intent.getExtras().get(key);
            if (value != null) {
                args.putInt(key, Integer.parseInt(String.valueOf(value)));
            }
        }
        showScreen(Integer.parseInt(start), args);
    }

    /**
     * Replaces main_area with a new fragment for the screen. State loss is allowed because
     * restoreFragments also runs after network callbacks, which may come while the activity is
     * stopped.
     */
    private void showScreen(int screen, Bundle args) {
        Fragment fragment;
        switch (screen) {
            case 1:
                fragment = new ThreadListFragment();
                break;
            case 2:
                fragment = new NotiListFragment();
                break;
            case 3:
                fragment = new ChatFragment();
                break;
            case 4:
                fragment = new NotificationFragment();
                break;
            case 5:
                fragment = new SettingFragment();
                break;
            default:
                fragment = new ForumFragment();
                break;
        }
        fragment.setArguments(args);
        currentScreen = screen;
        setActionBarTitle(SCREEN_TITLES[screen]);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_area, fragment)
                .commitAllowingStateLoss();
    }
}
