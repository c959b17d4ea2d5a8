package gov.pelvovio.jem.internal.io;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Comprehensive compression utility with control over progress monitor
 * reporting. See {@link Unzip} for decompressing zip-files.
 *
 */
public final class Zip {

    private static final int DEFAULT_BUF_SIZE = 1024;

    private static final Logger log = Logger.getLogger(Zip.class);

    /**
     * Create a new builder, populating it with the specified input.
     *
     * @param files input files
     * @return new builder
     * @see #add(Collection)
     * @see #newZip(File...)
     */
    public static Zip newZip(Collection<File> files) {
        return new Zip().add(files);
    }

    /**
     * Create a new builder, populating it with the specified input.
     *
     * @param files input files
     * @return new builder
     * @see #add(File...)
     * @see #newZip(Collection)
     */
    public static Zip newZip(File... files) {
        return new Zip().add(files);
    }

    private Consumer<File> m_Consumer;

    private final List<File> m_InputFiles = Lists.newArrayList();

    private IProgressMonitor m_Monitor;

    private File m_OutputFile;

    private Zip() {
        // Starts as a no-op so it never has to be null-checked.
        m_Consumer = x -> {
        };
    }

    /**
     * Add more files.
     *
     * @param inputFiles files to add
     * @return this
     */
    public Zip add(Collection<File> inputFiles) {

        // Null elements are dropped; a null collection itself throws.
        inputFiles.stream().filter(f -> f != null).forEach(m_InputFiles::add);

        return this;
    }

    /**
     * Add more files.
     *
     * @param inputFiles files to add
     * @return this
     */
    public Zip add(File... inputFiles) {

        Arrays.asList(inputFiles).stream().filter(f -> f != null).forEach(m_InputFiles::add);

        return this;
    }

    /**
     * Receive progress updates.
     *
     * @param monitor may be {@code null}
     * @return this
     */
    public Zip monitor(IProgressMonitor monitor) {

        m_Monitor = monitor;

        return this;
    }

    /**
     * Receive notification of files that were processed, such as sending a
     * file to another logging utility.
     *
     * @param consumer may be null
     * @return this
     */
    public Zip monitorFiles(Consumer<File> consumer) {

        // A null consumer keeps the current one rather than clearing it.
        m_Consumer = MoreObjects.firstNonNull(consumer, m_Consumer);

        return this;
    }

