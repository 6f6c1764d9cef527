package info.lantador.opdsviewer;

/**
 * Receives the outcome of a DownloadTask; both methods are called from onPostExecute on the main
 * thread.
 */
public interface AsyncTaskCallback {
    void onSuccessTask(String filename);
    void onFailedTask(String message);
}
