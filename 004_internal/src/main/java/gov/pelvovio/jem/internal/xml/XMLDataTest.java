package gov.pelvovio.jem.internal.xml;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import gov.pelvovio.jem.internal.AllTests;
import gov.pelvovio.jem.internal.util.Properties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.function.BiConsumer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A test class for {@link XMLData}.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XMLDataTest {

	/**
	 * A test of {@link XMLData} implementation.
	 */
	private static class XMLDataImpl extends XMLData<Boolean, XMLDataImpl> {

		/**
		 * XML attribute value.
		 */
		private static final String VALUE_ATTR = "value";

		/**
		 * Value.
		 */
		private boolean m_Value;

		/**
		 * Provides object from its data.
		 *
		 * @return new object if supported
		 * @throws UnsupportedOperationException if not implemented
		 */
		@Override
		public Boolean create() {
			return m_Value;
		}

		/**
		 * Provides XML Element from the actualized data.
		 *
		 * @param p_Document document constructing the Element
		 * @return XML element
		 * @throws NullPointerException if the provided document is <code>null</code>
		 */
		@Override
		public Element element(Document p_Document) {
			final Element rootElem = createRoot(p_Document);
			rootElem.setAttribute(VALUE_ATTR, String.valueOf(m_Value));
			return rootElem;
		}

		/**
		 * Provides the root name for the Element of this object.
		 *
		 * @return root name
		 */
		@Override
		public String getRootName() {
			return ROOT_NAME;
		}

		/**
		 * Gets the value.
		 *
		 * @return value
		 */
		public boolean getValue() {
			return m_Value;
		}

		/**
		 * Initializes this object from its data.
		 *
		 * @param p_Item data input
		 * @return instance of this data
		 * @throws UnsupportedOperationException if not supported
		 */
		@Override
		public XMLDataImpl init(Boolean p_Item) {
			m_Value = p_Item;
			return this;
		}

		/**
		 * Initializes this object from the provided <code>p_Item</code> and utilizes information from the provided <code>p_Document</code> where
		 * needed. <strong>Use this constructor only if you understand its limits.</strong> The Document supports creation of the element only;
		 * it does not auto-insert the returned element into the Document.
		 *
		 * @param p_Document document for the new element
		 * @param p_Item item to provide the data of this class
		 * @param p_Properties settings for conversion of object to XML
		 * @return XML element of the item
		 * @throws IllegalArgumentException if not provided argument is <code>null</code>
		 */
		@Override
		public Element of(Document p_Document, Boolean p_Item, Properties p_Properties) {
			checkArgumentOf(p_Document, p_Item);

			m_Value = p_Item;
			return element(p_Document);
		}

		/**
		 * Initializes this object from the provided XML Element.
		 *
		 * @param p_Element XML Element to pull the data of this class
		 * @param p_Properties settings for conversion of XML to object
		 * @return initialized <code>XMLData</code>
		 */
		@Override
		public XMLDataImpl of(Element p_Element, Properties p_Properties) {
			checkArgumentOf(p_Element);

			m_Value = Boolean.valueOf(p_Element.getAttribute(VALUE_ATTR));
			return this;
		}

	}

	/**
	 * Test XML root name.
	 */
	private static final String ROOT_NAME = XMLDataImpl.class.getSimpleName();

	/**
	 * DOM document.
	 */
	private Document m_Document;

	/**
	 * XML object for test.
	 */
	private XMLDataImpl m_Xml;

	/**
	 * XML test file.
	 */
	private File m_XmlFile;

	/**
	 * Test setup before running tests.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class<?> classToTest = XMLData.class;
		final Class<?> testingClass = XMLDataTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	/**
	 * Checks for equality and non-equality.
	 */
	private void equalityTests(BiConsumer<Object, Object> p_TestEquals, BiConsumer<Object, Object> p_TestNotEqual) throws Exception {
		p_TestEquals.accept(m_Xml, m_Xml);
		// The compared instance holds true while m_Xml holds the default false, so they differ in
		// data.
		p_TestNotEqual.accept(m_Xml, new XMLDataImpl().init(true));
	}

	/**
	 * Provides the test file setup.
	 */
	@Before
	public void setUp() throws Exception {
		// This is a separate empty document, so tests can append a root without touching the one
		// saved to file.
		m_Document = XMLUtil.newDocument();
		m_Xml = new XMLDataImpl();

		final Document document = XMLUtil.newDocument();
		// The setup file always holds the value true, and the tests below compare against it.
		document.appendChild(new XMLDataImpl().of(document, true));

		m_XmlFile = File.createTempFile(ROOT_NAME, ".xml");
		Assert.assertTrue(XMLUtil.saveXMLDocument(document, x -> {}, m_XmlFile));

		// Print the document.
		Files.readLines(m_XmlFile, Charset.defaultCharset()).forEach(System.out::println);
	}

	/**
	 * Tests for {@link XMLData#checkArgumentOf(Document, Object)}.
	 */
	@Test
	public void testCheckArgumentOfDocumentObject() {
		// A valid document and item must not throw.
		new XMLDataImpl().of(m_Document, true); // succeeds

		try {
			// With a null element, the root-name check throws as soon as it asks for the node
			// name. Catching Throwable accepts any failure type.
			new XMLDataImpl().of(null);
			Assert.fail("Not trapping bad input.");
		} catch (Throwable t) {
			Preconditions.checkNotNull(t);
		}

		try {
			// A null item is rejected by checkArgumentOf with IllegalArgumentException.
			new XMLDataImpl().of(m_Document, null);
			Assert.fail("Not trapping bad input.");
		} catch (Throwable t) {
			Preconditions.checkNotNull(t);
		}
	}

	/**
	 * Tests for {@link XMLData#checkArgumentOf(Element)}.
	 */
	@Test
	public void testCheckArgumentOfElement() {
		// This assumes the first child of the parsed document is the root element. A leading
		// comment or processing instruction would make the cast fail.
		m_Xml.checkArgumentOf((Element) XMLUtil.getDocument(this.m_XmlFile.getAbsolutePath()).getFirstChild());
	}

	/**
	 * Tests for {@link XMLData#create()}.
	 */
	@Test
	public void testCreate() {
		// The field defaults to false before init.
		Assert.assertFalse(m_Xml.create());
		m_Xml.init(true);
		Assert.assertTrue(m_Xml.create());
	}

	/**
	 * Tests for {@link XMLData#createRoot(Document)}.
	 */
	@Test
	public void testCreateRoot() {
		final Element root = m_Xml.createRoot(m_Document);
		// The tag name equals the simple class name, because getRootName returns ROOT_NAME.
		Assert.assertEquals(ROOT_NAME, root.getTagName());
	}

	/**
	 * Tests for {@link XMLData#element(Document)}.
	 */
	@Test
	public void testElement() throws IOException {
		m_Xml.init(true);

		// The element must be appended by the caller, because element does not insert it.
		m_Document.appendChild(m_Xml.element(m_Document));
		final File file = File.createTempFile(ROOT_NAME, ".xml");
		Assert.assertTrue(XMLUtil.saveXMLDocument(m_Document, x -> {}, file));
		// Byte equality with the setup file holds only because both were written from the value
		// true with the same save path.
		Assert.assertEquals(Files.asByteSource(m_XmlFile).hash(Hashing.crc32()), Files.asByteSource(file).hash(Hashing.crc32()));
	}

	/**
	 * Tests for {@link XMLData#equals(Object)}.
	 */
	@Test
	public final void testEquals() throws Exception {
		final BiConsumer<Object, Object> testEquals = (same, alsosame) -> Assert.assertEquals(same, alsosame);
		final BiConsumer<Object, Object> testNotEqual = (one, two) -> Assert.assertNotEquals(one, two);

		equalityTests(testEquals, testNotEqual);
	}

	/**
	 * Tests for {@link XMLData#getAlternateRootNames()}.
	 */
	@Test
	public void testGetAlternateRootNames() {
		// The base class default is an empty array, which the implementation does not override.
		Assert.assertEquals(0, m_Xml.getAlternateRootNames().length);
	}

	/**
	 * Tests for {@link XMLData#getRootName()}.
	 */
	@Test
	public void testGetRootName() {
		Assert.assertEquals(ROOT_NAME, m_Xml.getRootName());
	}

	/**
	 * Tests for {@link XMLData#hashCode()}.
	 */
	@Test
	public final void testHashCode() throws Exception {
		final BiConsumer<Object, Object> testEquals = (same, alsosame) -> Assert.assertEquals(same.hashCode(), alsosame.hashCode());
		final BiConsumer<Object, Object> testNotEqual = (one, two) -> Assert.assertNotEquals(one.hashCode(), two.hashCode());

		equalityTests(testEquals, testNotEqual);
	}

	/**
	 * Tests for {@link XMLData#init(Object)}.
	 */
	@Test
	public void testInitObject() {
		Assert.assertFalse(m_Xml.getValue());
		m_Xml.init(true);
		Assert.assertTrue(m_Xml.getValue());
	}

	/**
	 * Tests for {@link XMLData#isValid()}.
	 */
	@Test
	public void testIsValid() {
		// The default validateModel does nothing, so an unset instance is valid.
		Assert.assertTrue(m_Xml.isValid());
	}

	/**
	 * Tests for {@link XMLData#of(Document, Object)}.
	 */
	@Test
	public void testOfDocumentObject() throws IOException {
		// Unlike testElement, this sets the value through of rather than init.
		m_Document.appendChild(m_Xml.of(m_Document, true));
		final File file = File.createTempFile(ROOT_NAME, ".xml");
		Assert.assertTrue(XMLUtil.saveXMLDocument(m_Document, x -> {}, file));
		Assert.assertEquals(Files.asByteSource(m_XmlFile).hash(Hashing.crc32()), Files.asByteSource(file).hash(Hashing.crc32()));
	}

	/**
	 * Tests for {@link XMLData#of(Document, Object, Map)}.
	 */
	@Test
	public void testOfDocumentObjectMap() throws IOException {
		// An empty map must produce output identical to the Properties overload.
		m_Document.appendChild(m_Xml.of(m_Document, true, Maps.newHashMap()));
		final File file = File.createTempFile(ROOT_NAME, ".xml");
		Assert.assertTrue(XMLUtil.saveXMLDocument(m_Document, x -> {}, file));
		Assert.assertEquals(Files.asByteSource(m_XmlFile).hash(Hashing.crc32()), Files.asByteSource(file).hash(Hashing.crc32()));
	}

	/**
	 * Tests for {@link XMLData#of(Element)}.
	 */
	@Test
	public void testOfElement() {
		final XMLDataImpl instance = new XMLDataImpl();
		// A new instance starts false, so true can come only from the parsed attribute.
		instance.of((Element) XMLUtil.getDocument(this.m_XmlFile.getAbsolutePath()).getFirstChild());
		Assert.assertTrue(instance.getValue());
	}

	/**
	 * Tests for {@link XMLData#of(Element, Map)}.
	 */
	@Test
	public void testOfElementMap() {
		final XMLDataImpl instance = new XMLDataImpl();
		// Passing an empty map must behave the same as passing no properties.
		instance.of((Element) XMLUtil.getDocument(this.m_XmlFile.getAbsolutePath()).getFirstChild(), Maps.newHashMap());
		Assert.assertTrue(instance.getValue());
	}

	/**
	 * Tests for {@link XMLData#of(Element, Properties)}.
	 */
	@Test
	public void testOfElementProperties() {
		final XMLDataImpl instance = new XMLDataImpl();
		instance.of((Element) XMLUtil.getDocument(this.m_XmlFile.getAbsolutePath()).getFirstChild(), new Properties());
		Assert.assertTrue(instance.getValue());
	}

	/**
	 * Tests for {@link XMLData#validateModel()}.
	 */
	@Test
	public void testValidateModel() throws Exception {
		m_Xml.validateModel();
	}

}
