/*
 * A bare VPNActivity subclass whose onCreate only calls the superclass and sets no layout.
 */
package io.sydarix.vpn.activity;

import android.os.Bundle;

public class SettingsActivity extends VPNActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
