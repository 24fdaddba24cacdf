// Stand-in for Google Play services (a sign-in service): only what GoogleSignInAuth uses.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
