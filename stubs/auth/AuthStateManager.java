// Stand-in for the sign-in service's state (a sign-in service is not rebuilt): the device is
// never signed in, so the features behind an active sign-in stay off.
package auth;

import android.content.Context;

public class AuthStateManager {
    public enum State { ACTIVE, SIGNED_OUT }

    private static final AuthStateManager instance = new AuthStateManager();

    public static AuthStateManager getInstance(Context context) {
        return instance;
    }

    public State getState() {
        return State.SIGNED_OUT;
    }
}
