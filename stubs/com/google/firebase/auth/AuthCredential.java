package com.google.firebase.auth;

/** Stand-in for Firebase Auth's credential: the Google id token that signs in. */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
