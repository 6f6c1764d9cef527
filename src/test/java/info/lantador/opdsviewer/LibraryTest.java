/*
 * Checks the main screen's library list against the saved library file: what it shows at start,
 * and adding, editing and deleting entries. Each test starts the app on LIBRARIES and acts through
 * menu items, long-click choices and dialogs. It then compares the shown titles and, where data
 * changed, the exact text written back.
 */
package info.lantador.opdsviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class LibraryTest extends AppCase {
    /**
     * Two entries and a comment line. The comment never shows in the list and is gone once the
     * file is rewritten. One keeps its literal third field null. Two, given with two fields, is
     * saved with two empty fields after its URL.
     */
    private static final String LIBRARIES = "One\thttp://a/one.xml\tnull\t\n# note\nTwo\thttp://b/two.xml\n";

    /** Fills in and closes the EditLibraryDialog that the app started, and hands its result back. */
    private Intent editDialog(String title, String url, boolean ok) {
        // Robolectric removes the request it returns, so each call answers the dialog start made
        // just before it. The dialog is built from the very intent the app sent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        EditLibraryDialog dialog = Robolectric.buildActivity(EditLibraryDialog.class, request.intent).setup().get();
        if (title != null) {
            ((EditText) dialog.findViewById(R.id.text_title)).setText(title);
            ((EditText) dialog.findViewById(R.id.text_url)).setText(url);
        }
        dialog.findViewById(ok ? R.id.okButton : R.id.cancelButton).performClick();
        // Robolectric delivers no result on its own; receiveResult matches the request and passes
        // the dialog's result code and intent back to the app.
        shadowOf(activity).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
        return request.intent;
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(libraryFile().toPath()), "UTF-8");
    }

    @Test
    public void startsOnTheSavedLibraries() throws Exception {
        start(LIBRARIES);
        assertEquals(Arrays.asList("One", "Two"), titles());
        assertEquals("http://a/one.xml", text(0, R.id.descriptionText));
        assertEquals("OPDS Viewer", activity.getTitle().toString());
    }

    @Test
    public void addAppendsAndSaves() throws Exception {
        start(LIBRARIES);
        shadowOf(activity).clickMenuItem(R.id.menu_add_library);
        editDialog("Three", "http://c/three.xml", true);
        assertEquals(Arrays.asList("One", "Two", "Three"), titles());
        assertEquals("One\thttp://a/one.xml\tnull\t\nTwo\thttp://b/two.xml\t\t\nThree\thttp://c/three.xml\t\t\n", saved());

        // An empty title confirmed with OK and a full entry that is cancelled must both leave the
        // list at three.
        shadowOf(activity).clickMenuItem(R.id.menu_add_library);
        editDialog("", "http://d/", true);
        shadowOf(activity).clickMenuItem(R.id.menu_add_library);
        editDialog("Four", "http://d/", false);
        assertEquals(Arrays.asList("One", "Two", "Three"), titles());
    }

    @Test
    public void editReplacesTheEntry() throws Exception {
        start(LIBRARIES);
        longClick(1);
        choose("Edit");
        // Cancelled with the fields untouched, only to read the title and URL that the edit
        // request carried.
        Intent request = editDialog(null, null, false);
        assertEquals("Two", request.getStringExtra(EditLibraryDialog.INTENT_LIBRARY_TITLE));
        assertEquals("http://b/two.xml", request.getStringExtra(EditLibraryDialog.INTENT_LIBRARY_URL));

        longClick(1);
        choose("Edit");
        editDialog("Deux", "http://b/deux.xml", true);
        assertEquals(Arrays.asList("One", "Deux"), titles());
        assertEquals("One\thttp://a/one.xml\tnull\t\nDeux\thttp://b/deux.xml\t\t\n", saved());
    }

    @Test
    public void deleteRemovesAfterYes() throws Exception {
        start(LIBRARIES);
        longClick(0);
        choose("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Arrays.asList("One", "Two"), titles());

        longClick(0);
        choose("Delete");
        // The negative button above left the entry in place; the neutral button is the one that
        // deletes it here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Arrays.asList("Two"), titles());
        assertEquals("Two\thttp://b/two.xml\t\t\n", saved());
    }
}
