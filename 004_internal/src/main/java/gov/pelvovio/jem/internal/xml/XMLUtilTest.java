package gov.pelvovio.jem.internal.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.pelvovio.jem.internal.AllTests;

import java.io.File;
import java.util.Optional;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @see XMLUtil
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XMLUtilTest {

	private static final String DOCTYPE = "project";
	/**
	 * A relative path, resolved against the working directory, so the tests need pom.xml there.
	 */
	private static final String XML_FILE_PATH = "pom.xml";
	private Document m_Document;

	/**
	 * NAME_ASCENDING fixes the run order, but each test still reparses the file in setUp.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		AllTests.assertHasRequiredMethods(XMLUtil.class, XMLUtilTest.class);
	}

	@Before
	public void setUp() throws Exception {
		// getDocument returns null on failure, so a missing pom.xml shows up as
		// NullPointerException in each test.
		m_Document = XMLUtil.getDocument(XML_FILE_PATH);
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.internal.xml.XMLUtil#findElementByAttribute(NodeList, String, String)}
	 * .
	 */
	@Test
	public void testFindElementByAttribute() {
		// All of the document's child nodes must be Elements, or the cast inside
		// findElementByAttribute fails.
		final Optional<Element> project = XMLUtil.findElementByAttribute(
				m_Document.getChildNodes(), "xmlns",
				"http://maven.apache.org/POM/4.0.0");
		assertTrue(project.isPresent());
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.internal.xml.XMLUtil#getDocument(String)}
	 * .
	 */
	@Test
	public void testGetDocumentString() {
		assertNotNull(XMLUtil.getDocument(XML_FILE_PATH));
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.internal.xml.XMLUtil#getDocument(String, boolean)}.
	 */
	@Test
	public void testGetDocumentStringBoolean() throws Exception {
		assertNotNull(XMLUtil.getDocument(XML_FILE_PATH, true));
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.internal.xml.XMLUtil#getElementsByTagName(Node, String...)}
	 * .
	 */
	@Test
	public void testGetElementsByTagName() {
		final NodeList documentProject = XMLUtil.getElementsByTagName(m_Document,
				DOCTYPE);
		assertEquals(1, documentProject.getLength());
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.internal.xml.XMLUtil#hasNodes(NodeList)}
	 * .
	 */
	@Test
	public void testHasNodes() {
		assertTrue(XMLUtil.hasNodes(m_Document.getChildNodes()));
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.internal.xml.XMLUtil#hasOneNode(NodeList)}.
	 */
	@Test
	public void testHasOneNode() {
		// Passes only while pom.xml has no top-level comment or processing instruction beside the
		// root element.
		assertTrue(XMLUtil.hasOneNode(m_Document.getChildNodes()));
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.internal.xml.XMLUtil#isDocType(Document, String)}.
	 */
	@Test
	public void testIsDocTypeDocumentString() throws Exception {
		assertTrue(XMLUtil.isDocType(m_Document, DOCTYPE));
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.internal.xml.XMLUtil#isDocType(String, String)}.
	 */
	@Test
	public void testIsDocTypeStringString() throws Exception {
		assertTrue(XMLUtil.isDocType(XML_FILE_PATH, DOCTYPE));
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.internal.xml.XMLUtil#newDocument()}.
	 */
	@Test
	public void testNewDocument() {
		final Document document = XMLUtil.newDocument();
		assertNotNull(document);
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.internal.xml.XMLUtil#saveXMLDocument(Document, Consumer, File)}
	 * .
	 */
	@Test
	public void testSaveXMLDocumentDocumentConsumerFile() throws Exception {

		// Deleting the fresh temp file keeps its unique name, and lets the exists check below
		// prove that the save created it.
		final File file = File.createTempFile("pom", ".xml");
		// Delete upon exit of JVM so we can have
		// a unique XML document name for output.
		// As a test, of course.
		file.delete();
		file.deleteOnExit();

		// An assertion failure inside the consumer is not caught by saveXMLDocument and fails the
		// test directly.
		assertTrue(XMLUtil.saveXMLDocument(m_Document,
				(trans) -> assertNotNull(trans), file));

		assertTrue(file.exists());

		// Reparsing the written file checks that the output still holds exactly one project
		// element.
		assertTrue(XMLUtil.isDocType(file.getAbsolutePath(), DOCTYPE));
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.internal.xml.XMLUtil#saveXMLDocument(String, Document)}
	 * .
	 */
	@Test
	public void testSaveXMLDocumentStringDocument() throws Exception {

		final File file = File.createTempFile("pom", ".xml");
		// Delete upon exit of JVM so we can have
		// a unique XML document name for output.
		// As a test, of course.
		file.delete();
		file.deleteOnExit();

		assertTrue(XMLUtil.saveXMLDocument(file.getAbsolutePath(), m_Document));

		assertTrue(file.exists());

		assertTrue(XMLUtil.isDocType(file.getAbsolutePath(), DOCTYPE));
	}

}
