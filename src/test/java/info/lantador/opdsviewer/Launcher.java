/*
 * Brings the app up in Robolectric the way a launcher tap would, with an optional library file put
 * in place first. It then lays the window out at a fixed size and renders it to a PNG. Last, it
 * prints the activity title and one title-and-description line per list row.
 */
package info.lantador.opdsviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, in Robolectric: the manifest's MAIN/LAUNCHER activity, after
 * copying the file named by -Dlibrary (if any) in as library.txt. It saves its screen as
 * target/start.png and prints what the list shows. Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The copy comes before the activity is built, so the file is already there when setup()
        // runs. REPLACE_EXISTING lets it overwrite a library.txt that is already in that folder.
        if (System.getProperty("library") != null) {
            Files.copy(new File(System.getProperty("library")).toPath(),
                    new File(context.getExternalFilesDir(null), LibraryFragment.LIBRARY_NAME).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher activity is read from the intent rather than named, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        View screen = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs give the decor view the same size as the bitmap, so the PNG is
        // filled without clipping.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println(activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // getChildCount counts only the rows attached by this layout, so entries that do not fit
        // in the 800 pixels are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.titleText)).getText() + "\t"
                    + ((TextView) row.findViewById(R.id.descriptionText)).getText());
        }
    }
}
