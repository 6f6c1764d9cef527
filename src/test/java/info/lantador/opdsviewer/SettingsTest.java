/*
 * Opens the Settings screen from the main menu and checks its preference list by position: 0 the
 * parser, 1 the data folder and 2 the document root. Each summary must show the stored value. A
 * choice made through the dialogs must be stored and shown, and a picked folder must also be used
 * by the file browser.
 */
package info.lantador.opdsviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppCase {
    private Settings settings;
    private ListView preferences;

    private void openSettings() throws Exception {
        start("");
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        settings = Robolectric.buildActivity(Settings.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        preferences = settings.getListView();
    }

    /** The summary that the settings list shows for the preference at this position. */
    private String summary(int position) {
        // Asking the adapter for a fresh row with no convertView reads the summary as it is
        // currently bound, whether or not the row is on screen.
        return ((TextView) preferences.getAdapter().getView(position, null, preferences)
                .findViewById(android.R.id.summary)).getText().toString();
    }

    private void tap(int position) {
        preferences.performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void parserShowsAndStoresTheChoice() throws Exception {
        openSettings();
        assertEquals("XmlPullParser", summary(0));
        assertEquals(0, Settings.getParser(settings));
        tap(0);
        // Item 1 of the parser dialog stores 1, shown as SAX; the default, 0, shows as
        // XmlPullParser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("SAX", summary(0));
        assertEquals(1, Settings.getParser(settings));
    }

    @Test
    public void foldersShowAndStoreThePickedPath() throws Exception {
        openSettings();
        assertEquals(Settings.getDataPath(settings), summary(1));
        assertEquals(Settings.getDocumentRoot(settings), summary(2));
        File picked = new File(Settings.getDataPath(settings), "picked");
        // The folder is created first so the picker has it to list; the test expects it as item 1.
        picked.mkdirs();
        tap(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The neutral button takes the picked folder and opens a confirmation that shows its path;
        // only that dialog's positive button stores it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(picked.getPath(), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(picked.getPath(), Settings.getDataPath(settings));
        assertEquals(picked.getPath(), summary(1));

        shadowOf(activity).clickMenuItem(R.id.menu_files);
        FilerActivity filer = Robolectric.buildActivity(FilerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(picked.getPath(), ((TextView) filer.findViewById(R.id.pathname)).getText().toString());
    }
}
