/*
 * Checks the news screens against the posts served by the test API. It covers the list opened from
 * the main menu, each row's date and image, the single-post screen, and the adapter's handling of
 * incomplete post JSON. It also checks that the list closes when the feed fails or is not a JSON
 * array. Rows are located by finding a title's text view and walking two parents up.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavio.Activities.NewsListActivity;
import com.rensavio.Activities.ReadNewsActivity;
import com.rensavio.Adapters.NewsAdapter;
import com.rensavio.Utils.SharedPreferenceHelper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.Test;

import stubs.Host;

public class NewsTest extends AppTest {

    /**
     * Signs in as alice to reach the main screen, opens the news list from its menu and returns
     * the activity started from there.
     */
    private Activity newsList() throws Exception {
        Activity main = launch("alice", "alice-pass");
        shadowOf(main).clickMenuItem(R.id.nav_news);
        return Host.next(main);
    }

    /**
     * Compares the resource id that Robolectric's drawable shadow records for the drawable against
     * the placeholder's id.
     */
    private static boolean showsPlaceholder(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.placeholder;
    }

    /** The image that Picasso loaded, or null while it shows nothing or the placeholder. */
    private static boolean loaded(ImageView image) {
        // A null drawable counts as not loaded, so the waits below keep looping until an image has
        // actually been set.
        return image.getDrawable() != null && !showsPlaceholder(image);
    }

    @Test
    public void listShowsPostsAndSavesLatestId() throws Exception {
        Activity news = newsList();
        Host.loopUntil(() -> find(news.getWindow().getDecorView(), "Faster sign-in") != null);
        // Rows are reached by going two parents up from the title, so the layout must keep the
        // title exactly two levels inside the row.
        View first = (View) find(news.getWindow().getDecorView(), "New servers in Japan").getParent().getParent();
        View second = (View) find(news.getWindow().getDecorView(), "Maintenance window").getParent().getParent();
        assertEquals("2026-12-10", ((TextView) first.findViewById(R.id.txtPublishTime)).getText().toString());
        assertEquals("2026-11-02", ((TextView) second.findViewById(R.id.txtPublishTime)).getText().toString());
        // The first row's image must finish loading, while the second row keeps the placeholder.
        Host.loopUntil(() -> loaded(first.findViewById(R.id.imgFeatured)));
        assertTrue(showsPlaceholder(second.findViewById(R.id.imgFeatured)));
        // Listing must store 42 as the latest news id.
        assertEquals(42, SharedPreferenceHelper.getLatestNewsID(news));
    }

    @Test
    public void tappingPostOpensIt() throws Exception {
        Activity news = newsList();
        Host.loopUntil(() -> find(news.getWindow().getDecorView(), "New servers in Japan") != null);
        clickRow(news, "New servers in Japan");
        // The post's content can arrive after the screen opens, so the test waits for nonempty
        // content before checking the title and text.
        Activity post = Host.next(news);
        assertTrue(post instanceof ReadNewsActivity);
        Host.loopUntil(() -> ((TextView) post.findViewById(R.id.txtContent)).length() > 0);
        assertEquals("New servers in Japan", ((TextView) post.findViewById(R.id.txtTitle)).getText().toString());
        // trim drops whitespace around the rendered content.
        assertEquals("Two new servers are online.", ((TextView) post.findViewById(R.id.txtContent)).getText().toString().trim());
        Host.loopUntil(() -> loaded(post.findViewById(R.id.imgHeader)));
    }

    @Test
    public void rowOfAnIncompletePostKeepsNothingOfAnEarlierOne() throws Exception {
        // Two hand-made posts. The first has a title, a date and a self link but an empty
        // featured-media object; the second has only a date, with no title, links or embedded
        // media.
        JSONArray posts = new JSONArray("[{\"title\": {\"rendered\": \"No thumbnail\"}, \"date\": \"2026-12-01T08:00:00\","
                + " \"_links\": {\"self\": [{\"href\": \"post\"}]}, \"_embedded\": {\"wp:featuredmedia\": [{}]}}, {\"date\": \"2026-12-02\"}]");
        NewsAdapter adapter = new NewsAdapter(Host.app(), posts);
        // A FrameLayout with the app theme serves as parent so the row layout inflates with the
        // theme's attributes.
        NewsAdapter.NewsViewHolder row = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(Host.app(), R.style.AppTheme)), 0);
        // Binding post 0 must set the title and a click listener, and fall back to the placeholder
        // because its media object has no sizes.
        adapter.onBindViewHolder(row, 0);
        assertEquals("No thumbnail", ((TextView) row.itemView.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(row.itemView.hasOnClickListeners());
        assertTrue(showsPlaceholder(row.itemView.findViewById(R.id.imgFeatured)));

        // Rebinding the same holder with post 1 checks that a reused row is cleared: the title
        // must be empty and the click listener removed, not left over from post 0.
        adapter.onBindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.txtTitle)).getText().toString());
        assertFalse(row.itemView.hasOnClickListeners());
    }

    @Test
    public void failedOrWrongFeedClosesList() throws Exception {
        launch("alice", "alice-pass");
        MockWebServer server = new MockWebServer();
        // A JSON object where the list expects an array must make the list finish.
        server.enqueue(new MockResponse().setBody("{\"posts\": []}"));
        StaticContext.Settings.put("NewsAPI", server.url("/").toString());
        Activity notAList = Host.launch(NewsListActivity.class, null);
        Host.loopUntil(notAList::isFinishing);

        // After shutdown the same URL refuses connections, so the second launch exercises the
        // network-failure path.
        server.shutdown();
        Activity failed = Host.launch(NewsListActivity.class, null);
        Host.loopUntil(failed::isFinishing);
    }
}
