package gov.pelvovio.jem.internal.xml;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static utility methods for reading, querying and saving XML documents.
 * 
 */
public final class XMLUtil {

	private static Logger log = Logger.getLogger(XMLUtil.class);

	/**
	 * Find element by attribute in node list.
	 * @param nodeList List of nodes.
	 * @param attrName Attribute name.
	 * @param attrValueToFind Value of attribute.
	 * @return Optional of found element.
	 */
	public static Optional<Element> findElementByAttribute(NodeList nodeList,
			String attrName, String attrValueToFind) {

		Preconditions.checkNotNull(nodeList, "Node list required.");
		Preconditions.checkNotNull(attrName, "Attribute name required.");
		Preconditions.checkNotNull(attrValueToFind,
				"Attribute value to find required.");

		for (int nodeNum = 0; nodeNum <nodeList.getLength(); nodeNum++) {
			// Every item must be an Element; a text, comment or other non-element node in the list
			// throws ClassCastException here.
			final Element element = (Element) nodeList.item(nodeNum);
			final String attributeValue = element.getAttribute(attrName);
			// The first element whose attribute equals the value wins, so later matches in the
			// list are never seen.
			if (attributeValue.equals(attrValueToFind)) {
				return Optional.of(element);
			}
		}
		return Optional.empty();
	}

	/**
	 * Parse XML document.
	 * @param filePath Path of XML document.
	 * @return XML Document.
	 */
	public static Document getDocument(String filePath) {
		try {
			// With throwExceptions false the inner call logs and returns null rather than
			// throwing, so callers must check for null.
			return getDocument(filePath, false);
		} catch (Exception e) {
			log.warn("Couldn't get XML document for path: " + filePath,
					e);
			return null;
		}
	}

	/**
	 * Parse XML document.
	 * @param filePath Path of XML document.
	 * @param throwExceptions Throw exceptions if true.
	 * @return Parsed document.
	 * @throws Exception If there is an error.
	 */
	public static Document getDocument(String filePath,
			boolean throwExceptions) throws Exception {
		try {
			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities or load external DTDs
			documentBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws ParserConfigurationException if the parser does not support a
			// feature, so such a parser makes every load fail through the catch below.
			documentBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			final File xmlFile = new File(filePath);
			return documentBuilder.parse(xmlFile);
		} catch (Exception e) {
			if (throwExceptions) {
				throw new Exception("Couldn't get XML document for path: "
						+ filePath, e);
			}
			// Only the message is logged, without the stack trace; the full exception is logged
			// only by the one-argument overload.
			log.warn(e.getMessage() + "...but might not be a problem.");
		}
		// Reached only when parsing failed and throwExceptions is false.
		return null;
	}

	/**
	 * Get elements by tag name.
	 * @param node Node.
	 * @param allowedNames Tag names.
	 * @return List of matching elements.
	 */
	public static NodeList getElementsByTagName(Node node,
			String... allowedNames) {
		Preconditions.checkNotNull(node, "Node is required.");
		Preconditions.checkNotNull(allowedNames, "Array of allowed names is required.");
		Preconditions.checkArgument(allowedNames.length > 0,
				"Allowed names is required.");

		// Stays null when the node is neither a Document nor an Element.
		NodeList nodesFound = null;
		// Names are tried in order and the first one with matches wins; if none match, the empty
		// list for the last name is returned.
		for (String allowedName : allowedNames) {
			if (node instanceof Document) {

				nodesFound = ((Document) node)
						.getElementsByTagName(allowedName);

			} else if (node instanceof Element) {

				nodesFound = ((Element) node).getElementsByTagName(allowedName);

			}
			if (hasNodes(nodesFound)) {
				break;
			}
		}
		return nodesFound;
	}

