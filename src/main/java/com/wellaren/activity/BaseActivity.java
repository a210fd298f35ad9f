/*
 * Gives every screen the shared ApplicationContext and colours its action bar from the config,
 * then places a module's fragment as the whole content with the module id as its argument.
 * Subclasses call super.onCreate first so appContext is set before they use it.
 */
package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;

/**
 * A screen that shows one fragment for a forum module, under an action bar in ActionBarBgColor.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // Color.parseColor throws IllegalArgumentException for a colour value it can't parse.
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(appContext.configManager.config.ActionBarBgColor)));
    }

    protected void showFragment(Fragment fragment, long moduleId) {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(arguments);
        // replace drops whatever fragment held the content, and commit applies the change later on
        // the main thread, not on return.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
