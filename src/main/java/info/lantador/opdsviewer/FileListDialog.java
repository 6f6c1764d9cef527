/*
 * Shows a folder's contents as a list dialog and lets the user walk the file tree, reporting a
 * chosen file (or, in directory mode, the current folder) to a registered listener. show() lists
 * and sorts the entries, adds ".." except at the root, and builds an AlertDialog with this object
 * as the item click handler. The click handler maps the tapped row back to the sorted array, then
 * either calls show() again for a folder or the parent, or passes a file to the listener.
 */
package info.lantador.opdsviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileListDialog extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

    private Context     _parent = null;
    /**
     * Sorted entries of the folder last listed by show(). Row positions in the dialog are one
     * higher than indices in this array whenever a ".." row is present.
     */
    private File[]    _dialog_file_list;
    /**
     * Absolute path of the folder being shown. onClick compares it with "/" to know whether row 0
     * is the ".." row.
     */
    private String currentPath;
    private int         _select_count = -1;
    private onFileListDialogListener _listener = null;
    private boolean     _is_directory_select = false;

    /*
     * コンストラクタ 
     */
    public FileListDialog(Context context) {
        _parent = context;
    }
    
    /**
     * ディレクトリを選択するかのモードを設定
     * 
     * @param dir ディレクトリを選択するにはtrueを指定
     */
    public void setDirectorySelect(boolean dir) {
        _is_directory_select = dir;
    }
    
    /**
     * ディレクトリ選択のモードであるかどうかを返す
     * 
     * @return ディレクトリ選択の場合true
     */
    public boolean isDirectorySelect() {
        return _is_directory_select;
    }

    /*
     * 選択したファイル名称を取得。選択してい無い場合は空文字を返す 
     */
    public String getSelectedFileName() {
        // Before any click this returns an empty string instead of indexing the array.
        if (_select_count < 0) {
            return "";
        } else {
            return _dialog_file_list[_select_count].getName();
        }
    }

    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        _select_count = which;
        if (_dialog_file_list != null) {
            // Without a listener, clicks are recorded but no navigation happens.
            if (_listener != null) {
                if (!currentPath.equals("/")) {
                    // 先頭の".."は親ディレクトリへ移動
                    if (which == 0) {
                        // Keeps the text up to and including the last slash, so "/sdcard/Books"
                        // becomes "/sdcard/" and "/sdcard" becomes "/". File drops the trailing
                        // slash, giving "/sdcard" as the new path.
                        currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                        File file = new File(currentPath);

                        show(file.getAbsolutePath(), file.getPath());
                        return;
                    } else {
                        // Removes the ".." offset so that which indexes _dialog_file_list.
                        which = which - 1;
                        _select_count = which;
                    }
                }
                File file = _dialog_file_list[which];
                if (file.isDirectory()) {
                    // カレントディレクトリを更新
                    show(file.getAbsolutePath(), file.getPath());
                } else {
                    // 選択されたファイルを返却
                    if (isDirectorySelect() == false) {
                        _listener.onClickFileList(file);
                    }
                }
            }
        }
    }
    
    public void show(final String path, final String title) {
        currentPath = path;
        try {
            // listFiles returns null when the path is not a readable directory. The empty array
            // then gives a dialog holding at most the ".." row.
            _dialog_file_list = new File(path).listFiles();
            if (_dialog_file_list == null) {
                _dialog_file_list = new File[0];
            }
            ArrayList<String> aryTmp = new ArrayList<String>();
            
            if (!path.equals("/")) {
                aryTmp.add("..");
            }
            // リストをソート
            Arrays.sort(_dialog_file_list, new MyComparator());
            for (File file : _dialog_file_list) {
                if (file.isDirectory()) {
                    aryTmp.add(file.getName() + "/");
                } else {
                    aryTmp.add(file.getName());
                }
            }
            String[] items = aryTmp.toArray(new String[] {});

            AlertDialog.Builder builder = new AlertDialog.Builder(_parent)
                            .setTitle(title).setItems(items, this);
            if (isDirectorySelect()) {
                // YES reports the folder being shown, not a tapped row.
                builder.setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        File file = new File(currentPath);
                        _listener.onClickFileList(file);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
            }
            builder.show();
        } catch (SecurityException e) {
            Log.e("error", e.toString());
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }
    
    /*
     * 選択時のコールバックリスナ設定 
     */
    public void setOnFileListDialogListener(onFileListDialogListener listener) {
        _listener = listener;
    }

    
    @Override
    public void onClick(View v) {
        
    }
    
    
    /*
     * ディレクトリとファイルをわける比較処理 
     */
    public class MyComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            boolean l_isDirectory, r_isDirectory;
            l_isDirectory = ((File) lhs).isDirectory();
            r_isDirectory = ((File) rhs).isDirectory();

            if (l_isDirectory != r_isDirectory) {
                if (l_isDirectory) {
                    return -1;
                } else {
                    return 1;
                }
            }
            return ((File) lhs).getName().compareToIgnoreCase(((File) rhs).getName());
        }

        /**
         * A two-argument overload, separate from Object.equals, that treats names differing only
         * in case as equal.
         */
        public boolean equals(Object p1, Object p2) {
            String name1 = ((File) p1).getName();
            String name2 = ((File) p2).getName();
            return name1.equalsIgnoreCase(name2);
        }
    }
    
    
    /*
     * 選択時に呼ばれるインターフェース 
     */
    public interface onFileListDialogListener {
        /* 選択時にコールバック
         * @param file 選択したファイル
         */
        abstract public void onClickFileList(File file);
    }
    
}
