/*
 * Signs a user in with e-mail and password through FirebaseAuth. The button calls signIn, which
 * checks the two fields and shows a field error, stopping at the first empty one. Otherwise signIn
 * starts the asynchronous sign-in, whose success and failure listeners are bound to this activity.
 */
package com.syvelor.oledcomm.camerashowroomenduser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.syvelor.oledcomm.camerashowroomenduser.R;
import com.syvelor.oledcomm.camerashowroomenduser.helper.FirebaseAnalytic;
import com.syvelor.oledcomm.camerashowroomenduser.helper.OlcLog;

public class LoginActivity extends AppCompatActivity {
    EditText txt_login_email;
    EditText txt_login_password;
    Button btn_login_signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Analytics is set up first, so the sign-in event fired on success has somewhere to go.
        FirebaseAnalytic.initFirebaseAnalytic(this);

        txt_login_email = findViewById(R.id.txt_login_email);
        txt_login_password = findViewById(R.id.txt_login_password);
        btn_login_signIn = findViewById(R.id.btn_login_signIn);

        btn_login_signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * On success this activity is replaced by DecidePlaceActivity, so going back leads to
     * MainActivity, which signs the user out.
     */
    private void signIn() {
        // The e-mail is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        String email = txt_login_email.getText().toString().trim();
        String password = txt_login_password.getText().toString();
        if (email.isEmpty()) {
            txt_login_email.setError("Please enter your e-mail.");
            return;
        }
        if (password.isEmpty()) {
            txt_login_password.setError("Please enter your password.");
            return;
        }
        // Listeners registered with the activity are removed when it stops, so a result that
        // arrives after that is not delivered.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(this, new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        OlcLog.d(getLocalClassName(), "User signed in " + authResult.getUser().getEmail());
                        FirebaseAnalytic.fireSignInEvent(authResult.getUser().getUid());
                        startActivity(new Intent(LoginActivity.this, DecidePlaceActivity.class));
                        finish();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        OlcLog.e(getLocalClassName(), "Sign-in failed: " + e.getMessage());
                        // The failure message goes on the password field, whichever input caused
                        // it.
                        txt_login_password.setError(e.getMessage());
                    }
                });
    }
}
