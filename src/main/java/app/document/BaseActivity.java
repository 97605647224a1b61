/*
 * Base Activity that applies the app theme in onCreate, after the superclass call. After each
 * setContentView overload it passes the content to ActivityThemer together with usesCustomTheme(),
 * which subclasses override to opt out.
 */
package app.document;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.theme.ActivityThemer;

/**
 * ベースとなる Activity です。
 * カスタムテーマを使用するかどうかを決めることが可能です。
 *
 */
public abstract class BaseActivity extends Activity {

    /**
     * カスタムテーマを使うかどうかを返します。<br>
     * サブクラスでこのメソッドをオーバーライドして、状況に応じてtrueもしくはfalseを返すことができます
     *
     * @return カスタムテーマを使用する場合はtrue
     */
    protected boolean usesCustomTheme() {
        // The default opts in; the method is called again on every setContentView, so its result
        // is never cached.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityThemer.applyTheme(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ActivityThemer.applyToContent(this, usesCustomTheme());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        ActivityThemer.applyToContent(this, usesCustomTheme());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        ActivityThemer.applyToContent(this, usesCustomTheme());
    }
}
