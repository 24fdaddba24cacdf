// Stand-in for the Facebook SDK (a sign-in service): com.facebook.FacebookException, an SDK failure.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
