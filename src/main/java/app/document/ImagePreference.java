/*
 * A settings row that adds an image and a text label beside the standard summary, and keeps an
 * integer value persisted under the preference key. onCreateView inflates an extra layout into the
 * summary view's parent and keeps its image and text views. onBindView then copies the public
 * image and text fields into those views, so set the fields before the row is bound. The stored
 * integer comes from saved preferences or from the XML default through onSetInitialValue.
 */
package app.document;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

public class ImagePreference extends Preference {
    private TextView labelView;
    private int value;
    private ImageView iconView;
    public Bitmap image;
    public String text;

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
    }

    /**
     * A null field leaves its view as it was, so setting image or text back to null does not blank
     * the row.
     */
    protected void updateViews() {
        if(this.image != null) {
            this.iconView.setImageBitmap(this.image);
        }

        if(this.text != null) {
            this.labelView.setText(this.text);
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        this.updateViews();
    }

    @Override
    protected View onCreateView(ViewGroup viewParent) {
        View view = super.onCreateView(viewParent);
        // The extra views go next to the view with this fixed id; if that view is absent or its
        // parent is not a ViewGroup, nothing is inflated and iconView and labelView stay unset.
        View summaryView = (View) view.findViewById(16908304);
        if(summaryView != null) {
            ViewParent parent = summaryView.getParent();
            if(parent instanceof ViewGroup) {
                LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
                ViewGroup parentGroup = (ViewGroup)parent;
                inflater.inflate(2131427365, parentGroup);
                this.iconView = (ImageView)parentGroup.findViewById(2131230917);
                this.labelView = (TextView)parentGroup.findViewById(2131230918);
            }
        }

        return view;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int i) {
        // The XML default is read as an int, and 0 is used when the attribute gives none.
        return typedArray.getInt(i, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object o) {
        // On restore, the saved int wins and the current field, 0 on first use, is only the
        // fallback; otherwise the default is written to storage, and a non-Integer default becomes
        // 0.
        if(restoreValue) {
            this.value = this.getPersistedInt(this.value);
            return;
        }

        int initialValue = o instanceof Integer ? (Integer)o : 0;
        this.persistInt(initialValue);
        this.value = initialValue;
    }
}
