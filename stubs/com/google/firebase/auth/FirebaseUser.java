package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for a Firebase Auth user. Its token names its uid; asking for it after the user has
 * signed out fails.
 */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (FirebaseAuth.getInstance().getCurrentUser() != this) {
            return Task.forException(new IllegalStateException("user is signed out"));
        }
        return Task.forResult(new GetTokenResult("firebase." + uid + "." + System.currentTimeMillis()));
    }
}
