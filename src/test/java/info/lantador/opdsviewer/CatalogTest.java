/*
 * Drives the catalog side against the served feeds: opening a library, paging, going back and to
 * the root, searching, thumbnails, downloads and the choice of XML parser. Each test starts from a
 * one-line library list and reads the visible rows through AppCase. Where caching or URLs matter,
 * it also checks the server's request log.
 */
package info.lantador.opdsviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CatalogTest extends AppCase {
    private void openLibrary() throws Exception {
        // One library named Stub; clicking its row loads root.xml, and the entries of that feed
        // become the first list.
        start("Stub\t" + server.url("root.xml") + "\n");
        click(0);
    }

    @Test
    public void browseListsFeedsAndPages() throws Exception {
        openLibrary();
        assertEquals(Arrays.asList("Search", "Fiction", "Poetry"), titles());
        assertEquals("Stub", activity.getTitle().toString());
        click(1);
        assertEquals(Arrays.asList("Next", "Sea Breeze", "Moby Notes"), titles());
        // The description line of a book joins its author names with a comma, while row 2 shows a
        // text description instead.
        assertEquals("Ann Lee,Bob Ray", text(1, R.id.descriptionText));
        assertEquals("Notes on a long voyage.", text(2, R.id.descriptionText));
        click(0);
        assertEquals(Arrays.asList("Tea Bags"), titles());

        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        // Comparing request counts before and after reopening Fiction shows the feed comes from a
        // cache: the same list appears with no new fetch.
        int requests = server.requests.size();
        click(1);
        assertEquals(Arrays.asList("Next", "Sea Breeze", "Moby Notes"), titles());
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void backAndRootReturn() throws Exception {
        openLibrary();
        click(2);
        assertEquals(Arrays.asList("Rain Songs"), titles());
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Search", "Fiction", "Poetry"), titles());
        click(2);
        shadowOf(activity).clickMenuItem(R.id.menu_root);
        idle();
        assertEquals(Arrays.asList("Stub"), titles());
        // Back at the library list the title returns to the app's own. Back then has no level left
        // to walk up, so the activity finishes.
        assertEquals("OPDS Viewer", activity.getTitle().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheNewestFetchIsShown() throws Exception {
        openLibrary();
        // Both clicks happen before idle(), so both fetches finish before either result is
        // handled; only the later Poetry list may be shown.
        row(1).performClick();
        row(2).performClick();
        idle();
        assertEquals(Arrays.asList("Rain Songs"), titles());
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Search", "Fiction", "Poetry"), titles());

        // a fetch that ends after the screen is gone changes nothing and does not throw
        row(1).performClick();
        // The activity is destroyed while a fetch result is still queued, so the result is
        // delivered after the screen is gone.
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void searchFillsTheTemplate() throws Exception {
        openLibrary();
        click(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("a b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The space in the typed terms is sent as a plus in the query string.
        assertTrue(server.requests.contains("/search?q=a+b"));
        assertEquals(Arrays.asList("Sea Breeze", "Tea Bags"), titles());
    }

    @Test
    public void thumbnailsAreFetchedOrDecoded() throws Exception {
        openLibrary();
        click(1);
        // The second idle delivers the thumbnail fetches that began when the first one bound the
        // rows.
        idle();
        BitmapDrawable served = (BitmapDrawable) ((ImageView) row(1).findViewById(R.id.cell_image)).getDrawable();
        assertEquals(8, served.getBitmap().getWidth());
        // Row 1 takes its cover from the server and leaves it in the bitmap cache under its URL;
        // row 2's 2-pixel image is decoded without a fetch.
        assertNotNull(BitmapCache.getInstance().getBitmap(server.url("covers/sea.png")));
        BitmapDrawable inline = (BitmapDrawable) ((ImageView) row(2).findViewById(R.id.cell_image)).getDrawable();
        assertEquals(2, inline.getBitmap().getWidth());
    }

    @Test
    public void downloadSavesAndOpensTheBook() throws Exception {
        openLibrary();
        click(1);
        click(2);
        // The popup lists the entry's links by type, with a size when the link gives a length.
        assertEquals(Arrays.asList("application/epub+zip(0.3 KB)", "application/pdf(0.6 KB)", "text/html",
                "application/x-mobipocket-ebook"), popup());
        choose("text/html");
        // A text/html choice is handed to a viewer as its plain URL, while the mobipocket choice
        // starts nothing.
        assertEquals(server.url("about/moby.html"), shadowOf(activity).getNextStartedActivity().getData().toString());
        click(2);
        choose("application/x-mobipocket-ebook");
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(1);
        // 1536 bytes shows as 1536 / 1024 = 1.5 KB, with one decimal place.
        assertEquals(Arrays.asList("application/epub+zip(1.5 KB)"), popup());
        choose("application/epub+zip(1.5 KB)");
        // The epub is saved under the data folder with its own file name, then opened through the
        // FileProvider content URI with its MIME type.
        File book = new File(Settings.getDataPath(activity), "sea.epub");
        assertEquals(1536, book.length());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/epub+zip", view.getType());
        assertEquals("content://info.lantador.opdsviewer.provider/data/sea.epub", view.getData().toString());

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download stops at the connectivity check: a toast appears and
        // no file is written.
        shadowOf(network).setActiveNetworkInfo(null);
        click(2);
        choose("application/epub+zip(0.3 KB)");
        assertEquals(activity.getString(R.string.str_disactive), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Settings.getDataPath(activity), "moby.epub").exists());
    }

    @Test
    public void downloadNamesTheFile() throws Exception {
        start("");
        LibraryFragment fragment = (LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Each pair is a path on the server and the file name the download must produce. A query
        // value supplies the name, and a trailing .noimages or .images is dropped.
        String[][] cases = {{"get?book=moby.epub", "moby.epub"}, {"books/moby.pdf", "moby.pdf"},
                {"books/tea.pdf.noimages", "tea.pdf"}, {"books/rain.epub.images", "rain.epub"}};
        for (String[] c : cases) {
            fragment.download(server.url(c[0]));
            idle();
            assertTrue(c[1], new File(Settings.getDataPath(activity), c[1]).isFile());
        }
        // Even with a file of that name already on disk, a 404 from the server opens nothing and
        // toasts the exception's text.
        new File(Settings.getDataPath(activity), "gone.epub").createNewFile();
        shadowOf(activity).clearNextStartedActivities();
        fragment.download(server.url("books/gone.epub"));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("java.io.IOException: Response code is 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saxParserBrowsesTheSame() throws Exception {
        // The parser preference is set to 1 before the library opens, which switches feed parsing
        // to the other parser; its rows must match.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(Settings.PARSER, "1").commit();
        openLibrary();
        assertEquals(Arrays.asList("Search", "Fiction", "Poetry"), titles());
        click(1);
        assertEquals(Arrays.asList("Next", "Sea Breeze", "Moby Notes"), titles());
        assertEquals("Ann Lee,Bob Ray", text(1, R.id.descriptionText));
    }
}
