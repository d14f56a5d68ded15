package torrotor.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tw.torrotor.torrotor.R;

/**
 * Opened by the intent that DenyingAuthenticator returns for every account operation. It only
 * says that access is denied.
 */
public class AccessDeniedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_denied);
    }
}
