package com.syvelor.oledcomm.camerashowroomenduser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.syvelor.oledcomm.camerashowroomenduser.R;
import com.syvelor.oledcomm.camerashowroomenduser.helper.FirebaseAnalytic;
import com.syvelor.oledcomm.camerashowroomenduser.helper.OlcLog;

public class MainActivity extends AppCompatActivity {
    TextView lbl_main_signIn;
    TextView lbl_main_anonymous;
    // Set when a signed-in user is passed on at start, so that onDestroy keeps them signed in.
    private boolean userPassedOn = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before any sign-out event below, since logOutSignedInUser reports through the
        // analytics helper.
        FirebaseAnalytic.initFirebaseAnalytic(this);

        // Lets the window extend past the screen edges and draw behind the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // A signed-in user skips this screen; the labels and listeners are only set up when nobody
        // is signed in.
        if (currentUser != null) {
            OlcLog.d(getLocalClassName(), "User is signed in " + currentUser.getEmail());
            //user already signed in : pass to next activity
            startActivity(new Intent(this, DecidePlaceActivity.class));
            userPassedOn = true;
            finish();
        } else {
            OlcLog.d(getLocalClassName(), "No user is signed in.");
            //not logged in : show login in/ continue as anonymous

            lbl_main_signIn = findViewById(R.id.lbl_main_signIn);
            lbl_main_anonymous = findViewById(R.id.lbl_main_anonymous);

            lbl_main_signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent signIn = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(signIn);
                }
            });

            // MainActivity stays on the back stack on both paths, so coming back to it runs
            // onResume, which signs out whoever signed in meanwhile.
            lbl_main_anonymous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent anonymous = new Intent(MainActivity.this, DecidePlaceActivity.class);
                    startActivity(anonymous);
                }
            });
        }
    }



    @Override
    protected void onDestroy() {
        //if user is already signed in, sign them out, unless they were passed on at start
        if (!userPassedOn) logOutSignedInUser();
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        //if user is already signed in, sign them out
        super.onResume();
        logOutSignedInUser();
    }

    /**
     * The sign-out event is sent first because the user id is read from the current user, which is
     * gone after signOut.
     */
    private void logOutSignedInUser(){
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            //log the sign-out event to Firebase Analytics
            FirebaseAnalytic.fireSignOutEvent(FirebaseAuth.getInstance().getCurrentUser().getUid());
            //sign out user
            FirebaseAuth.getInstance().signOut();
        }
    }
}
