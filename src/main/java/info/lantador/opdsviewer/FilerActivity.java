/*
 * Hosts a single FilerFragment filling the content view and sends the Back key through it, so Back
 * climbs folders before leaving.
 */
package info.lantador.opdsviewer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FilerActivity extends AppCompatActivity {

    /**
     * Context menu item ids are reserved in 5000 to 5099, and each action is an offset from the
     * base; for example, OPENFILE is 5002.
     */
    public static final int CONTEXT_MENUID_BASE = 5000;
    public static final int CONTEXT_MENUID_MAX = 5099;
    public static final int CONTEXT_MENUID_OPENFILE = CONTEXT_MENUID_BASE+2;
    public static final int CONTEXT_MENUID_NEWFOLDER = CONTEXT_MENUID_BASE+3;
    public static final int CONTEXT_MENUID_MOVEFILE = CONTEXT_MENUID_BASE+4;
    public static final int CONTEXT_MENUID_REMOVEFILE = CONTEXT_MENUID_BASE+5;
    public static final int CONTEXT_MENUID_RENAMEFILE = CONTEXT_MENUID_BASE+6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // first launch avoids a second copy.
        if(savedInstanceState == null) {
            FilerFragment fragment = new FilerFragment();
            // The launching intent's extras become the fragment's arguments.
            fragment.setArguments(this.getIntent().getExtras());

            this.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes up a folder until the fragment is at the document root, then leaves.
        FilerFragment fragment = (FilerFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null || !fragment.doBack()) {
            super.onBackPressed();
        }
    }
}
