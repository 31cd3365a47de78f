/*
 * Stand-in for the platform's file service: files stored under a path, read back by it.
 */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the item's content and returns the path (url) it is read back by. */
    String upload(FileItem item);

    InputStream getInputStream(String path);
}
