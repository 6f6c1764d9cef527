/*
 * Drives FilerActivity over a folder tree rebuilt before each test under external storage, with
 * docs as the document root and docs/books as the data folder. setFolders stores both paths in the
 * default preferences and opens the file manager as a user would, from MainActivity's menu.
 * Helpers read rows from the list adapter, tap them, open their long-press menus and answer the
 * dialogs that follow. Each test checks both the rows shown and the files on disk.
 */
package info.lantador.opdsviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FilerTest extends AppCase {
    private File root;
    private File books;
    private FilerActivity filer;
    private ListView files;

    /**
     * Sets the file's length, creating the file if needed, so sizes can be tested without writing
     * any content.
     */
    private static void write(File file, long size) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
    }

    @Before
    public void makeFolders() throws Exception {
        root = new File(Environment.getExternalStorageDirectory(), "docs");
        books = new File(root, "books");
        new File(books, "Alpha").mkdirs();
        new File(books, "zeta/sub").mkdirs();
        write(new File(books, "zeta/sub/x.txt"), 10);
        write(new File(books, "b.txt"), 1536);
        write(new File(books, "A.pdf"), 3 * 1024 * 1024);
        // The dotted file is left out of every listing the tests expect.
        write(new File(books, ".hidden"), 1);
        setFolders(books.getPath());
    }

    private void setFolders(String dataPath) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Settings.DATA_PATH, dataPath).putString(Settings.DOCUMENT_ROOT, root.getPath()).commit();
        start("");
        shadowOf(activity).clickMenuItem(R.id.menu_files);
        // The filer is built from the intent MainActivity started, so it receives whatever the
        // menu item passes.
        filer = Robolectric.buildActivity(FilerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        files = filer.findViewById(R.id.filerList);
    }

    private String cell(int position, int id) {
        View row = files.getAdapter().getView(position, null, files);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add(cell(i, R.id.list_row_text1));
        }
        return names;
    }

    private String path() {
        return ((TextView) filer.findViewById(R.id.pathname)).getText().toString();
    }

    private void tap(String name) {
        int position = rows().indexOf(name);
        files.performItemClick(files.getAdapter().getView(position, null, files), position, 0);
    }

    /** Long-presses the row and returns the titles of the context menu it shows. */
    private List<String> press(String name) {
        // The list is laid out first because getChildAt returns views only for rows that are on
        // screen. The long-press menu then appears as an alert dialog whose items are MenuItems.
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 2000);
        files.showContextMenuForChild(files.getChildAt(rows().indexOf(name)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(String name, String title) {
        int item = press(name).indexOf(title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void listsAndNavigatesFolders() throws Exception {
        assertEquals(books.getPath(), path());
        // The .. row comes first, then folders with a trailing slash, then files, each group
        // ordered without regard to case; .hidden is absent.
        assertEquals(Arrays.asList("..", "Alpha/", "zeta/", "A.pdf", "b.txt"), rows());
        // After the file's date, 1536 bytes shows as 1.5 KB and 3 * 1024 * 1024 bytes as 3.0 MB.
        assertTrue(cell(4, R.id.list_row_text2).matches(" \\d{4}-\\d\\d-\\d\\d   1\\.5 KB"));
        assertTrue(cell(3, R.id.list_row_text2).endsWith("   3.0 MB"));
        tap("zeta/");
        assertEquals(Arrays.asList("..", "sub/"), rows());
        tap("..");
        assertEquals(books.getPath(), path());

        // Back walks up from books to the document root docs, and leaves the activity only from
        // there.
        filer.onBackPressed();
        assertEquals(root.getPath(), path());
        assertFalse(filer.isFinishing());
        filer.onBackPressed();
        assertTrue(filer.isFinishing());
    }

    @Test
    public void parentOfTopFolderIsRoot() throws Exception {
        // With /tmp as the data path its parent is /, where no .. row is offered.
        setFolders("/tmp");
        tap("..");
        assertEquals("/", path());
        assertFalse(rows().contains(".."));
    }

    @Test
    public void sortReversesNamesFoldersFirst() throws Exception {
        filer.findViewById(R.id.sortButton).performClick();
        // Sorting reverses the order inside each group, so .. lands among the reversed folders
        // while folders still come before files; a second press restores the order.
        assertEquals(Arrays.asList("zeta/", "Alpha/", "..", "b.txt", "A.pdf"), rows());
        filer.findViewById(R.id.sortButton).performClick();
        assertEquals(Arrays.asList("..", "Alpha/", "zeta/", "A.pdf", "b.txt"), rows());
    }

    @Test
    public void addMakesTheNamedFolder() throws Exception {
        filer.findViewById(R.id.addButton).performClick();
        // An empty name creates nothing, so the five rows stay.
        answer("", AlertDialog.BUTTON_POSITIVE);
        assertEquals(5, rows().size());
        filer.findViewById(R.id.addButton).performClick();
        answer("New", AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(books, "New").isDirectory());
        // The new folder takes its sorted place between Alpha and zeta.
        assertEquals(Arrays.asList("..", "Alpha/", "New/", "zeta/", "A.pdf", "b.txt"), rows());
    }

    @Test
    public void openStartsAViewer() throws Exception {
        write(new File(books, "c.kindle"), 1);
        write(new File(books, "d.qqq"), 1);
        setFolders(books.getPath());
        // The menu offers Open for the pdf but not for c.kindle, yet tapping c.kindle still starts
        // a viewer with the mobipocket type; an unknown extension starts nothing.
        assertEquals(Arrays.asList("Open", "Move", "Remove", "Rename"), press("A.pdf"));
        assertEquals(Arrays.asList("Move", "Remove", "Rename"), press("c.kindle"));
        tap("A.pdf");
        Intent view = shadowOf(filer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The content URI maps external storage to the provider's storage path.
        assertEquals("content://info.lantador.opdsviewer.provider/storage/docs/books/A.pdf", view.getData().toString());
        tap("c.kindle");
        assertEquals("application/x-mobipocket-ebook", shadowOf(filer).getNextStartedActivity().getType());
        tap("d.qqq");
        assertNull(shadowOf(filer).getNextStartedActivity());
    }

    @Test
    public void moveRemoveAndRename() throws Exception {
        pick("b.txt", "Move");
        // The move dialog lists target folders. Item 1 is picked, which the assertions show is
        // Alpha, and the neutral button confirms the move.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer(null, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(new File(books, "Alpha/b.txt").isFile());
        assertEquals(Arrays.asList("..", "Alpha/", "zeta/", "A.pdf"), rows());

        pick("zeta/", "Remove");
        // Remove asks first: the negative button keeps the folder, and the neutral one deletes it
        // even though it still holds sub/x.txt.
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(books, "zeta").exists());
        pick("zeta/", "Remove");
        answer(null, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(new File(books, "zeta").exists());

        pick("A.pdf", "Rename");
        // An empty new name leaves the file as it is, while B.pdf renames it.
        answer("", AlertDialog.BUTTON_POSITIVE);
        pick("A.pdf", "Rename");
        answer("B.pdf", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("..", "Alpha/", "B.pdf"), rows());
    }
}
