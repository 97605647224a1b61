// Stand-in for the support library that installs extra code into the application context on
// old devices (a multidex-style installer). From API 21 on the platform loads all of an app's
// code itself, so there is nothing to install.
package support;

import android.content.Context;

public class ContextInstaller {
    public static void install(Context context) {
    }
}