	/**
	 * Does a NodeList have any nodes?
	 * @param nodeList NodeList.
	 * @return True if not <code>null</code> and has at least one element.
	 */
	public static boolean hasNodes(NodeList nodeList) {
		if (nodeList != null && nodeList.getLength() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does a NodeList have only 1 element?
	 * @param nodeList NodeList.
	 * @return True if not <code>null</code> and has one element.
	 */
	public static boolean hasOneNode(NodeList nodeList) {
		if (nodeList != null && nodeList.getLength() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Is the XML document of a certain type?
	 * @param doc XML document.
	 * @param type XML type.
	 * @return True if XML document is specified type.
	 */
	public static boolean isDocType(Document doc, String type) throws Exception {
		Preconditions.checkNotNull(doc, "Document is required.");
		Preconditions.checkNotNull(type, "Type is required.");

		// This searches the whole tree, not just the root, so a second element of this tag
		// anywhere in the document makes the result false.
		final NodeList topLevelElements = doc.getElementsByTagName(type);
		return hasOneNode(topLevelElements);

	}

	/**
	 * Is the XML document of a certain type?
	 * @param filePath XML document file path.
	 * @param type XML type.
	 * @return True if XML document is specified type.
	 */
	public static boolean isDocType(String filePath, String type) throws Exception {
		// A missing or unparseable file gives a null document, which fails the precondition in the
		// overload with NullPointerException rather than returning false.
		final Document doc = getDocument(filePath);
		return isDocType(doc, type);
	}

	/**
	 * Create new XML document.
	 * @return New XML document.
	 */
	public static Document newDocument() {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			log.error("Couldn't create new XML document builder.", e);
			return null;
		}
		return documentBuilder.newDocument();
	}

	/**
	 * Use the <code>Consumer</code> class to pass a <code>Transformer</code>
	 * configuration method when saving an XML document, for use as the default
	 * <code>saveXMLDocument</code> method might not be suitable in all cases.
	 * @param document XML document to save.
	 * @param transformerConfigMethod Receives the transformer before use.
	 * @param xmlOutputFile File to write to.
	 * @return <code>true</code> if successful, false otherwise.
	 */
	public static boolean saveXMLDocument(Document document,
			Consumer<Transformer> transformerConfigMethod, File xmlOutputFile) {

		Preconditions.checkNotNull(document, "Document is required.");

		// A bare file name has no parent, meaning the current directory, so no folder is created.
		final File parentFolder = xmlOutputFile.getParentFile();

		if (parentFolder != null && !parentFolder.isDirectory()) {
			if (!parentFolder.mkdirs()) {
				log.error("Unable to create parent folder: " + parentFolder.getAbsolutePath());
				return false;
			}
		}

		// Parent folders must exist before this call. The default open options truncate an
		// existing file, so a later transform failure leaves it empty or partly written.
		try (final OutputStream outputStream = Files
				.newOutputStream(xmlOutputFile.toPath());) {
			final DOMSource source = new DOMSource(document);
			final StreamResult result = new StreamResult(outputStream);

			final TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = null;
			try {
				// The consumer runs before transform so it can set output properties; an unchecked
				// exception it throws is not caught here.
				transformer = transformerFactory.newTransformer();

				// For Additional configuration...
				transformerConfigMethod.accept(transformer);

			} catch (TransformerConfigurationException e) {
				log.error("Couldn't create transformer factory for path: "
						+ xmlOutputFile, e);
				return false;
			}
			transformer.transform(source, result);
		} catch (TransformerException | IOException e) {
			log.error("Couldn't transform DOMSource to StreamResult for path: "
					+ xmlOutputFile, e);
			return false;
		}
		return true;
	}

	/**
	 * Save an XML document.
	 * @param filePath File path.
	 * @param document XML Document.
	 * @return <code>true</code> if successful, false otherwise.
	 */
	public static boolean saveXMLDocument(String filePath, Document document) {
		// Logging the transformer at debug level changes no settings, so the default transformer
		// output is used.
		return saveXMLDocument(document, log::debug, new File(filePath));
	}
}
