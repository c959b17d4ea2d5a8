package gov.pelvovio.jem.internal.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.apache.log4j.Logger;

/**
 * File system helpers.
 *
 */
public final class FileUtil {

    private static final Logger log = Logger.getLogger(FileUtil.class);

    /**
     * Delete a file, or a directory with everything beneath it. Symbolic links
     * are deleted, not followed.
     *
     * @param file file or directory
     * @return {@code true} if nothing is left at the path afterwards
     */
    public static boolean deleteRecursive(File file) {

        try {

            delete(file.toPath());

        } catch (IOException e) {

            log.warn(String.format("Unable to delete %s", file), e);
        }

        return !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    private static void delete(Path path) throws IOException {

        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {

            try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {

                for (Path child : children) {

                    delete(child);
                }
            }
        }

        Files.deleteIfExists(path);
    }

    private FileUtil() {
    }
}
