/*
 * Opens on the account fragment of the configured forum module.
 */
package com.wellaren.activity;

import android.os.Bundle;

import com.wellaren.forum.account.ForumAccountFragment;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the shown fragment itself, so only a
        // fresh start adds one.
        if (savedInstanceState == null) {
            refreshNavigation();
        }
    }

    /** Shows the account screen of the settings' forum module anew. */
    public void refreshNavigation() {
        showFragment(new ForumAccountFragment(), appContext.configManager.config.ForumModuleId);
    }
}
