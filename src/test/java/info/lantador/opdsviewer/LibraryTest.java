package info.lantador.opdsviewer;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void startsOnSavedLibraries() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Files.write(new File(dir, "library.txt").toPath(), "One\thttp://a/\tnull\t\nTwo\thttp://b/\n".getBytes());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0); list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("OPDS Viewer", activity.getTitle().toString());
        assertEquals("One", ((TextView) list.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
    }
}
