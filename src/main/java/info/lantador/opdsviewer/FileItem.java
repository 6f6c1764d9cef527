/*
 * Plain holder for one directory entry's name, modification time, byte size and folder flag, which
 * the list adapter reads directly.
 */
package info.lantador.opdsviewer;

public class FileItem {
    long size;
    String filename;
    long lastModified;
    boolean isDirectory;

    public FileItem(String filename, long lastModified, long size,
            boolean isDirectory) {
        this.filename = filename;
        this.lastModified = lastModified;
        this.size = size;
        this.isDirectory = isDirectory;
    }
}
