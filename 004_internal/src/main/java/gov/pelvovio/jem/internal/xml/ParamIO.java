package gov.pelvovio.jem.internal.xml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.reflect.Constructor;

import org.eclipse.jdt.annotation.NonNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A utility class for basic XML reading and writing.
 *
 * @param <T> value type
 * @param <X> data class type
 */
public final class ParamIO<T, X extends XMLData<T, X>> {

	/**
	 * Constructs a new instance of the XMLData object.
	 *
	 * @param p_Class class to construct
	 * @return instance of the class
	 * @throws NullPointerException if not provided argument is <code>null</code>
	 */
	public static <T, X extends XMLData<T, X>> @NonNull X newParam(@NonNull Class<X> p_Class) {
		// Any failure here is rethrown unchecked with its cause, including a missing no-arg
		// constructor, an abstract class or a throwing constructor.
		try {
			// getDeclaredConstructor also finds a private no-arg constructor, which the private
			// nested test classes rely on.
			final Constructor<X> declaredConstructor = p_Class.getDeclaredConstructor();
			// Without this, newInstance throws IllegalAccessException for constructors that are
			// not visible from this class.
			declaredConstructor.setAccessible(true);
			final X param = declaredConstructor.newInstance();
			Preconditions.checkState(param != null);
			return param;
		} catch (final Throwable t) {
			throw new RuntimeException("Unable to create new instance.", t);
		}
	}

	/**
	 * Opens any XML document and returns the defined instance of the class. However, the XML document must be of the same type as the provided
	 * class definition; otherwise, this method will fail.
	 * <p/>
	 * Use this method for general parsing of the XML and if multiple parsing instance are required.
	 * <p/>
	 * <p/>
	 * Use {@link #openParameters(XMLData, String)} to create a single instance and use the returned instance only.
	 *
	 * @param p_Class parse configuration defining class
	 * @param p_FilePath parameter file path
	 * @return parsed instance of the class
	 * @throws NullPointerException if not provided argument is <code>null</code>
	 */
	public static <T, X extends XMLData<T, X>> @NonNull X openParameters(@NonNull Class<X> p_Class, @NonNull String p_FilePath) throws NullPointerException, IllegalArgumentException, IllegalStateException {
		@NonNull
		final X param = ParamIO.newParam(p_Class);
		// A fresh instance is filled, so repeated calls never share state.
		return ParamIO.openParameters(param, p_FilePath);
	}

	/**
	 * Opens an XML document and returns the given instance of the class. However, the XML document must has the provided class as its type;
	 * however, it is not required to extend this class at this point.
	 * <p/>
	 * Use this method when you want to open a parameter file and declare local variables immediately.
	 * <p/>
	 * Use {@link #openParameters(Class, String)} to if multiple parsing instance are required.
	 *
	 * @param p_Param parameter input on import
	 * @param p_FilePath parameter file path
	 * @return read data of the <code>p_Param</code> values
	 * @throws NullPointerException if not provided argument is <code>null</code>
	 */
	public static <T, X extends XMLData<T, X>> @NonNull X openParameters(@NonNull X p_Param, @NonNull String p_FilePath) {
		// A document that cannot be read becomes a NullPointerException whose message names the
		// path.
		final Document doc = Preconditions.checkNotNull(XMLUtil.getDocument(p_FilePath), "Could not open the file: " + p_FilePath);

		final String docType = p_Param.getRootName();
		// This searches the whole document, so the match may be nested rather than the root, and
		// alternate root names are not looked up here.
		final NodeList elems = doc.getElementsByTagName(docType);
		Preconditions.checkArgument(elems.getLength() > 0, "Document type is not %s", docType);

		try {
			// Only the first matching element is parsed. The instance is changed in place, and the
			// return value of of is ignored.
			p_Param.of(Element.class.cast(elems.item(0)));
			return p_Param;
		} catch (final Throwable t) {
			// Parse failures are wrapped, so callers see IllegalStateException rather than the
			// original type.
			throw new IllegalStateException(t);
		}
	}

	/**
	 * Writes an XML document of the provided class to the given file path.
	 *
	 * @param p_FilePath file path for the saved parameters
	 * @param p_Param parameter input on export
	 * @return <code>true</code> if saved successfully; <code>false</code> if exception during process
	 * @throws NullPointerException if not provided argument is <code>null</code>
	 */
	public static <T, X extends XMLData<T, X>> boolean saveParameters(@NonNull String p_FilePath, @NonNull X p_Param) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath), "File path required.");
		Preconditions.checkNotNull(p_Param, "Param required.");
		try {
			// Validation runs before any document is built, so an invalid model throws instead of
			// returning false or writing a file.
			p_Param.validateModel();
		} catch (final Exception e) {
			throw new IllegalArgumentException("Parameters not valid.", e);
		}

		final Document doc = XMLUtil.newDocument();
		final Element root = p_Param.element(doc);
		// element only creates the node, so it must be appended here or the saved document would
		// be empty.
		doc.appendChild(root);
		return XMLUtil.saveXMLDocument(p_FilePath, doc);
	}

	/**
	 * Private for utility class.
	 */
	private ParamIO() {}
}
