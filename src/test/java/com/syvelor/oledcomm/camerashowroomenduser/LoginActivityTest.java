/*
 * Robolectric tests that drive LoginActivity through its e-mail and password fields and its
 * sign-in button. Each test checks the outcome in three places: the FirebaseAuth current user, the
 * error set on a field, and the activity started next. The signIn helper idles the main looper
 * after each click.
 */
package com.syvelor.oledcomm.camerashowroomenduser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.syvelor.oledcomm.camerashowroomenduser.activity.DecidePlaceActivity;
import com.syvelor.oledcomm.camerashowroomenduser.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;
    private EditText email;
    private EditText password;

    @Before
    public void open() {
        // FirebaseAuth.getInstance is a static singleton, so a user signed in by an earlier test
        // would otherwise still be current here.
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.setupActivity(LoginActivity.class);
        email = activity.findViewById(R.id.txt_login_email);
        password = activity.findViewById(R.id.txt_login_password);
    }

    private void signIn(String withEmail, String withPassword) {
        email.setText(withEmail);
        password.setText(withPassword);
        activity.findViewById(R.id.btn_login_signIn).performClick();
        // Runs what the click posted to the main looper before the caller asserts; listeners added
        // to a Task without an executor, for example, run there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountOpensThePlaceScreen() {
        signIn("alice@showroom.test", "lifi-showroom");
        // The uid comes from the account record, not from the e-mail, so this shows the activity
        // signed in through FirebaseAuth.
        assertEquals("enduser-alice", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(DecidePlaceActivity.class.getName(), MainActivityTest.next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        signIn("alice@showroom.test", "wrong");
        // The expected text is the message of the exception FirebaseAuth gives when the password
        // doesn't match.
        assertEquals("The e-mail or the password is wrong.", password.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldGetsAMessageInsteadOfASignIn() {
        // A lone space must count as an empty e-mail.
        signIn(" ", "lifi-showroom");
        assertEquals("Please enter your e-mail.", email.getError().toString());
        signIn("alice@showroom.test", "");
        assertEquals("Please enter your password.", password.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
