/*
 * Barcode capture screen reusing the library's CaptureActivity unchanged.
 */
package jp.co.renvevo.SideBooks;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureAnyOrientationActivity extends CaptureActivity {
}
