/*
 * Test helpers for the forum account screens. They start a local ForumServer from the shipped data
 * plus extra lines and point the configured module's URL at it, save credentials in the
 * preferences, and open the statistics screen by tapping the forum card. Results reach the views
 * through background tasks and the main looper, so settle must run before views are read;
 * openStatistics does so itself.
 */
package com.wellaren.forum.account;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.doctor.mike.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.util.BackgroundTask;

import forum.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the tests and the start command share. */
final class TestForum {
    static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    static ForumModule module() {
        return app().forumDatabase.getForumModule(app().configManager.config.ForumModuleId);
    }

    /** Starts the forum stand-in on a free port, with the shipped data and these lines after it. */
    static HttpServer startForum(String... lines) throws IOException {
        Path data = Files.createTempFile("forum", ".txt");
        data.toFile().deleteOnExit();
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/.
        List<String> all = new ArrayList<String>(Files.readAllLines(Paths.get("stubs/server/forum/forum.txt")));
        // Extra lines come last, so a setting or member line with a key the shipped data already
        // has replaces that entry, while new thread ids and any post line add to the counts.
        all.addAll(Arrays.asList(lines));
        Files.write(data, all);
        // Port 0 lets the system pick a free port; the port actually bound is read back from the
        // server's address.
        HttpServer server = ForumServer.start(data, 0);
        module().forumUrl = "http://localhost:" + server.getAddress().getPort();
        return server;
    }

    /** Stores a member's name and password as the module's saved credentials. */
    static void storeCredentials(String name, String password) {
        app().preferences.setForumUserName(module(), name);
        app().preferences.setForumPassword(module(), password);
    }

    /** Runs the work on the app's background thread, after the tasks started before it. */
    static BackgroundTask inBackground(final Runnable work) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground() {
                work.run();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
            }
        };
        task.execute();
        return task;
    }

    /** Waits for the tasks started so far, and for those that their results start. */
    static void settle() throws InterruptedException {
        // Two rounds: the first marker finishes after the tasks started earlier, whose results may
        // start new tasks on the main thread, and the second marker then waits behind those.
        for (int round = 0; round < 2; round++) {
            BackgroundTask marker = inBackground(new Runnable() {
                @Override
                public void run() {
                }
            });
            // Idling the main looper while polling lets posted results run; the short sleep keeps
            // the loop from spinning on the CPU.
            while (marker.status != BackgroundTask.TaskStatus.FINISHED) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
        }
    }

    /** Taps the forum card's Statistics row and starts the screen that it opens. */
    static ForumStatisticsActivity openStatistics(MainActivity main) throws InterruptedException {
        CardViewNative forumCard = (CardViewNative) main.findViewById(R.id.card_forum);
        // Child 0 is the header, so the last child is the card's final row, here the Statistics
        // row.
        forumCard.getChildAt(forumCard.getChildCount() - 1).performClick();
        // Robolectric only records the started intent; the screen is built from it and taken
        // through setup, which creates, starts and resumes it.
        ForumStatisticsActivity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        settle();
        return statistics;
    }

    /** The card's title, then each row's label, and its value when it has one. */
    static List<String> lines(CardViewNative card) {
        List<String> lines = new ArrayList<String>();
        lines.add(((TextView) card.getChildAt(0).findViewById(R.id.card_header_title)).getText().toString());
        for (int i = 1; i < card.getChildCount(); i++) {
            String value = ((TextView) card.getChildAt(i).findViewById(R.id.row_value)).getText().toString();
            // A row with label Threads and value 3 gives "Threads 3"; an empty value leaves only
            // the label, with no trailing space.
            lines.add(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText() + (value.isEmpty() ? "" : " " + value));
        }
        return lines;
    }
}
