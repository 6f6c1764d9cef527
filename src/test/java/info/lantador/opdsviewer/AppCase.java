/*
 * Base for the app's Robolectric tests. Each test class runs one OPDS server over the catalog
 * files under stubs/catalog, and each test writes a library list, launches MainActivity and drives
 * it through clicks, menus and popups. AsyncTask background work runs at once on the caller, but
 * its results land only when idle() drains the main looper. idle() then lays the list out so that
 * rows exist to read and click. The UI helpers call idle() afterwards, so tests can assert right
 * after them.
 */
package info.lantador.opdsviewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import opds.OpdsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app from MainActivity on a saved library list, with the stand-in OPDS server running,
 * and works its list, menus and popups as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Shared by every test of a class; it is opened once before them and closed after them.
     */
    static OpdsServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecyclerView list;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new OpdsServer(0, new File("stubs/catalog"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void runTasksInline() throws Exception {
        // AsyncTasks run their background work as they are started; their results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps its roots for the process; each test has folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    File libraryFile() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), LibraryFragment.LIBRARY_NAME);
    }

    /**
     * The library file is written before the activity is built because setup() runs create, start
     * and resume, and the list must already be on disk when the fragment loads it. Each line holds
     * a name and a URL separated by a tab, as CatalogTest writes it.
     */
    void start(String libraries) throws Exception {
        Files.write(libraryFile().toPath(), libraries.getBytes("UTF-8"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recyclerView);
        idle();
    }

    /**
     * The 480 by 2000 layout after the looper drains binds the rows, so
     * findViewHolderForAdapterPosition can find them. A row below that height would have no
     * holder, and row() would throw.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(i, R.id.titleText));
        }
        return titles;
    }

    void click(int position) {
        row(position).performClick();
        idle();
    }

    void longClick(int position) {
        row(position).performLongClick();
        idle();
    }

    /** The titles of the popup menu shown last. */
    List<String> popup() {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    void choose(String title) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A title that is not in the popup gives -1 and the adapter call fails, so callers must
        // pass a title exactly as popup() lists it.
        int position = popup().indexOf(title);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
        idle();
    }
}
