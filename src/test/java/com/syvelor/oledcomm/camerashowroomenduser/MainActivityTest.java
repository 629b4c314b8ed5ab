/*
 * Robolectric tests of MainActivity's routing and of when it signs the user out. With no user, it
 * offers a sign-in link to LoginActivity and an anonymous link to DecidePlaceActivity. With a user
 * already signed in, it starts DecidePlaceActivity from onCreate and finishes. The next helper,
 * shared with LoginActivityTest, gives the class of the activity a screen started.
 */
package com.syvelor.oledcomm.camerashowroomenduser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;
import com.syvelor.oledcomm.camerashowroomenduser.activity.DecidePlaceActivity;
import com.syvelor.oledcomm.camerashowroomenduser.activity.LoginActivity;
import com.syvelor.oledcomm.camerashowroomenduser.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each start is read once; when
     * nothing was started it yields null and this call throws NullPointerException.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void visitorSignsInOrGoesOnAnonymouslyAndIsSignedOutOnComingBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.lbl_main_signIn).performClick();
        assertEquals(LoginActivity.class.getName(), next(activity));
        activity.findViewById(R.id.lbl_main_anonymous).performClick();
        assertEquals(DecidePlaceActivity.class.getName(), next(activity));

        // Signing in directly works because FirebaseAuth here sets the current user before
        // returning.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@showroom.test", "lifi-showroom");
        // A pause and resume must sign the user out, so the user is signed in again before the
        // destroy check.
        controller.pause().resume();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@showroom.test", "lifi-showroom");
        controller.pause().stop().destroy();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signedInUserGoesStraightToThePlaceScreenAndStaysSignedIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@showroom.test", "lifi-showroom");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(DecidePlaceActivity.class.getName(), next(controller.get()));
        assertTrue(controller.get().isFinishing());
        // Unlike in the first test, destroying this finishing activity keeps the user signed in.
        controller.destroy();
        assertEquals("alice@showroom.test", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }
}
