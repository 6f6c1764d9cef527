/*
 * Downloads one URL into a file on a background thread and reports the saved path or an error to
 * an AsyncTaskCallback. execute takes the URL and then the target directory; doInBackground
 * derives the file name from the Content-Disposition header or from the URL path, follows at most
 * one redirect, and streams a 200 body to disk. It returns null on success or the exception text
 * on failure, and onPostExecute turns that into onSuccessTask or onFailedTask. mDirPath and
 * mFilename are written in the background step and read later on the main thread to build the
 * success path.
 */
package info.lantador.opdsviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context mActivity;
    private ProgressDialog mProgressDialog;
    private AsyncTaskCallback callback;
    private String mFilename;
    private String mDirPath;
    /**
     * When false, no ProgressDialog is created, so mProgressDialog stays null and both dialog
     * steps are skipped.
     */
    private boolean mShowMessage;

    public DownloadTask(Context activity, AsyncTaskCallback callback, boolean showMessage) {
        this.mActivity = activity;
        this.callback = callback;
        this.mShowMessage = showMessage;

    }

    @Override
    protected void onPreExecute() {
        if (mShowMessage) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getString(R.string.str_downloading));
            mProgressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String error) {
        // Dismiss only when onPreExecute created the dialog; otherwise mProgressDialog is null.
        if (mShowMessage) {
            mProgressDialog.dismiss();
        }

        // A non-null result is the error text from doInBackground, for example
        // "java.io.IOException: Response code is 404". It is shown as a toast and then passed to
        // the callback.
        if (error != null) {
            Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
            callback.onFailedTask(error);
        } else {
            // The success path joins directory and name with "/", so the caller gets the same file
            // that was written at new File(mDirPath, mFilename).
            callback.onSuccessTask(mDirPath + "/" + mFilename);
        }
    }

    @Override
    protected String doInBackground(String... sUrl) {
        // The parameters must be given in order: the URL first, then the target directory.
        String urlStr = sUrl[0];
        mDirPath = sUrl[1];
        mFilename = "";
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int responseCode;
            Map<String, List<String>> header = connection.getHeaderFields();
            Object obDisposition = header.get("Content-Disposition");
            // With no Content-Disposition header, the last segment of the URL path is the name.
            // For example, "/get/book.epub.images" gives "book.epub".
            if (obDisposition == null) {
                File temp = new File(url.getPath());
                mFilename = temp.getName();
                if (mFilename.endsWith(".images") || mFilename.endsWith(".noimages")) {
                    int index = mFilename.lastIndexOf(".");
                    mFilename = mFilename.substring(0, index);
                }
            } else {
                // The header value is a List, so toString wraps it in brackets. For example,
                // [attachment; filename="book.epub"] splits at "=" to "\"book.epub\"]". The
                // closing bracket is then removed, the quotes are stripped, and getName drops any
                // directory part, leaving "book.epub". If there is no "=", the name stays empty.
                String disposition = header.get("Content-Disposition").toString();
                if (disposition != null) {
                    if (disposition.indexOf("=") != -1) {
                        mFilename = disposition.split("=")[1];
                        if (mFilename.endsWith("]")) {
                            mFilename = mFilename.substring(0, mFilename.length() - 1);
                        }
                        mFilename = mFilename.replaceAll("\"", "");
                        mFilename = new File(mFilename).getName();
                    }
                }
            }

            // The target file is fixed here from the first URL's headers. A redirect below does
            // not change the name.
            File file = new File(mDirPath, mFilename);
            responseCode = connection.getResponseCode();
            if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_CREATED)) {
                // Only a single 301, 302 or 303 hop is followed. Any other non-200, non-201 code
                // fails at once.
                if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) ||
                        (responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
                        (responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String location = connection.getHeaderField("Location");
                    // The redirect response's Set-Cookie value is sent back as the Cookie of the
                    // new request, so a session cookie set by the first reply reaches the second
                    // server.
                    String cookies = connection.getHeaderField("Set-Cookie");
                    connection.disconnect();

                    URL url2 = new URL(location);
                    connection = (HttpURLConnection) url2.openConnection();
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies);
                    }
                    responseCode = connection.getResponseCode();
                } else {
                    throw new IOException("Response code is " + Integer.toString(responseCode));
                }
            }
            // Only a 200 writes the file. A 201, or a non-200 reply after the redirect, leaves
            // nothing written and is reported as an error.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                BufferedInputStream bin = new BufferedInputStream(input, 10240);
                // false truncates an existing file of the same name rather than appending to it.
                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file, false), 10240);

                byte data[] = new byte[10240];
                int count;
                try {
                    while ((count = bin.read(data)) != -1) {
                        bout.write(data, 0, count);
                    }
                    bout.flush();
                } finally {
                    bout.close();
                    bin.close();
                    input.close();
                }
            } else {
                throw new IOException("Response code is " + Integer.toString(responseCode));
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Each failure returns its exception text instead of throwing, so onPostExecute
            // receives it as the error string.
            return e.toString();
        } catch (ProtocolException e) {
            e.printStackTrace();
            return e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // null signals success to onPostExecute.
        return null;
    }
}
