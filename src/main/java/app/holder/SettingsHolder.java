/*
 * Keeps a final reference to the one AppPreferences instance passed in at construction.
 */
package app.holder;

import app.document.AppPreferences;

public class SettingsHolder {
    private final AppPreferences settings;

    public SettingsHolder(AppPreferences settings) {
        this.settings = settings;
    }
}