    /**
     * Zip the input files to the specified output file.
     *
     * @param outputFile
     *            .zip destination to write to
     * @return {@link Status#OK_STATUS} if the operation succeeded,
     *         {@link Status#CANCEL_STATUS} if execution of the task was
     *         canceled. Otherwise, a non-ok status is returned.
     * @throws IOException
     *             if one or more input files to compress does not exist or
     *             another IO error occurred
     */
    public IStatus to(File outputFile) throws IOException {

        m_OutputFile = outputFile;

        Preconditions.checkNotNull(m_OutputFile, "Output file is required.");
        Preconditions.checkArgument(!m_InputFiles.isEmpty(), "No input files specified.");
        // Only the name's ending is checked, so "archive.zip" and a name like "backupzip" both
        // pass; the comparison is case-sensitive, so "ARCHIVE.ZIP" is rejected.
        Preconditions.checkArgument(m_OutputFile.getName().endsWith("zip"),
                "Argument should be a zip file: %s", m_OutputFile.getAbsolutePath());

        Optional<IProgressMonitor> optMonitor = Optional.ofNullable(m_Monitor);
        Map<String, List<File>> roots = Maps.newLinkedHashMap();
        List<File> noRoots = Lists.newArrayList();
        int size = 0;
        List<File> files;

        for (File inputFile : m_InputFiles) {

            if (inputFile.isDirectory()) {

                // Directories expand to every regular file beneath them, pre-order, so the monitor
                // total counts files rather than inputs. Example: a directory holding 3 files plus
                // 2 plain inputs gives a total of 5.
                files = StreamSupport
                        .stream(Files.fileTraverser().depthFirstPreOrder(inputFile)
                                .spliterator(), false)
                        .filter(File::isFile)
                        .collect(Collectors.toList());
                size += files.size();

                // Keyed by absolute path in insertion order, so entries are written in the order
                // inputs were added. The same directory added twice collapses to one key, and its
                // files are listed only once.
                roots.put(inputFile.getAbsolutePath(), files);

            } else {

                noRoots.add(inputFile);
            }
        }

        // Marker key grouping all non-directory inputs; they are written after every directory
        // group.
        final String NO_ROOT = ".";

        if (!noRoots.isEmpty()) {

            size += noRoots.size();

            // Added last, so loose files always follow directory contents in the archive.
            roots.put(NO_ROOT, noRoots);
        }

        if (optMonitor.isPresent()) {

            m_Monitor.beginTask("Compressing...", size);
        }

        try (OutputStream outputStream = java.nio.file.Files.newOutputStream(m_OutputFile.toPath());
             ZipOutputStream zipStream = new ZipOutputStream(outputStream)) {

            boolean noRoot;
            File directory;
            String relativePath;

            for (Map.Entry<String, List<File>> entry : roots.entrySet()) {

                noRoot = Objects.equal(entry.getKey(), NO_ROOT);
                directory = new File(entry.getKey());
                files = entry.getValue();

                for (File file : files) {

                    relativePath = file.getPath();

                    // Relative inputs keep their path as given, so a loose file added as "a/b.txt"
                    // stays under "a/".
                    if (file.isAbsolute()) {

                        if (noRoot) {

                            // Loose absolute files are stored flat by name only, so two with the
                            // same name collide as duplicate entries.
                            relativePath = file.getName();

                        } else if (!noRoot) {

                            // Stripping the parent keeps the directory's own name as the top
                            // folder. Example: root /x/src and file /x/src/a/B.java give
                            // "src/a/B.java".
                            relativePath = file.getAbsolutePath()
                                    .replace(directory.getParent() + File.separator, "");
                        }
                    }

                    // Zip entry names use '/' regardless of the platform separator.
                    relativePath = relativePath.replace(File.separatorChar, '/');

                    if (optMonitor.isPresent()) {

                        // Cancellation is checked once per file before its entry is opened; the
                        // archive written so far is left partial.
                        if (m_Monitor.isCanceled()) {

                            return Status.CANCEL_STATUS;
                        }

                        m_Monitor.subTask(relativePath);
                    }

                    ZipEntry entry2 = new ZipEntry(relativePath);

                    try {

                        // A repeated entry name makes putNextEntry throw; that file is skipped, no
                        // work is reported for it and the consumer is not told about it.
                        zipStream.putNextEntry(entry2);

                    } catch (ZipException e) { // NOSONAR

                        // Log error and continue on

                        log.warn(String.format("Duplicate entry for %s?", relativePath), e);

                        continue;
                    }

                    try (InputStream inputStream = java.nio.file.Files.newInputStream(file.toPath())) {

                        byte[] buf = new byte[DEFAULT_BUF_SIZE];
                        int len;

                        try {
                            while ((len = inputStream.read(buf)) > 0) {

                                zipStream.write(buf, 0, len);
                            }

                        } catch (IOException e1) {

                            // Returning inside the try-with-resources still closes both streams,
                            // leaving a truncated archive on disk.
                            return new Status(IStatus.ERROR, "gov.pelvovio.jem.internal",
                                    String.format("Unable to compress: %s", relativePath), e1);
                        }

                        // The consumer is notified only after a file's bytes are fully written.
                        m_Consumer.accept(file);

                        if (optMonitor.isPresent()) {

                            m_Monitor.worked(1);
                        }

                    } catch (FileNotFoundException e) {

                        return new Status(IStatus.ERROR, "gov.pelvovio.jem.internal",
                                String.format("Unable to create file input stream for: %s",
                                        relativePath), e);
                    }
                }
            }

        } catch (FileNotFoundException e) {

            // An output that cannot be opened is reported as a status rather than thrown; other IO
            // errors propagate.
            return new Status(IStatus.ERROR, "gov.pelvovio.jem.internal", "Unable to compress file.", e);
        }

        if (optMonitor.isPresent()) {

            m_Monitor.done();
        }

        return Status.OK_STATUS;
    }
}
