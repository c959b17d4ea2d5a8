/*
 * Checks FileUtil.deleteRecursive inside a JUnit temporary folder. A nested directory holding
 * files and a symbolic link back to the temporary root is removed as a whole, while a sibling file
 * outside the tree survives. Deleting a single file, or a path that does not exist, also returns
 * true, since nothing is left at the path.
 */
package gov.pelvovio.jem.internal.io;

import gov.pelvovio.jem.internal.AllTests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        AllTests.assertHasRequiredMethods(FileUtil.class, FileUtilTest.class);
    }

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @Test
    public void testDeleteRecursive() throws IOException {
        Path kept = m_Folder.newFile("kept.txt").toPath();
        // newFolder creates tree/a/b; the two getParent calls step back up to tree.
        Path tree = m_Folder.newFolder("tree", "a", "b").toPath().getParent().getParent();
        Files.write(tree.resolve("a/b/c.txt"), new byte[] { 1 });
        Files.write(tree.resolve("d.txt"), new byte[] { 2 });
        // A link inside the tree is removed without touching what it points to.
        Files.createSymbolicLink(tree.resolve("link"), m_Folder.getRoot().toPath());

        Assert.assertTrue(FileUtil.deleteRecursive(tree.toFile()));
        Assert.assertFalse(Files.exists(tree));
        // The link pointed at the root that holds kept.txt, so the file surviving shows that the
        // link was not followed.
        Assert.assertTrue(Files.exists(kept));

        Assert.assertTrue(FileUtil.deleteRecursive(kept.toFile()));
        Assert.assertFalse(Files.exists(kept));
        // Nothing there is nothing left.
        Assert.assertTrue(FileUtil.deleteRecursive(new File(m_Folder.getRoot(), "absent")));
    }
}
