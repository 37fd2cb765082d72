/*
 * Preference that shows its stored string value as its summary.
 */
package io.sydarix.vpn.util;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

public class StringValuePreference extends Preference {
    public StringValuePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public StringValuePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StringValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StringValuePreference(Context context) {
        super(context);
    }

    public void refresh() {
        // Tells the preference list to rebind, so the summary re-reads a value changed elsewhere.
        this.notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        // Returns the persisted string, or null when none is stored; a summary set in XML is never
        // shown.
        return super.getPersistedString(null);
    }
}
