package app.holder;

import app.settings.AppSettings;

/**
 * Holds the settings object passed in at construction; the reference never changes afterwards.
 */
public class SettingsHolder {
    private final AppSettings settings;

    public SettingsHolder(AppSettings settings) {
        this.settings = settings;
    }
}
