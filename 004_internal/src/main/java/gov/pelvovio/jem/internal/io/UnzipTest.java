/*
 * Checks Unzip against archives written by Zip in a JUnit temporary folder. testFile shows that a
 * missing zip-file fails with IOException, raised from to rather than from file. testTo zips a
 * directory with a nested folder, extracts it into a new folder and compares each file's content.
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

public class UnzipTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        AllTests.assertHasRequiredMethods(Unzip.class, UnzipTest.class);
    }

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @Test
    public void testFile() {
        try {
            // file only stores the path; the read error comes when to opens the stream.
            Unzip.file(new File(m_Folder.getRoot(), "absent.zip")).to(m_Folder.getRoot());
            Assert.fail("A missing zip-file must fail.");
        } catch (IOException e) {
            // expected
        }
    }

    @Test
    public void testTo() throws IOException {
        // newFolder makes top/sub, and getParent gives top, the folder that gets zipped.
        Path source = m_Folder.newFolder("top", "sub").toPath().getParent();
        Files.write(source.resolve("sub/b.txt"), "b".getBytes());
        Files.write(source.resolve("a.txt"), "a".getBytes());
        File zip = new File(m_Folder.getRoot(), "top.zip");
        Assert.assertTrue(Zip.newZip(source.toFile()).to(zip).isOK());

        Path out = m_Folder.getRoot().toPath().resolve("out");
        // out does not exist yet, so to has to create it before extracting.
        Unzip.file(zip).to(out.toFile());

        // Zip keeps the directory's own name as the top folder.
        Assert.assertEquals("b", new String(Files.readAllBytes(out.resolve("top/sub/b.txt"))));
        Assert.assertEquals("a", new String(Files.readAllBytes(out.resolve("top/a.txt"))));
    }
}
