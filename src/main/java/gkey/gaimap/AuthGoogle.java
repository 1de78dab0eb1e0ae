/*
 * Signs the user in with a Google account and turns that account into the app's User. A tap on the
 * button launches Google's sign-in screen. Its answer is matched by request code and stored both
 * in the session and in the shared Application.user. The loading screen then takes over and this
 * one closes.
 */
package gkey.gaimap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import gkey.gaimap.models.User;

public class AuthGoogle extends AppCompatActivity implements View.OnClickListener {

    /**
     * Ties the sign-in launch to its answer; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int RC_SIGN_IN = 9001;
    private String TAG = "AuthGoogle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_google);
        findViewById(R.id.btnSignIn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN)
            return;
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            Uri photo = account.getPhotoUrl();
            // An account without a photo gives a null avatar, which avoids calling toString on
            // null.
            User user = new User(account.getId(), account.getDisplayName(),
                    photo != null ? photo.toString() : null, User.DEFAULT_RADIUS, 0);
            // Both the session copy and the in-memory Application.user are set, so a screen
            // reading either one sees the same account; Application.userSession must already exist
            // here.
            Application.userSession.saveUser(user);
            Application.user = user;
            // The loading router goes on to the map now that a user is saved.
            startActivity(new Intent(this, LoadingClass.class));
            // Finishing takes the sign-in screen off the back stack, so Back from the next screen
            // does not return to it.
            finish();
        } catch (ApiException e) {
            // Nothing is saved; the user stays here and can try again.
            Log.e(TAG, "signIn: " + e.getStatusCode());
            Application.showToast(getString(R.string.auth_failed));
        }
    }
}
