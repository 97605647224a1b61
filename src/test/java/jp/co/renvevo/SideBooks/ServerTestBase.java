/*
 * Gives each server test its own AccountServer. The server is created on port 0, which takes
 * whatever free port the system assigns, and is started before each test and stopped after it.
 * Tests therefore read the address from getBaseUrl() instead of fixing one.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;

import server.AccountServer;

/** Tests against the stand-in account server: a fresh one on a free port for each test. */
public abstract class ServerTestBase {
    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** POSTs the body to the server, as another device or user does; returns the answer (status 200). */
    protected static String post(String url, String body) throws Exception {
        // setDoOutput turns the request into a POST. Any status other than 200 fails the test
        // before the body is read.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
