/*
 * Stores a folder path as a string preference picked through a folder browser and a confirm
 * dialog. A click opens the browser in directory mode; its callback puts the chosen path in the
 * dialog message and shows the dialog, and only a positive close writes that message under the
 * preference key. The summary shows the stored value, or a default from XML or from Settings by
 * key.
 */
package info.lantador.opdsviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class FolderSelectPreference extends DialogPreference implements FileListDialog.onFileListDialogListener
{

    private String _defaultPath = "";

    public FolderSelectPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        String defaultValue = attrs.getAttributeValue(null,"defaultValue");

        // With no XML default, the current Settings value for the matching key is used; other keys
        // keep an empty path.
        if ((defaultValue == null)){
            String prefKey = getKey();

            if (prefKey.compareTo(Settings.DOCUMENT_ROOT)==0){
                _defaultPath = Settings.getDocumentRoot(context);
            } else if (prefKey.compareTo(Settings.DATA_PATH)==0){
                _defaultPath = Settings.getDataPath(context);
            }
        } else {
            _defaultPath = defaultValue;
        }
    }

    @Override
    protected void onBindView(View v)
    {
        SharedPreferences prefs = getSharedPreferences();

        if (prefs != null) {
            // A stored value replaces the default, so the summary and the browser's start folder
            // follow the saved path.
            _defaultPath = prefs.getString(getKey(), _defaultPath);
        }

        setSummary(_defaultPath);
        super.onBindView(v);
    }

    @Override
    protected void onClick ()
    {
        FileListDialog dlg = new FileListDialog(getContext());
        dlg.setOnFileListDialogListener(this);
        dlg.setDirectorySelect(true);

        File dir = new File(_defaultPath);
        dlg.show(dir.getPath(), dir.getPath());
    }

    public void onClickFileList(File file)
    {
        if (file == null) {
            Toast.makeText(getContext(), "error in select file", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog message carries the pending path until onDialogClosed saves it.
            setDialogMessage(file.getAbsolutePath());
            showDialog(null);
        }
    }

    @Override
    protected void onDialogClosed (boolean positiveResult){
        super.onDialogClosed(positiveResult);

        if(positiveResult){
            SharedPreferences.Editor editor = getEditor();
            editor.putString(getKey(), (String) getDialogMessage());
            editor.commit();
            notifyChanged();
        }
    }

}
