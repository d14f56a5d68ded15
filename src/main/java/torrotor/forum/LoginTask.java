/*
 * Performs the password login on a worker thread and routes the server's reply to UI-thread
 * callbacks. A succeed message value saves the user info, fetches the profile through the session
 * manager and ends with OnLoginSuccess. An auth|| value collects the account's email addresses and
 * hands them, with the auth code, to ShowValidationDialog. Any other value toasts messagestr
 * through ShowLoginError. A non-200 status, a missing Message object or a JSON error shows the
 * network error instead.
 */
package torrotor.forum;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;

class LoginTask implements Runnable {
    final LoginFragment loginFragment;
    final String username;
    final String password;
    final String questionId;
    final String answer;
    final Activity activity;

    LoginTask(final LoginFragment loginFragment, final String username, final String password, final String questionId, final String answer, final Activity activity) {
        this.loginFragment = loginFragment;
        this.username = username;
        this.password = password;
        this.questionId = questionId;
        this.answer = answer;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Form values for the login URL: loginfield auto and loginsubmit 1 are fixed, and the
            // rest come from the form.
            ContentValues params = new ContentValues();
            params.put("tag", "login");
            params.put("username", username);
            params.put("password", password);
            params.put("questionid", questionId);
            params.put("answer", answer);
            params.put("loginfield", "auto");
            params.put("loginsubmit", "1");
            HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.loginUrl, params);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException();
            }
            JSONObject json = HttpHelper.readJson(connection);

            if (!json.has("Message")) {
                HttpHelper.showNetworkError(activity);
                return;
            }

            JSONObject message = json.getJSONObject("Message");
            // The value is trimmed and lowercased, so " Login_Succeed " counts as success.
            String state = message.getString("messageval").trim().toLowerCase();
            if (state.equals("login_succeed") || state.equals("location_login_succeed_mobile")) {
                UserSession.saveUserInfo(json);
            } else if (state.matches("^auth\\|\\|(.*)$")) {
                String pattern = "^auth\\|\\|(.*)$";
                Pattern r = Pattern.compile(pattern);
                // The pattern is checked on the lowercased value, but the matcher reads the
                // trimmed original, so group 1 keeps its case: "auth||AbC" gives "AbC".
                Matcher matcher = r.matcher(message.getString("messageval").trim());
                JSONObject variables = json.getJSONObject("Variables");
                // The new formhash is stored for the resend and submit requests that the dialog
                // can start.
                if (variables.has("formhash")) {
                    UserSession.setFormhash(variables.getString("formhash"));
                }
                JSONArray emailList = variables.getJSONArray("emails");
                List<String> emails = new ArrayList<String>();
                for (int i = 0; i < emailList.length(); i++) {
                    emails.add(emailList.getJSONObject(i).getString("email"));
                }
                String attemptUid = variables.getString("attemptuid");
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, emails);
                // find() must succeed before the matcher is shared, because ShowValidationDialog
                // and the tasks it starts read group(1) from it; if it fails, no dialog appears.
                if (matcher.find()) {
                    activity.runOnUiThread(new ShowValidationDialog(this, adapter, matcher, attemptUid));
                }
                // Returning skips the profile fetch and OnLoginSuccess until the emailed code is
                // accepted.
                return;
            } else {
                final String messageStr = message.getString("messagestr");
                activity.runOnUiThread(new ShowLoginError(this, messageStr));
                return;
            }
        } catch (IOException | JSONException e) {
            HttpHelper.showNetworkError(activity);
            return;
        }
        try {
            // This point is reached only after a succeed message value.
            MainActivity.getSessionManager().fetchUserInfo();
        } catch (Exception e) {
            // An exception whose message starts with auth: carries a code, so "auth:xyz" opens the
            // web login page with auth=xyz; other exceptions are ignored here.
            if (e.getMessage() != null && e.getMessage().startsWith("auth:")) {
                if (activity != null) {
                    activity.runOnUiThread(new ShowWaitMessage(this));
                }
                String code = e.getMessage().replace("auth:", "");
                ForumUtils.openInWebActivity(activity, ForumUrls.scheme + "://" + ForumUrls.host + "/member" +
                        ".php?mod=logging&action=login&auth=" + code);
            }
        }
        // Posted whether the fetch returned or threw, and after any web page was opened.
        activity.runOnUiThread(new OnLoginSuccess(this));
    }
}
