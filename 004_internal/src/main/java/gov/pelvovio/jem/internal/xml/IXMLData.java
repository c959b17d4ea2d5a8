package gov.pelvovio.jem.internal.xml;

import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.util.Properties;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An interface to unify objects that supply XML information for import and export.
 *
 * @param <T> type
 * @param <X> this class type
 */
public interface IXMLData<T, X extends IXMLData<T, X>> extends IModel {

	/**
	 * Provides object from its data.
	 *
	 * @return new object if supported
	 * @throws UnsupportedOperationException if not implemented
	 */
	public T create();

	/**
	 * Provides XML Element from the actualized data.
	 *
	 * @param p_Document document constructing the Element
	 * @return XML element
	 * @throws NullPointerException if the provided document is <code>null</code>
	 */
	public Element element(Document p_Document);

	/**
	 * Identifies alternative valid root element names.
	 * <p/>
	 * In cases where the parent type is not used for XML element identification and to guarantee
	 * element parsing is successful, an array of alternative valid names can be provided.
	 * <p/>
	 * These alternative names are not used in <code>of()</code> methods to determine if the function
	 * can be run. They are only used to determine if the passed in XML element is of the correct value.
	 *
	 * @return array of alternative root names for use when parsing XMLs
	 */
	public String[] getAlternateRootNames();

	/**
	 * Provides the root name for the Element of this object.
	 *
	 * @return root name
	 */
	public String getRootName();

	/**
	 * Initializes this object from its data.
	 *
	 * @param p_Item data input
	 * @return instance of this data
	 * @throws UnsupportedOperationException if not supported
	 */
	public X init(T p_Item);

	/**
	 * Initializes this object from the provided <code>p_Item</code> and utilizes information from the provided <code>p_Document</code> where
	 * needed. <strong>Use this constructor only if you understand its limits.</strong> The Document supports creation of the element only;
	 * it does not auto-insert the returned element into the Document.
	 *
	 * @param p_Document document for the new element
	 * @param p_Item item to provide the data of this class
	 * @return XML element of the item
	 * @throws NullPointerException if not provided argument is <code>null</code>
	 */
	public Element of(Document p_Document, T p_Item);

	/**
	 * Initializes this object from the provided <code>p_Item</code> and utilizes information from the provided <code>p_Document</code> where
	 * needed. <strong>Use this constructor only if you understand its limits.</strong> The Document supports creation of the element only;
	 * it does not auto-insert the returned element into the Document.
	 *
	 * @param p_Document document for the new element
	 * @param p_Item item to provide the data of this class
	 * @param p_Properties settings for conversion of object to XML
	 * @return XML element of the item
	 * @throws NullPointerException if not provided argument is <code>null</code>
	 */
	public Element of(Document p_Document, T p_Item, Map<String, Object> p_Properties);

	/**
	 * Initializes this object from the provided <code>p_Item</code> and utilizes information from the provided <code>p_Document</code> where
	 * needed. <strong>Use this constructor only if you understand its limits.</strong> The Document supports creation of the element only;
	 * it does not auto-insert the returned element into the Document.
	 *
	 * @param p_Document document for the new element
	 * @param p_Item item to provide the data of this class
	 * @param p_Properties settings for conversion of object to XML
	 * @return XML element of the item
	 * @throws NullPointerException if not provided argument is <code>null</code>
	 */
	public Element of(Document p_Document, T p_Item, Properties p_Properties);

	/**
	 * Initializes this object from the provided XML Element.
	 *
	 * @param p_Element XML Element to pull the data of this class
	 * @return initialized <code>XMLData</code>
	 */
	public X of(Element p_Element);

	/**
	 * Initializes this object from the provided XML Element.
	 *
	 * @param p_Element XML Element to pull the data of this class
	 * @param p_Properties settings for conversion of XML to object
	 * @return initialized <code>XMLData</code>
	 */
	public X of(Element p_Element, Map<String, Object> p_Properties);

	/**
	 * Initializes this object from the provided XML Element.
	 *
	 * @param p_Element XML Element to pull the data of this class
	 * @param p_Properties settings for conversion of XML to object
	 * @return initialized <code>XMLData</code>
	 */
	public X of(Element p_Element, Properties p_Properties);

}
