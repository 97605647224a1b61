package jp.co.renvevo.SideBooks;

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
}
