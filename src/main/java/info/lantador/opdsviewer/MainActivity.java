/*
 * Hosts the library fragment, which lists saved libraries and catalog feeds, and routes the
 * options menu and the back key to it. Back first asks the fragment whether it can walk up its
 * lists, and leaves the activity only when it cannot. The menu either calls into the fragment, to
 * add a library or return to the root list, or starts the file manager or the settings screen. A
 * static helper reports whether an active, connected network exists.
 */
package info.lantador.opdsviewer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher. It shows LibraryFragment, whose lists back walks up before leaving, and its menu
 * adds a library and starts the file manager and the settings.
 */
public class MainActivity extends AppCompatActivity {

    private LibraryFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On a restore the fragment manager has already re-added the fragment, so adding a new one
        // would stack a second copy; the existing one is looked up by its container instead.
        if (savedInstanceState == null) {
            mFragment = LibraryFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
        } else {
            mFragment = (LibraryFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_library:
                // -1 appends; the result comes back to the fragment's onActivityResult.
                mFragment.editLibrary(-1, null, null);
                return true;
            case R.id.menu_files:
                startActivity(new Intent(this, FilerActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, Settings.class));
                return true;
            case R.id.menu_root:
                mFragment.goRoot();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mFragment.canBack()) {
            mFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false both when there is no active network, so the info is null, and when one exists
     * but is not connected.
     */
    public static boolean checkConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
