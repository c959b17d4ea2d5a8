/*
 * Limits what can be typed or pasted into an SWT Text to a number between a minimum and a maximum.
 * handleEvent screens the inserted characters, then rebuilds the text the edit would produce with
 * getNewString, parses it as a double and cancels the event by clearing doit when it falls outside
 * the bounds.
 */
package gov.pelvovio.jem.internal.view.util.classes;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/***************************************************************************************************
 * Verifier/listener class. WARNING: This listener is pretty hackish.
 * 
 **************************************************************************************************/
public class NumberVerifyListener implements Listener {

	public enum NumberStyle {
		DECIMAL, INTEGER,
	}

	private static final Logger log = Logger.getLogger(NumberVerifyListener.class);

	/**
	 * Builds the field's text as it would read after this event without touching the widget; a
	 * selection is replaced or deleted, otherwise the edit applies at the caret, so typing '5'
	 * into "12" at caret 1 gives "152".
	 */
	private static String getNewString(Event p_Event) {
		char p_NewChar = p_Event.character;
		int p_CaretPosition = ((Text) p_Event.widget).getCaretPosition();
		StringBuffer buf = new StringBuffer(((Text) p_Event.widget).getText());
		int originalLength = buf.length();

		// Character 0 marks text inserted without a key press, such as a paste; 8 is backspace and
		// 127 is delete.
		switch (p_NewChar) {
		// Setting p_Event text
		case 0:
			if (p_Event.start != p_Event.end)
				buf.replace(p_Event.start, p_Event.end, p_Event.text);
			else
				buf.insert(p_CaretPosition, p_Event.text);
			return buf.toString();
		// Delete backward
		case 8:
			// Backspace with no selection removes the character before the caret, and nothing at
			// position 0.
			if (p_Event.start != p_Event.end)
				buf.delete(p_Event.start, p_Event.end);
			else if (p_CaretPosition > 0)
				buf.deleteCharAt(p_CaretPosition - 1);
			return buf.toString();
		// Delete forward
		case 127:
			if (p_Event.start != p_Event.end)
				buf.delete(p_Event.start, p_Event.end);
			else if (p_CaretPosition < originalLength)
				buf.deleteCharAt(p_CaretPosition);
			return buf.toString();
		// Adding p_NewChar
		default:
			if (p_Event.start != p_Event.end)
				buf.replace(p_Event.start, p_Event.end, String.valueOf(p_NewChar));
			else
				buf.insert(p_CaretPosition, p_NewChar);
			return buf.toString();
		}
	}

	/**
	 * True while the listener itself calls setText, so the Verify event that call raises passes
	 * unchecked.
	 */
	private boolean m_Ignore;

	private Number m_MaxValue;

	private Number m_MinValue;

	private final NumberStyle m_Style;

	/**
	 * Defaults to {@link NumberStyle#DECIMAL}.
	 */
	public NumberVerifyListener() {
		// -Double.MAX_VALUE is the most negative double, unlike Double.MIN_VALUE, which is the
		// smallest positive one.
		this(-Double.MAX_VALUE, Double.MAX_VALUE, NumberStyle.DECIMAL);
	}

	public NumberVerifyListener(Number p_MinValue, Number p_MaxValue) {
		this(p_MinValue, p_MaxValue, NumberStyle.DECIMAL);
	}

	public NumberVerifyListener(Number p_MinValue, Number p_MaxValue, NumberStyle p_NumberStyle) {
		// Set first because setMinValue and setMaxValue switch on the style.
		m_Style = Objects.requireNonNull(p_NumberStyle);

		setMinValue(p_MinValue);
		setMaxValue(p_MaxValue);

		m_Ignore = false;
	}

	public Number getMaxValue() {
		return m_MaxValue;
	}

	public Number getMinValue() {
		return m_MinValue;
	}

	@Override
	public void handleEvent(Event event) {
		if (m_Ignore)
			return;

		Integer caretPosition = ((Text) event.widget).getCaretPosition();
		String tempString = event.text;

		char[] chars = new char[tempString.length()];

		tempString.getChars(0, chars.length, chars, 0);

		for (int i = 0; i < chars.length; i++) {
			// Only digits, '.' and '-' pass; any other character cancels the whole event.
			if (('0' > chars[i] || chars[i] > '9')) {
				if (chars[i] == '.' || chars[i] == '-') {
					// Check for too many periods
					if ('.' == chars[i] && m_Style.equals(NumberStyle.INTEGER)) {
						event.doit = false;
						return;
					}

					// Checks the resulting text, so typing '.' at the end of "1.5" gives "1.5."
					// and is refused for its second period.
					if ('.' == chars[i] && m_Style.equals(NumberStyle.DECIMAL)) {
						String newString = getNewString(event);
						int firstPeriod = newString.indexOf('.');

						if (firstPeriod >= 0 && newString.indexOf('.', firstPeriod + 1) >= 0) {
							event.doit = false;
							return;
						}
					}

					// Check for illegal dash position
					if ('-' == chars[i] && (caretPosition != 0 || i != 0)) {
						// A '-' is kept only as the first inserted character with the caret at 0;
						// typed at caret 1 it is refused.
						event.doit = false;
						return;
					}
				} else {
					event.doit = false;
					return;
				}
			}
		}

		String newString = getNewString(event);

		// Check for value lesser than the minimum.
		if (m_MinValue != null) {
			try {
				if (m_MinValue.doubleValue() > Double.parseDouble(newString)) {
					event.doit = false;
					return;
				}
			} catch (NumberFormatException e) {
				// Text that does not parse, such as an empty field after deleting everything or a
				// lone '-', is refused and the field is reset to the minimum.
				log.warn(String.format("Not a double (%s): %s", newString, e.getMessage()));
				event.doit = false;
				m_Ignore = true;
				((Text) event.widget).setText(String.valueOf(m_MinValue));
				m_Ignore = false;
				return;
			}
		}

		// Check for value larger than the maximum.
		if (m_MaxValue != null) {
			try {
				// With bounds 0 and 100, typing '0' after "100" gives "1000" and is refused.
				if (m_MaxValue.doubleValue() < Double.parseDouble(newString)) {
					event.doit = false;
					return;
				}
			} catch (NumberFormatException e) {
				log.warn(String.format("Not a double (%s): %s", newString, e.getMessage()));
				event.doit = false;
				m_Ignore = true;
				((Text) event.widget).setText(String.valueOf(m_MaxValue));
				m_Ignore = false;
				return;
			}
		}
	}

	public void setMaxValue(Number p_MaxValue) {
		switch (m_Style) {
		case DECIMAL:
			m_MaxValue = MoreObjects.firstNonNull(p_MaxValue, Double.MAX_VALUE);
			break;
		case INTEGER:
			m_MaxValue = MoreObjects.firstNonNull(p_MaxValue, Long.MAX_VALUE);
			break;
		default:
			throw new IllegalArgumentException("Unhandled type: " + m_Style);
		}
	}

	public void setMinValue(Number p_MinValue) {
		m_MinValue = p_MinValue;

		switch (m_Style) {
		case DECIMAL:
			// Null falls back to the style's most negative bound, so the minimum is never null
			// after construction.
			m_MinValue = MoreObjects.firstNonNull(p_MinValue, -Double.MAX_VALUE);
			break;
		case INTEGER:
			m_MinValue = MoreObjects.firstNonNull(p_MinValue, -Long.MAX_VALUE);
			break;
		default:
			throw new IllegalArgumentException("Unhandled type: " + m_Style);
		}
	}
}
