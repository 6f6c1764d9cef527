/*
 * Shows a browsable list of one device folder and lets the user open, move, delete and rename its
 * entries or make new folders. The current folder lives in m_strDirPath; every navigation or file
 * change edits that path or the disk and then calls fillList, which rereads the folder, sorts it
 * and rebinds the list. Tapping a folder descends into it, tapping ".." or calling doBack climbs
 * one level, and tapping a file hands it to another app by MIME type. Moving a file is split
 * across two calls: moveFile stores the source in m_targetFile, and the folder dialog later calls
 * onClickFileList with the destination.
 */
package info.lantador.opdsviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilerFragment extends Fragment implements FileListDialog.onFileListDialogListener {
    /**
     * Absolute path of the folder on screen, kept without a trailing slash except for the root
     * "/".
     */
    private String m_strDirPath;
    /**
     * Backing list shared with the adapter; fillList clears and refills it in place.
     */
    private ArrayList<FileItem> items;
    private ListView fileListView;
    private TextView pathNameView;
    private FilerAdapter fileListAdapter;
    private Context mAppContext;
    /**
     * Full path of the entry being moved, set by moveFile and read when the destination dialog
     * calls back.
     */
    private String m_targetFile;
    private ImageButton sortButton;
    private ImageButton addButton;
    /**
     * Static, so the order is shared by every instance: 1 sorts names A to Z, -1 Z to A, and each
     * sort button press flips the sign.
     */
    private static int mSortOrder = 1;

    public FilerFragment() {
    }

    public static FilerFragment newInstance() {
        FilerFragment fragment = new FilerFragment();

        // 初期値の指定
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is built.
        if (container == null) { return null; }

        items = new ArrayList<>();
        // Starts in the data path setting and falls back to the document root when that setting is
        // null or empty.
        m_strDirPath = Settings.getDataPath(getActivity());
        if (m_strDirPath == null || (m_strDirPath != null && m_strDirPath.length() == 0)) {
            m_strDirPath = Settings.getDocumentRoot(getActivity());
        }

        View view = inflater.inflate(R.layout.filerlist, container, false);
        fileListView = view.findViewById(R.id.filerList);
        pathNameView = view.findViewById(R.id.pathname);
        fileListAdapter = new FilerAdapter(getActivity(), R.layout.file_item, items);
        fileListView.setAdapter(fileListAdapter);
        mAppContext = getActivity();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(fileListView);

        sortButton = view.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSortOrder = mSortOrder * -1;
                fillList();
            }
        });

        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createFolder();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fills the list here rather than in onCreateView, after the host activity exists.
        fillList();

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = (FileItem) fileListAdapter.getItem(position);

                if (item.filename.equals("..")) {
                    // Climbs one level by cutting at the last slash; when that slash is at index
                    // 0, as in "/sdcard", the slash is kept so the result is "/" and not an empty
                    // string.
                    if (m_strDirPath.lastIndexOf("/") <= 0) {
                        m_strDirPath = m_strDirPath.substring(0, m_strDirPath.lastIndexOf("/")+1);
                    } else {
                        m_strDirPath = m_strDirPath.substring(0, m_strDirPath.lastIndexOf("/"));
                    }
                    fillList();
                } else if (item.filename.substring(item.filename.length()-1).equals("/")) {
                    if (m_strDirPath.equals("/")) {
                        m_strDirPath = m_strDirPath + item.filename;
                    } else {
                        m_strDirPath = m_strDirPath + "/" + item.filename;
                    }
                    // Drops the trailing slash copied from the row name, so "/sdcard" plus
                    // "Books/" becomes "/sdcard/Books".
                    m_strDirPath =  m_strDirPath.substring(0, m_strDirPath.length()-1);

                    fillList();
                } else {
                    String filePath;
                    // Avoids a double slash when the current folder is the root.
                    if (m_strDirPath.equals("/")) {
                        filePath = "/" + item.filename;
                    } else {
                        filePath = m_strDirPath +  "/" + item.filename;
                    }

                    openFileViaIntent(filePath);
                }
            }
        });
    }

    /**
     * Sends an ACTION_VIEW intent for the file, or does nothing when no MIME type is found for its
     * extension.
     */
    public void openFileViaIntent(String filePath)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // Before Android 7.0 a plain file URI is passed; later versions need a content URI from
        // the FileProvider registered under the package name plus ".provider".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            data = Uri.fromFile(new File(filePath));
        } else {
            data = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() +".provider", new File(filePath));
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        // When the library returns no extension, the text after the last dot is used; with no dot
        // at all, lastIndexOf gives -1 and the whole path is taken.
        if (extension.length() == 0) {
            extension = filePath.substring(filePath.lastIndexOf(".")+1);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // Fills in e-book and PDF types by prefix when the platform table has no entry for the
        // extension.
        if (mimeType == null){
            if (extension.startsWith("epub")) {
                mimeType = "application/epub+zip";
            }
            if (extension.startsWith("mobi")) {
                mimeType = "application/x-mobipocket-ebook";
            }
            if (extension.startsWith("kindle")) {
                mimeType = "application/x-mobipocket-ebook";
            }
            if (extension.startsWith("pdf")) {
                mimeType = "application/pdf";
            }
        }

        if (mimeType != null) {
            intent.setDataAndType(data, mimeType);
            // The read grant lets the receiving app open the content URI; the new-task flag starts
            // it in its own task.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Returns true when the back press was used to climb one folder, and false at the document
     * root (with or without trailing slash), at "/" or before any path is set, so the caller can
     * handle back itself.
     */
    public boolean doBack() {
        if (m_strDirPath == null) {
            return false;
        }

        String rootPath = Settings.getDocumentRoot(mAppContext);
        if (!m_strDirPath.equals(rootPath) && !m_strDirPath.equals(rootPath+"/") && !m_strDirPath.equals("/")) {
            if (m_strDirPath.equals("/")) {
                return true;
            }
            if (m_strDirPath.lastIndexOf("/") <= 0) {
                m_strDirPath = m_strDirPath.substring(0, m_strDirPath.lastIndexOf("/")+1);
            } else {
                m_strDirPath = m_strDirPath.substring(0, m_strDirPath.lastIndexOf("/"));
            }

            fillList();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the rows from disk: a ".." row unless at the root, then every entry not starting
     * with a dot, with folders marked by a trailing "/".
     */
    private void fillList() {
        File dir = new File(m_strDirPath);
        // listFiles returns null when the folder cannot be read; the list then shows only "..".
        File[] dirList = dir.listFiles();

        pathNameView.setText(m_strDirPath);
        items.clear();

        if (!m_strDirPath.equals("/")) {
            items.add(new FileItem("..", 0, 0, true));
        }

        if (dirList != null) {
            for (File file : dirList) {
                if (file.getName().substring(0, 1).compareTo(".") == 0) {
                    continue;
                }

                if (file.isDirectory()) {
                    items.add(new FileItem(file.getName() + "/", file.lastModified(), file.length(), file.isDirectory()));
                } else {
                    items.add(new FileItem(file.getName(), file.lastModified(), file.length(), file.isDirectory()));
                }
            }
        }
        Collections.sort(items, new MyComparator());
        // A new adapter is set each time over the same items list so the view redraws.
        fileListAdapter = new FilerAdapter(getActivity(), R.layout.file_item, items);
        fileListView.setAdapter(fileListAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu is chosen from the pressed row's position in the adapter.
        FileItem item = (FileItem) this.fileListAdapter.getItem(info.position);

        menu.setHeaderTitle("Menu");

        // Files get Open (only when the platform knows the extension's MIME type), Move, Remove
        // and Rename; folders get the last three; ".." gets none.
        if (!item.filename.endsWith("/") && !item.filename.equals("..")) {
            // Running order value so items appear in the order they are added, with or without
            // Open.
            int ext = 0;

            int pos = item.filename.lastIndexOf(".");
            String contentType = null;
            if (pos >= 0) {
                contentType = item.filename.substring(pos);
            }

            // Requires at least one character after the dot, so "name." offers no Open item.
            if (contentType != null && contentType.length() > 1) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(contentType.substring(1));
                if (mimeType != null) {
                    menu.add(Menu.NONE, FilerActivity.CONTEXT_MENUID_OPENFILE, ext, getString(R.string.str_open)); ++ext;
                }
            }
            menu.add(Menu.NONE, FilerActivity.CONTEXT_MENUID_MOVEFILE, ext, getString(R.string.str_movefile)); ext++;
            menu.add(Menu.NONE, FilerActivity.CONTEXT_MENUID_REMOVEFILE, ext, getString(R.string.str_removefile)); ext++;
            menu.add(Menu.NONE, FilerActivity.CONTEXT_MENUID_RENAMEFILE, ext, getString(R.string.str_renamefile)); ext++;

        } else {
            int ext = 0;
            if (item.filename.endsWith("/")) {
                menu.add(Menu.NONE, FilerActivity.CONTEXT_MENUID_MOVEFILE, ext, getString(R.string.str_movefile)); ext++;
                menu.add(Menu.NONE, FilerActivity.CONTEXT_MENUID_REMOVEFILE, ext, getString(R.string.str_removefile)); ext++;
                menu.add(Menu.NONE, FilerActivity.CONTEXT_MENUID_RENAMEFILE, ext, getString(R.string.str_renamefile)); ext++;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileItem fileItem = (FileItem) this.fileListAdapter.getItem(info.position);

        switch(item.getItemId())
        {
            case FilerActivity.CONTEXT_MENUID_OPENFILE:
                if (!fileItem.filename.endsWith("/") && !fileItem.filename.equals("..")) {
                    openFileViaIntent(m_strDirPath + "/" + fileItem.filename);
                }
                break;
            case FilerActivity.CONTEXT_MENUID_NEWFOLDER:
                createFolder();
                break;
            case FilerActivity.CONTEXT_MENUID_MOVEFILE:
                moveFile(fileItem.filename);
                break;
            case FilerActivity.CONTEXT_MENUID_REMOVEFILE:
                removeFile(fileItem.filename);
                break;
            case FilerActivity.CONTEXT_MENUID_RENAMEFILE:
                renameFile(fileItem.filename);
                break;
            default:
                break;
        }

        // Every selection is reported as handled, including ids with no case.
        return true;
    }

    private void moveFile(String fileName)
    {
        // Stored for onClickFileList, which runs after the user picks a destination.
        m_targetFile = m_strDirPath + "/" + fileName;
        FileListDialog dlg = new FileListDialog(mAppContext);
        dlg.setOnFileListDialogListener(this);
        // Puts the dialog in folder-picking mode, starting in the current folder.
        dlg.setDirectorySelect(true);

        File dir = new File(m_strDirPath);
        dlg.show(dir.getPath(), dir.getPath());
    }

    @Override
    public void onClickFileList(File file)
    {
        // A null result leaves the disk and list untouched.
        if (file != null) {
            File fromFile = new File(m_targetFile);
            // Keeps the entry's own name inside the chosen folder; the boolean from renameTo is
            // not checked, and the list is reread either way.
            File toFile = new File(file.getPath() + "/" + fromFile.getName());
            fromFile.renameTo(toFile);
            fillList();
        }
    }

    private void removeFile(String fileName)
    {
        final String strFilePath = m_strDirPath + "/" + fileName;
        new AlertDialog.Builder(mAppContext)
                .setMessage(getString(R.string.str_remove_file_YesNo))
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        File dir = new File(strFilePath);

                        // A path that no longer exists is skipped without refreshing the list.
                        if (dir.exists()) {
                            if (dir.isDirectory()) {
                                // File.delete only removes empty folders, so the contents are
                                // deleted first.
                                cleanupFolder(dir, 0);
                                dir.delete();
                            } else {
                                dir.delete();
                            }

                            fillList();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void renameFile(String fileName)
    {
        final String strFilePath = m_strDirPath + "/" + fileName;
        // Folder rows carry a trailing "/", which is stripped for the editable name.
        String defaultName = fileName;

        if (!fileName.equals("/") && fileName.endsWith("/")) {
            defaultName = fileName.substring(0, fileName.length()-1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);

        final View view = LayoutInflater.from(mAppContext).inflate(R.layout.file_edit, null);
        EditText txt = view.findViewById(R.id.editText);
        txt.setText(defaultName);
        builder.setView(view);
        builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                EditText txt = view.findViewById(R.id.editText);
                // An empty name does nothing; the list is reread only when renameTo reports
                // success.
                if (txt.getText().length() > 0) {
                    final String strPath = m_strDirPath + "/" + txt.getText();
                    File fromFile = new File(strFilePath);
                    File toFile = new File(strPath);

                    try {
                        if (fromFile.renameTo(toFile)) {
                            fillList();
                        }
                    } catch (SecurityException ex) {
                    } catch (NullPointerException ex) {
                        // 無視
                    }
                }
            }
        });

        builder.setNegativeButton("No", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void createFolder()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);

        builder.setTitle(R.string.str_newfolder);
        final View view = LayoutInflater.from(mAppContext).inflate(R.layout.file_edit, null);
        builder.setView(view);
        builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText txt = view.findViewById(R.id.editText);
                // The new folder goes inside the current one; an empty name yields the current
                // folder's own path, which exists, so nothing is made.
                final String strPath = m_strDirPath + "/" + txt.getText();
                File file = new File(strPath);
                if (!file.exists()) {
                    file.mkdir();
                    fillList();
                }
            }
        });

        builder.setNegativeButton("No", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Precondition: dir must be a listable directory, because list() returns null otherwise.
     * Deletes every file and folder at any depth below dir.
     */
    private static void cleanupFolder(File dir, int level)
    {
        String[] childList = dir.list();
        for (int i=0; i<childList.length; i++) {
            File f = new File(dir, childList[i]);
            if (f.isDirectory()) {
                cleanupFolder(f, level+1);
                // Deleted after its contents, since a folder must be empty before delete succeeds.
                f.delete();
            } else {
                f.delete();
            }
        }
    }


    /**
     * Puts folders (including "..") before files whatever the order, then compares names ignoring
     * case, with mSortOrder reversing that comparison.
     */
    public class MyComparator implements Comparator<FileItem> {
        public int compare(FileItem object1, FileItem object2) {
            if (object1.isDirectory != object2.isDirectory) {
                if (object1.isDirectory) {
                    return -1;
                }
                return 1;
            }
            return (object1.filename.compareToIgnoreCase(object2.filename)) * mSortOrder;
        }
    }

}
