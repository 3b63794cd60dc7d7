/*
 * Stand-in for Google Play services' sign-in error (play-services-auth is not served by Maven Central).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
