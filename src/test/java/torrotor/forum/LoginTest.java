/*
 * Tests the login screen's paths against the in-process forum server: password login with and
 * without a security question, refusals, email validation, logins sent to WebActivity, Facebook
 * and Google sign-in, and accounts stored in AccountManager. The helpers reach the screen through
 * the settings screen and the profile picture's popup, fill and submit the form, and wait for the
 * session's uid together with the return to SettingFragment. Results are read from the static user
 * info in UserSession, from toasts, dialogs and started intents, and from server.log(). alice, bob
 * and carol are expected as uids 1, 2 and 3.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;
import tw.torrotor.torrotor.R;

public class LoginTest extends ForumTestBase {

    /**
     * This helper waits for the login screen. tapLogin does not wait, so a stored account that
     * logs in at once can be tested with it.
     */
    static void openLogin(MainActivity activity) {
        tapLogin(activity);
        waitFor("the login screen", () -> activity.currentFragment() instanceof LoginFragment);
    }

    /** Settings screen, tap the picture, "log in" in the popup: the login screen goes into main_area. */
    static void tapLogin(MainActivity activity) {
        openSettings(activity);
        activity.findViewById(R.id.profile_pic_main).performClick();
        // The latest popup is the one the profile picture just opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cmdLogin).performClick();
    }

    static void waitForUser(String uid, MainActivity activity) {
        // Both conditions must hold: the uid in the session shows the login finished, and
        // SettingFragment shows the screen went back.
        waitFor("uid " + uid + " and the settings screen back", () -> uid.equals(UserSession.getUserInfo().get("uid"))
                && activity.currentFragment() instanceof SettingFragment);
    }

    /**
     * The user name goes into the email field, as with the seeded users.
     */
    private static void type(Activity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void passwordLoginLogsInRegistersPushAndRestoresTheScreen() {
        MainActivity activity = startApp();
        openLogin(activity);
        type(activity, "alice", "alice123");
        waitForUser("1", activity);
        assertEquals("alice", UserSession.getUserInfo().get("username"));
        // Username and credits come from the user info read from the server after the login.
        assertEquals("150", UserSession.getUserInfo().get("credits"));
        // The server's PHP session cookie is kept in HttpHelper's cookie manager, which later
        // requests use.
        assertTrue(HttpHelper.getCookieManager().getCookieStore().getCookies().toString().contains("PHPSESSID"));
        String token = FirebaseInstanceId.getInstance().getToken();
        // Push registration happens after the login, so the test waits until the server has logged
        // this device's token for uid 1.
        waitFor("push registered", () -> server.log().contains("push register of device " + token + " for uid 1"));
    }

    @Test
    public void securityQuestionShowsTheAnswerFieldAndIsSent() {
        MainActivity activity = startApp();
        openLogin(activity);
        Spinner question = activity.findViewById(R.id.securityQ);
        View answer = activity.findViewById(R.id.securityA);
        // Choosing question 1 shows the answer field, and choosing 0, no question, hides it again
        // with GONE.
        question.setSelection(1);
        waitFor("the answer field", () -> answer.getVisibility() == View.VISIBLE);
        question.setSelection(0);
        waitFor("no answer field", () -> answer.getVisibility() == View.GONE);
        question.setSelection(1);
        ((EditText) answer).setText("Mary");
        type(activity, "bob", "bob123");
        waitForUser("2", activity);
    }

    @Test
    public void emptyOrWrongCredentialsAreRefused() {
        MainActivity activity = startApp();
        openLogin(activity);
        // A user name of one space counts as empty. The toast comes at once and no progress dialog
        // is made, so nothing is sent.
        type(activity, " ", "alice123");
        assertEquals("Please enter the credentials!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        type(activity, "alice", "wrong");
        waitFor("the server's text", () -> "Login failed: the username or password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog from the attempt is closed once the server's refusal arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(UserSession.isLoggedIn());
    }

    /** The latest dialog that is not the login's progress dialog. */
    private static AlertDialog validationDialog() {
        // ProgressDialog is also an AlertDialog, so the latest one may be the login's progress
        // dialog; the wait goes on until it is another one.
        waitFor("the validation dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void emailValidationMailsACodeThatLogsIn() {
        MainActivity activity = startApp();
        openLogin(activity);
        // carol's password is accepted, but the forum asks her to validate by email first.
        type(activity, "carol", "carol123");
        AlertDialog dialog = validationDialog();
        Spinner emails = dialog.findViewById(R.id.emailList);
        assertEquals(2, emails.getCount());
        emails.setSelection(1);
        // The neutral button asks the server to mail a code to the address chosen in the spinner.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the code mailed", () -> server.log().contains("mail to carol.backup@example.com: your validation code is "
                + server.validationCode()));
        // After the mail, the dialog is shown again with a toast naming the address.
        waitFor("the dialog again", () -> dialog.isShowing()
                && "A validation code has been sent to carol.backup@example.com.".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) dialog.findViewById(R.id.email_validation_code)).setText(server.validationCode());
        // The positive button sends the code typed into the dialog. The right code logs carol in
        // and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForUser("3", activity);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wrongValidationCodeShowsTheServersTextAndClosesTheDialog() {
        MainActivity activity = startApp();
        openLogin(activity);
        type(activity, "carol", "carol123");
        AlertDialog dialog = validationDialog();
        ((EditText) dialog.findViewById(R.id.email_validation_code)).setText("000000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the server's text", () -> "The validation code is wrong or has expired.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void webLoginAndRegisterOpenTheWebScreen() {
        MainActivity activity = startApp();
        openLogin(activity);
        // The other-login button opens WebActivity with the forum's web login page.
        activity.findViewById(R.id.cmdOther).performClick();
        assertEquals("http://localhost/member.php?mod=logging&action=login", webUrl(activity));
        activity.findViewById(R.id.btnLinkToRegisterScreen).performClick();
        assertEquals("http://localhost/member.php?mod=register", webUrl(activity));
    }

    private static String webUrl(Activity activity) {
        // getNextStartedActivity consumes the intent, so a second call reads the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("_url");
    }

    @Test
    public void aLoginTheForumWantsFinishedOnTheWebOpensTheWebLoginWithItsAuth() {
        MainActivity activity = startApp();
        openLogin(activity);
        type(activity, "erin", "erin123");
        waitFor("the wait message and the web screen", () -> "Please wait ...".equals(ShadowToast.getTextOfLatestToast())
                && shadowOf(activity).peekNextStartedActivity() != null);
        String asked = "web login asked of erin with auth ";
        // The auth value is taken from the server's log line and must match the one on the web
        // login URL.
        String auth = server.log().stream().filter(line -> line.startsWith(asked)).findFirst().get().substring(asked.length());
        assertEquals("http://localhost/member.php?mod=logging&action=login&auth=" + auth, webUrl(activity));
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void facebookOpensTheConnectUrlOrRefreshesAnExistingSession() throws Exception {
        MainActivity activity = startApp();
        openLogin(activity);
        // Without a session, the Facebook button opens the connect URL in WebActivity.
        activity.findViewById(R.id.facebook_login).performClick();
        waitFor("the web screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("http://localhost/plugin.php?id=webtech_connect:connect&type=facebook", webUrl(activity));
        // a session made on the web (the server knows it, the app has not read the user yet): no URL
        ContentValues params = new ContentValues();
        params.put("username", "alice");
        params.put("password", "alice123");
        // This login goes straight through HttpHelper without fetchUserInfo, so the cookie exists
        // but UserSession still has no user.
        HttpHelper.readJson(HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.loginUrl, params));
        // With that cookie, the button reads the user instead of opening a URL.
        activity.findViewById(R.id.facebook_login).performClick();
        waitForUser("1", activity);
    }

    @Test
    public void googleSignInLogsInWithTheIdTokenAndCancelChangesNothing() {
        MainActivity activity = startApp();
        openLogin(activity);
        // The sign-in is given an account that carries alice's id token.
        GoogleSignIn.setSignedInAccountForTest(new GoogleSignInAccount("google-id-token-alice"));
        activity.findViewById(R.id.sign_in_button).performClick();
        // The sign-in intent is started for a result, and receiveResult hands results back to it.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment() instanceof LoginFragment);
        assertFalse(UserSession.isLoggedIn());
        // An OK result with an empty intent still logs alice in, using the account set above.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        waitForUser("1", activity);
    }

    /** bob (who has a security question) as a stored account: only the whole form filled from it logs him in. */
    private static void storeAccount() {
        // The stored account's data holds the security question id and answer, and its password is
        // the account password.
        Bundle data = new Bundle();
        data.putString("questionid", "1");
        data.putString("answer", "Mary");
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account("bob", "torrotor.forum.account"), "bob123", data);
    }

    @Test
    public void storedAccountFillsTheFormAndLogsIn() {
        MainActivity activity = startApp();
        storeAccount();
        // The form is filled from the stored account and sent by itself, so the test waits for bob
        // rather than for the login screen.
        tapLogin(activity);
        waitForUser("2", activity);
    }

    @Test
    public void storedAccountLogsInWhenTheAppStarts() {
        // The account is stored before the activity starts, so the login happens during startup.
        storeAccount();
        startApp();
        waitFor("bob logged in", () -> "2".equals(UserSession.getUserInfo().get("uid")));
    }
}
