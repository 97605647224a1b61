// Stand-in for the app store's purchase dialog (billing is not rebuilt): nothing is bought, so
// no dialog is shown and show answers false.
package purchase;

import android.app.Activity;
import android.content.Context;

public class PurchaseDialog {
    private static final PurchaseDialog instance = new PurchaseDialog();

    public static PurchaseDialog getInstance(Context context) {
        return instance;
    }

    /** Whether a purchase dialog was shown. */
    public boolean show(Activity activity) {
        return false;
    }
}
