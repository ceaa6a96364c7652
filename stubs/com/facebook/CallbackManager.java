// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager. The sign-in stand-in answers
// a login at once through the registered callback, so no activity result carries a login here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
