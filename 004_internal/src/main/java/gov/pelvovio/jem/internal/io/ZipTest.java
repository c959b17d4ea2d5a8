/*
 * Tests the Zip builder by compressing each non-directory file under the relative "src" tree into
 * a temporary archive, extracting it with Unzip and checking that each original file's CRC32 hash
 * turns up among the extracted files. A class-level setup walks and hashes the tree once into
 * static maps that every test reads. Each test gets a fresh temp file and an empty builder, adds
 * the mapped files in some way, and then mostly runs the shared round-trip check.
 */
package gov.pelvovio.jem.internal.io;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import gov.pelvovio.jem.internal.AllTests;
import gov.pelvovio.jem.internal.collect.FluentIterables;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZipTest {

    private static final Logger log = Logger.getLogger(ZipTest.class);

    private static Map<File, HashCode> s_FileToHash;

    private static Multimap<HashCode, File> s_HashToFile;

    /**
     * Directories hash by the bytes of their absolute path instead of their contents. If reading
     * fails, the file length becomes the hash, so two unreadable files of equal size collide.
     */
    private static HashCode hashCode(File f) {

        try {

            if (f.isDirectory()) {

                return HashCode.fromBytes(f.getAbsolutePath().getBytes());

            } else {

                return Files.asByteSource(f).hash(Hashing.crc32());
            }

        } catch (IOException e) {

            log.warn("Using alternate hashing algorithm.", e);

            return HashCode.fromLong(f.length());
        }

    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {

        AllTests.assertHasRequiredMethods(Zip.class, ZipTest.class);

        // A multimap, because identical files share one CRC32 value and all of them must be kept.
        s_HashToFile = HashMultimap.create();
        // A LinkedHashMap keeps the traversal order of the files.
        s_FileToHash = Maps.newLinkedHashMap();

        // The final count() is what drives the lazy stream; without it the peek callbacks never
        // run and both maps stay empty.
        FluentIterables.toStream(FluentIterable.from(Files.fileTraverser()
                .depthFirstPreOrder(new File("src"))))
                .filter(f -> !f.isDirectory())
                .peek(f -> {

                    HashCode code = hashCode(f);

                    s_HashToFile.put(code, f);
                    s_FileToHash.put(f, code);

                }).count();

    }

    private File m_TempFile;

    private Zip m_Zip;

    /**
     * Compares by content hash, not by entry path, so a file extracted under a different name
     * still passes.
     */
    private void assertSuccess() {

        try {

            IStatus result = m_Zip.to(m_TempFile);

            if (!result.isOK()) {

                result.getException().printStackTrace();
            }

            Assert.assertTrue(result.isOK());

        } catch (IOException e) {

            e.printStackTrace();

            Assert.fail("Unable to complete zip operation.");
        }

        File unzipDir = Files.createTempDir();
        unzipDir.deleteOnExit();

        Multimap<HashCode, File> unzippedHashToFile = HashMultimap.create();

        try {

            Unzip.file(m_TempFile).to(unzipDir);

            // The count() forces the peeks, which record each extracted file's hash and mark it
            // for deletion on exit.
            FluentIterables.toStream(FluentIterable.from(Files.fileTraverser()
                    .depthFirstPreOrder(unzipDir)))
                    .filter(f -> !f.isDirectory())
                    .peek(f -> unzippedHashToFile.put(hashCode(f), f))
                    .peek(File::deleteOnExit)
                    .count();

            // Checks containment only: extracted files with no matching original do not fail the
            // test.
            for (Map.Entry<File, HashCode> entry : s_FileToHash.entrySet()) {

                File f = entry.getKey();

                // Rechecks isFile, so keys that are no longer regular files are skipped.
                if (f.isFile()) {

                    HashCode hash = entry.getValue();

                    Assert.assertTrue(String.format("Hash for file %s (%s) is missing.", f, hash),
                            unzippedHashToFile.containsKey(hash));
                }
            }

        } catch (IOException e) {

            e.printStackTrace();

            Assert.fail("Unable to unzip and verify hashes.");
        }

    }

    @Before
    public void setUp() throws Exception {

        // The ".zip" suffix satisfies the check in Zip.to that the output name ends in "zip".
        m_TempFile = File.createTempFile(ZipTest.class.getSimpleName(), ".zip");
        m_TempFile.deleteOnExit();

        // An empty builder; each test must add files before to() runs, or the empty-input
        // precondition throws.
        m_Zip = Zip.newZip();
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.internal.io.Zip#add(java.util.Collection)}.
     */
    @Test
    public void testAddCollection() {

        m_Zip.add(s_FileToHash.keySet());
        assertSuccess();
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.internal.io.Zip#add(java.io.File[])}.
     */
    @Test
    public void testAddFileArray() {

        m_Zip.add(s_FileToHash.keySet().toArray(new File[0]));
        assertSuccess();
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.internal.io.Zip#monitor(org.eclipse.core.runtime.IProgressMonitor)}.
     */
    @Test
    public void testMonitor() {

        // A null monitor checks that compression works with no progress reporting.
        m_Zip.add(s_FileToHash.keySet()).monitor(null);
        assertSuccess();
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.internal.io.Zip#monitorFiles(java.util.function.Consumer)}.
     */
    @Test
    public void testMonitorFiles() {

        // Collects each file that the consumer is given once its bytes have been written.
        Set<File> files = Sets.newLinkedHashSet();

        m_Zip.add(s_FileToHash.keySet()).monitorFiles(files::add);
        assertSuccess();

        // A TreeSet sorts the expected files by path, so any that are printed come out in order.
        Set<File> sortedFiles = Sets.newTreeSet();

        s_FileToHash.keySet().stream()
                .filter(File::isFile)
                .forEach(sortedFiles::add);

        // What remains are files that were never reported to the consumer; they are printed before
        // the assertion fails.
        sortedFiles.removeAll(files);

        sortedFiles.forEach(System.out::println);

        Assert.assertEquals(0, sortedFiles.size());
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.internal.io.Zip#newZip(java.util.Collection)}.
     */
    @Test
    public void testNewZipCollection() {

        m_Zip = Zip.newZip(s_FileToHash.keySet());
        assertSuccess();
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.internal.io.Zip#newZip(java.io.File[])}.
     */
    @Test
    public void testNewZipFileArray() {

        m_Zip = Zip.newZip(s_FileToHash.keySet().toArray(new File[0]));
        assertSuccess();
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.internal.io.Zip#to(java.io.File)}.
     */
    @Test
    public void testTo() {

        try {

            // Checks only the returned status, not the archive contents.
            IStatus result = Zip.newZip(s_FileToHash.keySet()).to(m_TempFile);

            if (!result.isOK()) {

                result.getException().printStackTrace();
            }

            Assert.assertTrue(result.isOK());

        } catch (IOException e) {

            e.printStackTrace();

            Assert.fail("Unable to complete zip operation.");
        }
    }
}
