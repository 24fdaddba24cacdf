// Stand-in for the Facebook SDK (a sign-in service): com.facebook.CallbackManager. The real one routes the answers
// of the SDK's activities (onActivityResult) to the registered callbacks; the stand-in's login and dialogs open no
// activity and answer their callbacks directly, so it holds nothing.
package com.facebook;

public interface CallbackManager {
    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
