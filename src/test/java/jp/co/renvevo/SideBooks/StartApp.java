/*
 * Lets the start test be run as a plain program. main hands this class to JUnit, whose Robolectric
 * runner builds the Android application that start then drives. start brings the account server up
 * first and points the application's notice URL at it. Only then does it launch the app, print the
 * screen and save the image. The finally block stops the server even when the launch or the save
 * throws.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.AccountServer;

/**
 * Starts the program the way a device does: the manifest's launcher intent under Robolectric.
 * The stand-in account server runs beside it on 127.0.0.1 (-Dserver.port=N picks its port).
 * Prints what the screen shows and saves a PNG of the window to target/start.png.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=jp.co.renvevo.SideBooks.StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        // Set before JUnit runs, so the Robolectric runner already sees it when it loads the
        // Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exit status is 1 when any failure trace was printed above, and 0 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 is passed when -Dserver.port is not given; the URL actually used is read back
        // from getBaseUrl.
        AccountServer server = new AccountServer(Integer.getInteger("server.port", 0));
        server.start();
        System.out.println("Stand-in account server: " + server.getBaseUrl() + " (alice / alice-pass)");
        AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();
        app.prefs.openingInfoUrl = server.getBaseUrl() + "json/opening_info.json";
        System.out.println("Notices (Info, Anniversary): " + app.prefs.openingInfoUrl);
        try {
            Activity screen = Device.launch();
            System.out.println(Device.describe(screen));
            Device.savePng(screen, new File("target/start.png"));
            System.out.println("Saved target/start.png");
        } finally {
            server.stop();
        }
    }
}
