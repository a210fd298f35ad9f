/*
 * Checks the account fragment that MainActivity shows against an HTTP forum started per test. It
 * covers which rows the account and forum cards list for guests and members, how the forum's
 * settings and restrictions prune them, which screens the rows and the search field open, and how
 * refresh, sign-out and request 111 results reload. Each test starts its forum before launch,
 * because the first load runs as the activity is set up; launch holds that load back so the
 * progress view can be seen mid-load.
 */
package com.wellaren.forum.account;

import static com.wellaren.forum.account.TestForum.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Color;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.doctor.mike.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    /**
     * Set by every test, so stopForum calls stop without a null check.
     */
    private HttpServer forum;
    private MainActivity activity;
    /**
     * Visibility of the progress view, taken while the first load is held back.
     */
    private int progressWhileLoading;

    @After
    public void stopForum() {
        // A delay of 0 stops the server without waiting for open exchanges.
        forum.stop(0);
    }

    /** Starts the app with its first load held back until the screen is up, then lets it finish. */
    private void launch() throws InterruptedException {
        // The runnable queued here occupies the background thread that the loads share, so the
        // activity's first load waits behind it until countDown; without countDown that thread
        // would stay blocked and every later load would hang.
        final CountDownLatch setUp = new CountDownLatch(1);
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    setUp.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read while the load is still waiting, so it captures the in-progress state.
        progressWhileLoading = activity.findViewById(R.id.progress).getVisibility();
        setUp.countDown();
        settle();
    }

    private CardViewNative card(int id) {
        return (CardViewNative) activity.findViewById(id);
    }

    private void tapRow(int cardId, int row) throws InterruptedException {
        // Child 0 is the card header, so row 0 is the child after it; in a member's account card
        // row 0 is Messages and row 3 is Sign out.
        card(cardId).getChildAt(row + 1).performClick();
        settle();
    }

    /** The menu item as the action bar shows it. */
    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    private void refresh() {
        // Returns without waiting, so a second tap can land while the first refresh's load still
        // runs.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    }

    @Test
    public void signedOutShowsSignInAndTheForumCard() throws Exception {
        forum = startForum();
        launch();
        // Advances the main looper by one second before the views are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), lines(card(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), lines(card(R.id.card_forum)));
        assertEquals(View.VISIBLE, card(R.id.card_account).getVisibility());
        // Progress shows during the held load and is gone once the load has finished.
        assertEquals(View.VISIBLE, progressWhileLoading);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theDarkThemeShowsTheDarkScreen() throws Exception {
        // Changed before launch so the screen is built with it; Robolectric makes a new
        // application for each test, so the change doesn't carry over.
        app().configManager.config.PrimaryBgColor = "DARK";
        forum = startForum();
        launch();

        TextView title = (TextView) card(R.id.card_account).findViewById(R.id.card_header_title);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), lines(card(R.id.card_account)));
    }

    @Test
    public void storedCredentialsSignIn() throws Exception {
        forum = startForum();
        // Stored before launch so the first load finds the credentials and signs in.
        storeCredentials("alice", "wonderland");
        launch();

        // A member's card is headed by the user name and replaces Sign in and Sign up with member
        // rows.
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), lines(card(R.id.card_account)));
        assertEquals("alice", module().user.userName);
        // The forum builds the avatar address from the user name.
        assertTrue(module().user.avatarUrl.endsWith("/avatars/alice.png"));
    }

    @Test
    public void aWrongStoredPasswordLeavesTheUserSignedOut() throws Exception {
        forum = startForum();
        // The forum refuses this sign-in, so loadUser leaves no user and the guest rows remain.
        storeCredentials("alice", "mirror");
        launch();

        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), lines(card(R.id.card_account)));
    }

    @Test
    public void rowsFollowTheForumsSettings() throws Exception {
        // Each string sets one forum setting to 0 before start; with sign-up off only Sign in is
        // left, and with people hidden only Statistics is left.
        forum = startForum("setting signUpEnabled 0", "setting peopleVisible 0", "setting messagesEnabled 0");
        launch();
        assertEquals(Arrays.asList("Account", "Sign in"), lines(card(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "Statistics"), lines(card(R.id.card_forum)));

        // A signed-in member sees People although the forum hides it from guests.
        storeCredentials("bob", "builder");
        // The refresh picks up the credentials stored after launch.
        refresh();
        settle();
        // messagesEnabled 0 drops Messages, so four lines remain instead of the five in
        // storedCredentialsSignIn.
        assertEquals(Arrays.asList("bob", "Conversations", "Profile", "Sign out"), lines(card(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), lines(card(R.id.card_forum)));
    }

    @Test
    public void aRestrictedForumShowsNoPeople() throws Exception {
        forum = startForum("setting restricted 1");
        storeCredentials("bob", "builder");
        launch();
        // Unlike in the previous test, membership doesn't bring People back on a restricted forum.
        assertEquals(Arrays.asList("Forum", "Statistics"), lines(card(R.id.card_forum)));
    }

    @Test
    public void refreshLoadsWhatIsMissingAndIgnoresTapsDuringALoad() throws Exception {
        forum = startForum();
        launch();

        // This load looks for credentials before the runnable below stores them.
        refresh();
        // Stored after the first load has looked for credentials, before the second tap
        inBackground(new Runnable() {
            @Override
            public void run() {
                storeCredentials("alice", "wonderland");
            }
        });
        // Tapped while the first load still runs, so it is ignored and the card still shows a
        // guest after settling.
        refresh();
        settle();
        assertEquals("Account", lines(card(R.id.card_account)).get(0));

        // A third refresh, made while nothing is loading, signs in with the stored credentials.
        refresh();
        settle();
        assertEquals("alice", lines(card(R.id.card_account)).get(0));

        // The user is cleared and other credentials are set on ForumDatabase directly, while the
        // stored ones stay as they were.
        module().user = null;
        app().forumDatabase.setCredentials("bob", "builder");
        // Request 111 reloads even with result code 0, RESULT_CANCELED; the header then shows the
        // member set on ForumDatabase, not the stored one.
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        settle();
        assertEquals("bob", lines(card(R.id.card_account)).get(0));
    }

    @Test
    public void searchOpensTheSearchScreenWithTheQuery() throws Exception {
        forum = startForum();
        launch();
        MenuItem search = menuItem(R.id.menu_search);
        assertTrue(search.isVisible());
        // Checks each icon by the drawable resource it was created from.
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menuItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        ((SearchView) search.getActionView()).setQuery("rules", true);
        // Submitting the query in the line above starts ForumSearchActivity.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        // 1 is the module id these tests expect the configured module to have.
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("rules", intent.getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void searchIsHiddenWhenTheForumAllowsNoneAndNobodyIsSignedIn() throws Exception {
        forum = startForum("setting searchEnabled 0");
        launch();
        // With search off and no member signed in, the menu item is hidden.
        assertFalse(menuItem(R.id.menu_search).isVisible());
    }

    @Test
    public void signedInRowsOpenTheirScreens() throws Exception {
        forum = startForum();
        storeCredentials("alice", "wonderland");
        launch();

        tapRow(R.id.card_account, 0);
        assertEquals(ForumMessageActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        tapRow(R.id.card_account, 2);
        Intent profile = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1L, profile.getLongExtra("ARG_MODULE_ID", 0));
        // The profile intent carries the member's name and the id the forum returned at sign-in.
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        // On the forum card, row 0 is People and row 1 is Statistics.
        tapRow(R.id.card_forum, 0);
        assertEquals(ForumPeopleActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        tapRow(R.id.card_forum, 1);
        Intent statistics = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals(1L, statistics.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void signInAndSignUpStartForTheirResults() throws Exception {
        forum = startForum();
        launch();

        tapRow(R.id.card_account, 0);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The guest rows start their screens for a result: Sign in with request code 3, Sign up
        // with 7.
        assertEquals(3, signIn.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        tapRow(R.id.card_account, 1);
        ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, signUp.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
    }

    @Test
    public void signOutAsksThenSignsOut() throws Exception {
        forum = startForum();
        storeCredentials("alice", "wonderland");
        launch();

        tapRow(R.id.card_account, 3);
        // Declining the confirmation leaves the member signed in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("alice", lines(card(R.id.card_account)).get(0));

        tapRow(R.id.card_account, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), lines(card(R.id.card_account)));
        // Confirming removes the stored user name as well as the credentials held in
        // ForumDatabase.
        assertNull(app().preferences.getForumUserName(module()));
        assertFalse(app().forumDatabase.hasCredentials());
        // Called directly on the test thread, this fetches fresh statistics; the forum then counts
        // nobody online, which shows the sign-out reached it.
        app().forumDatabase.loadForumModule(module().id);
        assertEquals(Long.valueOf(0), module().statistics.totalOnline);
    }

    @Test
    public void signOutWorksOnAnotherScreenThanTheMainOne() throws Exception {
        forum = startForum();
        storeCredentials("alice", "wonderland");
        // ForumPeopleActivity is a bare AppCompatActivity, so sign-out must work without
        // MainActivity or BaseActivity.
        ForumPeopleActivity people = Robolectric.buildActivity(ForumPeopleActivity.class).setup().get();
        ForumAccountFragment fragment = new ForumAccountFragment();
        Bundle arguments = new Bundle();
        // This is the same argument key that BaseActivity.showFragment sets.
        arguments.putLong("ARG_MODULE_ID", module().id);
        fragment.setArguments(arguments);
        // commitNow attaches the fragment at once, so its load has started before settle.
        people.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        settle();

        ((CardViewNative) people.findViewById(R.id.card_account)).getChildAt(4).performClick();
        // The click on child 4, the Sign out row, opened this confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(app().preferences.getForumUserName(module()));
        assertFalse(app().forumDatabase.hasCredentials());
    }
}
