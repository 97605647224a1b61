// Stand-in for the sign-in service's stored credentials (a sign-in service is not rebuilt):
// an in-memory list that starts empty.
package auth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CredentialStore {
    private static final CredentialStore instance = new CredentialStore();
    private final List<String> entries = new ArrayList<>();

    public static CredentialStore getInstance(Context context) {
        return instance;
    }

    public List<String> getEntries() {
        return entries;
    }

    public void clear() {
        entries.clear();
    }
}
