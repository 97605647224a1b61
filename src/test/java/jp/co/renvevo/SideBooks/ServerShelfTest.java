package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ServerShelfTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String screenText(Activity activity) {
        return Device.texts(activity.getWindow().getDecorView()).toString().replace("\u200b", "");
    }

    @Test
    public void addedAccountIsListed() throws Exception {
        Activity accounts = Flows.addAccount(server.getBaseUrl(), "alice", "alice-pass");

        assertEquals(AccountActivity.class, accounts.getClass());
        assertEquals(1, ((ListView) accounts.findViewById(R.id.account_list)).getCount());
        assertTrue(screenText(accounts).contains("Alice Arai"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Activity accounts = Flows.addAccount(server.getBaseUrl(), "alice", "wrong");

        assertEquals(0, ((ListView) accounts.findViewById(R.id.account_list)).getCount());
        assertTrue(Device.texts(Device.dialog().getWindow().getDecorView()).toString().contains("password is wrong"));
    }

    @Test
    public void loginOpensTheServersShelf() throws Exception {
        Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        assertEquals(BookShelfViewActivity.class, shelf.getClass());
        String text = screenText(shelf);
        assertTrue(text, text.contains("Committee") && text.contains("Budget report"));
    }
}
