package com.wellaren.forum.account;

import static org.junit.Assert.*;

import android.view.View;

import com.doctor.mike.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    @Test
    public void mainActivityShowsBothCards() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No forum answers yet: the load fails and the cards show what the module holds.
        for (int i = 0; i < 400 && activity.findViewById(R.id.card_forum).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_account).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_forum).getVisibility());
    }
}
