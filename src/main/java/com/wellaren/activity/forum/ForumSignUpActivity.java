package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** The forum's SignUp screen: the app's code holds only the intents that open it. */
public class ForumSignUpActivity extends AppCompatActivity {
}
