package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** The forum's SignIn screen: the app's code holds only the intents that open it. */
public class ForumSignInActivity extends AppCompatActivity {
}
