/*
 * Stand-in for the platform's file service factory: the attachment service keeps its files in a
 * temporary folder of this machine.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService() {
        private Path root;

        @Override
        public synchronized String upload(FileItem item) {
            try {
                Path file = root().resolve(item.getPath().replaceFirst("^/+", ""));
                Files.createDirectories(file.getParent());
                Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
                return item.getPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private Path root() throws IOException {
            if (root == null) {
                root = Files.createTempDirectory("fileservice");
            }
            return root;
        }

        @Override
        public synchronized InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(root().resolve(path.replaceFirst("^/+", "")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
