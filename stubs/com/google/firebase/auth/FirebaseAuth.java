/*
 * Stand-in for Firebase Authentication (a sign-in service): e-mail accounts are checked against
 * stubs/data/accounts.json, relative to the working directory; anonymous users get a new uid; one
 * user is signed in at a time.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Unlike Firebase, whose sign-in completes later over the network, this stub sets the current
     * user before returning an already completed task.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        try {
            JSONObject account = new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs/data/accounts.json")), StandardCharsets.UTF_8)).optJSONObject(email);
            if (account == null || !password.equals(account.getString("password"))) {
                return Tasks.forException(new Exception("The e-mail or the password is wrong."));
            }
            return signIn(new FirebaseUser(account.getString("uid"), email));
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString(), null));
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
