/*
 * Activity form for entering or editing a library's title and URL. It pre-fills the fields from
 * the intent extras, and the OK button returns the edited title, URL and list position to the
 * caller through setResult under the same three extra keys.
 */
package info.lantador.opdsviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EditLibraryDialog extends Activity implements View.OnClickListener {
    public static final String INTENT_LIBRARY_TITLE = "library_title";
    public static final String INTENT_LIBRARY_URL = "library_url";
    public static final String INTENT_LIBRARY_POSITION = "library_position";

    private EditText mTitle;
    private EditText mUrl;
    private Button mOKButton;
    private Button mCancelButton;
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_library);
        mTitle = findViewById(R.id.text_title);
        mUrl = findViewById(R.id.text_url);

        mOKButton = findViewById(R.id.okButton);
        mCancelButton = findViewById(R.id.cancelButton);
        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String title = bundle.getString(INTENT_LIBRARY_TITLE);
            if (title != null)
                mTitle.setText(title);
            String url = bundle.getString(INTENT_LIBRARY_URL);
            if (url != null)
                mUrl.setText(url);
            // The position is -1 when the key is missing. If the intent has no extras at all, this
            // line is skipped and mPosition keeps the field default of 0.
            mPosition = bundle.getInt(INTENT_LIBRARY_POSITION, -1);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okButton: {
                Intent intent = new Intent();
                intent.putExtra(INTENT_LIBRARY_TITLE, mTitle.getText().toString());
                intent.putExtra(INTENT_LIBRARY_URL, mUrl.getText().toString());
                intent.putExtra(INTENT_LIBRARY_POSITION, mPosition);
                // OK returns RESULT_OK with the title and URL as typed, plus the position received
                // on open, so the caller knows which entry to update.
                this.setResult(RESULT_OK, intent);
                break;
            }
            case R.id.cancelButton:
                // Cancel sets no result, so the caller receives the Activity default,
                // RESULT_CANCELED, with no data.
                break;
        }

        // Both buttons close the activity after any result has been set.
        super.finish();
    }
}
