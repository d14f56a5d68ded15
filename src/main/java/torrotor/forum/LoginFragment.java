/*
 * Shows the login form and starts each login route: password with an optional security question,
 * Facebook, Google sign-in, a web login page and web registration. The password route runs
 * LoginTask on a worker thread while progressDialog is showing, and OnLoginSuccess, ShowLoginError
 * and ShowValidationDialog later close it through hideProgress. When the account manager holds a
 * saved account of this app's type, the form is filled from it and a login starts as soon as the
 * view is built. The hosting activity must implement OnFragmentInteractionListener.
 */
package torrotor.forum;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.UserSession;

import tw.torrotor.torrotor.R;

public class LoginFragment extends BaseFragment {
	private AccountManager accountManager;

	/**
	 * Saved accounts of type torrotor.forum.account, loaded in onCreateView; only the first one
	 * pre-fills the form and triggers the automatic login.
	 */
	private Account[] accounts = null;

	private EditText emailField;
	private EditText passwordField;
	private Button loginButton;
	private Button registerButton;

	/**
	 * Built in onCreateView before any login can start; doLogin shows it, and the LoginTask
	 * callbacks hide it through hideProgress.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set in onAttach from the hosting activity.
	 */
	private OnFragmentInteractionListener listener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// A hosting activity that does not implement the interface fails here with a message
			// that names the activity.
			listener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			getArguments().getString("param1");
			getArguments().getString("param2");
		}
	}

	/**
	 * Does nothing while UserSession reports a login, so repeated clicks or the automatic click
	 * below cannot start a second login. progressDialog must already exist, which onCreateView ensures. The
	 * request runs on its own thread, and LoginTask posts its results back to the UI thread.
	 */
	private void doLogin(final String username, final String password, final String questionId, final String answer) {
		if (UserSession.isLoggedIn()) {
			return;
		}
		// The dialog is created non-cancelable in onCreateView and becomes cancelable once a login is
		// running.
		progressDialog.setMessage(getString(R.string.logging));
		progressDialog.setCancelable(true);
		showProgress();

		Activity activity = getActivity();
		// The activity is read here on the UI thread and handed to LoginTask, which posts every UI
		// update through it.
		new Thread(new LoginTask(this, username, password, questionId, answer, activity))
				.start();

	}

	/**
	 * Guarded so that a callback can call it safely when the dialog is already closed.
	 */
	final void hideProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Guarded so that a second login does not show the dialog twice.
	 */
	private void showProgress() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		final Activity activity = getActivity();

		accountManager = AccountManager.get(activity);
		// Only the first returned account is used, further down.
		accounts = accountManager.getAccountsByType("torrotor.forum.account");
		emailField = view.findViewById(R.id.email);
		// Each of the three text fields hides the keyboard when it loses focus.
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus == false) {
					ForumUtils.hideKeyboard(activity, (EditText) v);
				}
			}
		});
		passwordField = view.findViewById(R.id.password);
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus == false) {
					ForumUtils.hideKeyboard(activity, (EditText) v);
				}
			}
		});
		final EditText securityAnswerField = view.findViewById(R.id.securityA);
		securityAnswerField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus == false) {
					ForumUtils.hideKeyboard(activity, (EditText) v);
				}
			}
		});
		loginButton = view.findViewById(R.id.btnLogin);
		registerButton = view.findViewById(R.id.btnLinkToRegisterScreen);
		final Spinner spinner = view.findViewById(R.id.securityQ);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> adapter, final View v, final int position, final long id) {
				// Position 0 of the security-question spinner hides the answer field, and any
				// other position shows it; with nothing selected it is also hidden.
				securityAnswerField.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapter) {
				securityAnswerField.setVisibility(View.GONE);
			}
		});
		Button loginOther = view.findViewById(R.id.cmdOther);
		loginOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				ForumUtils.openInWebActivity(activity, ForumUrls.scheme + "://" + ForumUrls.host + "/member.php?mod=logging&action=login");
			}
		});
		Button facebookLogin = view.findViewById(R.id.facebook_login);
		facebookLogin.setOnClickListener(new FacebookClickListener(this, activity));

		// This must exist before the auto-login below clicks loginButton, because doLogin uses it
		// at once.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);

		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor e = preferences.edit();
		// The registered flag in default shared preferences is reset to false every time this view
		// is built.
		e.putBoolean("registered", false);
		e.apply();

		// Only the button's size changes here; its click listener is attached below in either
		// case.
		if (com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(activity) == null) {
			((SignInButton) view.findViewById(R.id.sign_in_button)).setSize(0);
		}


		view.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mainActivity != null) {
					// Started from the activity, so the result goes to MainActivity rather than
					// this fragment. Skipped when getActivity() returns null.
					mainActivity.startActivityForResult(mainActivity.getSignInClient().getSignInIntent(), 33333);
				}
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String username = emailField.getText().toString();
				String password = passwordField.getText().toString();
				// The question id is the spinner position as text, so position 3 is sent as "3"
				// and position 0 as "0".
				String questionId = String.valueOf(spinner.getSelectedItemPosition());
				String answer = securityAnswerField.getText().toString();
				// Both fields must hold something other than spaces; a username of only spaces
				// gets the toast, but a valid pair is passed on untrimmed.
				if (username.trim().length() > 0 && password.trim().length() > 0) {
					doLogin(username, password, questionId, answer);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "Please enter the credentials!", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		// This runs after loginButton's listener is set, so performClick starts a real login;
		// placed earlier, the click would do nothing.
		if (accounts != null && accounts.length > 0) {
			Account account = accounts[0];
			if (account != null) {
				emailField.setText(account.name);
				passwordField.setText(accountManager.getPassword(account));
				// The saved questionid user data must parse as an integer; it selects the spinner
				// position without animation.
				spinner.setSelection(Integer.valueOf(accountManager.getUserData(account, "questionid")), false);
				securityAnswerField.setText(accountManager.getUserData(account, "answer"));
				// The automatic click goes through the same blank check and doLogin guard as a
				// tap, so it does nothing if UserSession already reports a login.
				loginButton.performClick();
			}
		}

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Switching to Register screen
				Intent i = new Intent(getActivity(), WebActivity.class);
				// Registration opens in WebActivity, with the page address passed under the _url
				// extra.
				i.putExtra("_url", ForumUrls.scheme + "://" + ForumUrls.host + "/member.php?mod=register");
				getActivity().startActivity(i);
			}
		});
		return view;
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * A marker interface with no methods; onAttach requires the hosting activity to implement it.
	 */
	public interface OnFragmentInteractionListener {
	}

}
