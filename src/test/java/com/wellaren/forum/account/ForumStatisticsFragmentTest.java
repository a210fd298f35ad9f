/*
 * Checks the statistics screen reached from the main screen's forum card: figures shown with
 * grouped digits, the empty view and the forum's message on failure, reloads through refresh and
 * request 111, and long values cut short with a tap showing them whole. Some tests first point the
 * module at an unreachable address, so the forum may be started late or not at all.
 */
package com.wellaren.forum.account;

import static com.wellaren.forum.account.TestForum.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.doctor.mike.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumStatistics;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    private HttpServer forum;
    private ForumStatisticsActivity activity;

    @After
    public void stopForum() {
        // Tests that never start a forum leave this null.
        if (forum != null) {
            forum.stop(0);
        }
    }

    /** Opens the statistics screen from the forum card of the started app. */
    private void open() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // openStatistics taps the forum card's Statistics row and returns the screen it started.
        activity = openStatistics(main);
    }

    private CardViewNative card() {
        return (CardViewNative) activity.findViewById(R.id.card_statistics_stats);
    }

    private void refresh() {
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    }

    @Test
    public void showsTheForumsFiguresWithGroupedDigits() throws Exception {
        List<String> posts = new ArrayList<String>();
        // The 1200 posts join the three the forum already has, which gives 1,203 in the card.
        for (int i = 0; i < 1200; i++) {
            posts.add("post 2 carol Agreed.");
        }
        forum = startForum(posts.toArray(new String[0]));
        storeCredentials("bob", "builder");
        open();

        assertEquals(View.VISIBLE, card().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        // The stand-in can't count guests, so the forum gives no figure for them and no row shows.
        assertEquals(Arrays.asList("Statistics", "Threads 2", "Posts 1,203", "Members 3", "Active members 3", "Online 1"),
                lines(card()));
    }

    @Test
    public void aFailureShowsTheEmptyViewAndTheForumsMessage() throws Exception {
        // Nothing listens on port 1, so the load ends in a network error, which carries no message
        // and so shows no toast.
        module().forumUrl = "http://localhost:1";
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, card().getVisibility());
        assertNull(ShadowToast.getLatestToast());

        forum = startForum();
        // The forum answers this path with an error status and a message, which is shown as a
        // toast while the empty view stays visible.
        module().forumUrl += "/old";
        refresh();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("The forum has no /old/statistics", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAndResult111Reload() throws Exception {
        module().forumUrl = "http://localhost:1";
        open();

        // This load fails, as the forum isn't started yet.
        refresh();
        // The forum is there once the first refresh has failed, before the second tap.
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    forum = startForum();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Ignored, because the first load still runs.
        refresh();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        refresh();
        settle();
        // Index 5 is the Online row, after the title, Threads, Posts, Members and Active members.
        assertEquals("Online 0", lines(card()).get(5));

        app().forumDatabase.setCredentials("alice", "wonderland");
        app().forumDatabase.loadUser(module().id);
        // With the figures cleared and a member signed in, the result 111 reload fetches new
        // figures, which now count one member online.
        module().statistics = null;
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        settle();
        assertEquals("Online 1", lines(card()).get(5));
    }

    @Test
    public void aLongValueIsCutAndATapToastsItWhole() throws Exception {
        module().statistics = new ForumStatistics();
        // Preset before opening with only Posts set, so the card has one row; the held figures are
        // shown rather than fetched again.
        module().statistics.totalPosts = 1234567890123456789L;
        forum = startForum();
        open();

        // The grouped value has 25 characters; the row keeps the first 19 and adds an ellipsis.
        assertEquals(Arrays.asList("Statistics", "Posts 1,234,567,890,123,4..."), lines(card()));
        card().getChildAt(1).performClick();
        assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());
    }
}
