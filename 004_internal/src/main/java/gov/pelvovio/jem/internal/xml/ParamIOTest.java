package gov.pelvovio.jem.internal.xml;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import gov.pelvovio.jem.internal.AllTests;
import gov.pelvovio.jem.internal.util.Properties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A test class for {@link ParamIO}.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParamIOTest {

	/**
	 * A test of data implementation.
	 */
	private static class ParamIOData extends XMLData<Boolean, ParamIOData> {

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
			// This returns the current value, which is false until init or of sets it.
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
		public ParamIOData init(Boolean p_Item) {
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
			// A null item is rejected here before the unboxing assignment below could throw.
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
		public ParamIOData of(Element p_Element, Properties p_Properties) {
			checkArgumentOf(p_Element);

			// Any attribute text other than "true", ignoring case, yields false.
			m_Value = Boolean.valueOf(p_Element.getAttribute(VALUE_ATTR));
			return this;
		}

	}

	/**
	 * Test XML root name.
	 */
	private static final String ROOT_NAME = ParamIOData.class.getSimpleName();

	/**
	 * XML test file.
	 */
	private File m_XmlFile;

	/**
	 * Test setup before running tests.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class<?> classToTest = ParamIO.class;
		final Class<?> testingClass = ParamIOTest.class;
		// This fails the class early if ParamIO has a public method with no matching test method.
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	/**
	 * Provides the test file setup.
	 */
	@Before
	public void setUp() throws Exception {
		final Document document = XMLUtil.newDocument();
		// of only creates the element, so the explicit append is needed for the file to have a
		// root.
		document.appendChild(new ParamIOData().of(document, true));

		// Each test gets a new temp file, written from a value of true, so reads can assert true.
		m_XmlFile = File.createTempFile(ROOT_NAME, ".xml");
		// The no-op consumer leaves the document unchanged before it is saved.
		Assert.assertTrue(XMLUtil.saveXMLDocument(document, x -> {}, m_XmlFile));

		// Print the document.
		Files.readLines(m_XmlFile, Charset.defaultCharset()).forEach(System.out::println);
	}

	/**
	 * Tests for {@link ParamIO#newParam(Class)}.
	 */
	@Test
	public void testNewParam() {
		final ParamIOData newParam = ParamIO.newParam(ParamIOData.class);
		Assert.assertNotNull(newParam);
	}

	/**
	 * Tests for {@link ParamIO#openParameters(Class, String)}.
	 */
	@Test
	public void testOpenParametersClassString() {
		// This parses through a new reflectively built instance, so it covers the path through
		// newParam as well.
		final ParamIOData param = ParamIO.openParameters(ParamIOData.class, m_XmlFile.getAbsolutePath());
		Assert.assertTrue(param.getValue());
	}

	/**
	 * Tests for {@link ParamIO#openParameters(XMLData, String)}.
	 */
	@Test
	public void testOpenParametersXMLDataString() {
		final ParamIOData newParam = ParamIO.newParam(ParamIOData.class);
		final ParamIOData param = ParamIO.openParameters(newParam, m_XmlFile.getAbsolutePath());
		Assert.assertTrue(param.getValue());
		// openParameters returns the same instance it was given, not a copy.
		Assert.assertEquals(newParam, param);
	}

	/**
	 * Tests for {@link ParamIO#saveParameters(String, XMLData)}.
	 */
	@Test
	public void testSaveParameters() throws IOException {
		final File file = File.createTempFile(ROOT_NAME, ".xml");
		// The saved data comes from reading the setup file, so this is a full read-then-write
		// round trip.
		Assert.assertTrue(ParamIO.saveParameters(file.getAbsolutePath(), ParamIO.openParameters(ParamIOData.class, m_XmlFile.getAbsolutePath())));
		// Equal CRC32 hashes mean the re-saved file is byte-identical to the original, including
		// formatting.
		Assert.assertEquals(Files.asByteSource(m_XmlFile).hash(Hashing.crc32()), Files.asByteSource(file).hash(Hashing.crc32()));
	}

}
