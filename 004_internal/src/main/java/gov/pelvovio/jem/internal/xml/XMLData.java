package gov.pelvovio.jem.internal.xml;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.internal.util.Properties;

import java.util.Arrays;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class representing a data model within XML.
 * <p/>
 * Several utility methods are provided to set properties easily: {@link #init(Object)}, {@link #of(Document, Object)}, {@link #of(Element)}, {@link #of(Document, Object, Map)}, and {@link #of(Element, Map)}.
 * <p/>
 * All classes must implement {@link #element(Document)}, {@link #getRootName()}, and the two {@link #of(Document, Object)} and {@link #of(Element)} methods with a {@link Properties} object. Additionally, overriding {@link #getAlternateRootNames()}, {@link #create()}, {@link #init(Object)}, and {@link #validateModel()} may be useful for some use cases.
 * <p/>
 * Every effort should be made to construct the element and data object in one spot to maintain data integrity. However, this consideration may not always be possible. In that case, do not override {@link #of(Document, Object)} and {@link #of(Element)} methods. Instead, implement {@link #init(Object)} and use that method to set the data.
 * 
 * @param <T> type
 * @param <X> this class type
 */
@SuppressWarnings("deprecation")
public abstract class XMLData<T, X extends XMLData<T, X>> extends AbstractModel implements IXMLData<T, X> {

	/**
	 * Sets the values of the <code>p_FromMap</code> into the <code>p_Properties</code> object.
	 * 
	 * @param p_Properties properties to update
	 * @param p_FromMap map to utilize as input
	 */
	private static void setProperties(Properties p_Properties, Map<String, Object> p_FromMap) {
		// A null map is allowed and leaves the properties unchanged.
		if (p_FromMap == null) {
			return;
		}

		for (final Map.Entry<String, Object> entry : p_FromMap.entrySet()) {
			// Entries are copied one by one; for a key already present, the map's value replaces
			// the earlier one.
			p_Properties.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Validates that the provided {@link Document} and <code>p_Item</code> are not <code>null</code>.
	 * 
	 * @param p_Document provided document
	 * @param p_Item provided source data
	 * @throws IllegalArgumentException if either argument is <code>null</code>
	 */
	protected void checkArgumentOf(Document p_Document, T p_Item) {
		Preconditions.checkArgument(p_Document != null, "Provided document cannot be null.");
		Preconditions.checkArgument(p_Item != null, "Provided item cannot be null.");
	}

	/**
	 * Validates that the provided {@link Element} root name is correct.
	 * 
	 * @param p_Element provided Element
	 * @throws IllegalArgumentException if not true
	 */
	protected void checkArgumentOf(Element p_Element) {
		// Alternate names are accepted as well, but the error message shows only the primary root
		// name. A null element throws NullPointerException.
		Preconditions.checkArgument(p_Element.getNodeName().equals(getRootName()) || Arrays.asList(getAlternateRootNames()).contains(p_Element.getNodeName()), "Unexpected node name: %s. Expected: %s", p_Element.getNodeName(), getRootName());
	}

	@Override
	public T create() {
		throw new UnsupportedOperationException("Not implemented for " + getClass().getSimpleName());
	}

	/**
	 * Provides a root [{@link #element(Document)}] element appropriate for this class.
	 * <p/>
	 * This uses the {@link #getRootName()} to create the element; therefor, if that is not valid, this method will fail as well.
	 * 
	 * @param p_Document document to house the element
	 * @return root element with its name
	 * @throws org.w3c.dom.DOMException if the root name is not a valid XML name
	 */
	protected Element createRoot(Document p_Document) {
		// This throws DOMException if getRootName is not a valid XML name.
		return p_Document.createElement(getRootName());
	}

	@Override
	public abstract Element element(Document p_Document);

	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj) {
			return true;
		}
		if (!(p_Obj instanceof XMLData<?, ?>)) {
			return false;
		}
		// The base class holds no data to compare, so only the same object is equal, in step with
		// hashCode.
		return false;
	}

	@Override
	public String[] getAlternateRootNames() {
		// A new empty array is returned on each call, so callers cannot change a shared default.
		return new String[] {};
	}

	@Override
	public abstract String getRootName();

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public X init(T p_Item) {
		throw new UnsupportedOperationException("Not implemented for " + getClass().getSimpleName());
	}

	/**
	 * Logs exceptions and returns the <code>false</code> if {@link #validateModel()} fails.
	 * 
	 * @return <code>true</code> if it passes; otherwise <code>false</code>
	 */
	@Override
	public Boolean isValid() {
		try {
			validateModel();
		} catch (final Exception p_Exception) {
			// Validation failures are logged and turned into false instead of being passed on.
			log.warn("Model is not valid.", p_Exception);
			return false;
		}
		return true;
	}

	@Override
	public Element of(Document p_Document, T p_Item) {
		// The default delegates with empty properties, so subclasses implement only the Properties
		// variant.
		return of(p_Document, p_Item, new Properties());
	}

	@Override
	public final Element of(Document p_Document, T p_Item, Map<String, Object> p_Properties) {
		// The map is copied into a fresh Properties object. These overloads are final, so all
		// conversion goes through the Properties variant.
		final Properties props = new Properties();
		setProperties(props, p_Properties);
		return of(p_Document, p_Item, props);
	}

	@Override
	public abstract Element of(Document p_Document, T p_Item, Properties p_Properties);

	@Override
	public X of(Element p_Element) {
		return of(p_Element, new Properties());
	}

	@Override
	public final X of(Element p_Element, Map<String, Object> p_Properties) {
		// As with the document overload, a null map gives empty properties.
		final Properties props = new Properties();
		setProperties(props, p_Properties);
		return of(p_Element, props);
	}

	@Override
	public abstract X of(Element p_Element, Properties p_Properties);

	@Override
	public void validateModel() throws Exception {}
}
