package gov.pelvovio.jem.internal.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Decompresses a zip-file, the counterpart of {@link Zip}.
 *
 */
public final class Unzip {

    /**
     * Create a new builder for the specified zip-file.
     *
     * @param zipFile zip-file to read
     * @return new builder
     */
    public static Unzip file(File zipFile) {
        return new Unzip(zipFile);
    }

    private final File m_ZipFile;

    private Unzip(File zipFile) {
        m_ZipFile = zipFile;
    }

    /**
     * Extract every entry under the specified directory, keeping the entries'
     * relative paths and creating directories as needed. Existing files are
     * replaced.
     *
     * @param directory destination
     * @throws IOException
     *             if the zip-file cannot be read or a file cannot be written
     */
    public void to(File directory) throws IOException {

        Path root = directory.toPath();
        Files.createDirectories(root);

        try (InputStream inputStream = Files.newInputStream(m_ZipFile.toPath());
             ZipInputStream zipStream = new ZipInputStream(inputStream)) {

            ZipEntry entry;

            while ((entry = zipStream.getNextEntry()) != null) {

                Path target = root.resolve(entry.getName());

                if (entry.isDirectory()) {

                    Files.createDirectories(target);

                } else {

                    Files.createDirectories(target.getParent());
                    Files.copy(zipStream, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
