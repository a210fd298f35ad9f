/*
 * Drives the real app under Robolectric as a command: it saves optional credentials, opens the
 * main screen, then opens the statistics screen, and prints each card to standard output.
 */
package com.wellaren.forum.account;

import static com.wellaren.forum.account.TestForum.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.doctor.mike.R;
import com.wellaren.activity.MainActivity;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: starts the app against the forum of its settings,
 * prints the account screen, taps the forum card's Statistics row and prints that screen.
 * With -Dforum.user and -Dforum.password, stores them first as the module's saved credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The password property may be absent, in which case it is passed on as null.
        if (System.getProperty("forum.user") != null) {
            storeCredentials(System.getProperty("forum.user"), System.getProperty("forum.password"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        print(main, R.id.card_account);
        print(main, R.id.card_forum);

        Activity statistics = openStatistics(main);
        // A hidden statistics card means no figures loaded, so the empty view's text is printed in
        // its place.
        if (print(statistics, R.id.card_statistics_stats) == View.GONE) {
            System.out.println(((TextView) statistics.findViewById(R.id.empty)).getText());
        }
    }

    private static int print(Activity activity, int cardId) {
        CardViewNative card = (CardViewNative) activity.findViewById(cardId);
        // Hidden cards print nothing; the visibility is returned so the caller can react to it.
        if (card.getVisibility() == View.VISIBLE) {
            // Each card prints as one block, with its title first and every row indented by two
            // spaces, followed by a blank line.
            System.out.println(String.join("\n  ", lines(card)) + "\n");
        }
        return card.getVisibility();
    }
}
