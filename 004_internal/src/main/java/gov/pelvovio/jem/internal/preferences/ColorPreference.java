/*
 * Wraps a non-null AWT Color as an immutable preference value whose equality and hash follow the
 * color. It converts between that value and the JFace comma-separated red,green,blue string, which
 * toString writes and toColor reads back.
 */
package gov.pelvovio.jem.internal.preferences;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.awt.Color;

import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.RGB;

public final class ColorPreference {

	public static ColorPreference of(Color p_Color) {
		return new ColorPreference(p_Color);
	}

	private static ColorPreference of(String p_ColorString) {
		RGB rgb = StringConverter.asRGB(p_ColorString);
		return of(new Color(rgb.red, rgb.green, rgb.blue));
	}

	public static Color toColor(String p_ColorString) {
		return of(p_ColorString).getColor();
	}

	private final Color m_Color;

	private ColorPreference(Color p_Color) {
		m_Color = Preconditions.checkNotNull(p_Color);
	}

	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj) {
			return true;
		}
		if (!(p_Obj instanceof ColorPreference)) {
			return false;
		}
		ColorPreference other = (ColorPreference) p_Obj;
		return Objects.equal(m_Color, other.m_Color);
	}

	public Color getColor() {
		return m_Color;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_Color);
	}

	@Override
	public String toString() {
		// Alpha is dropped here and the parser builds an opaque Color, so only opaque colors
		// round-trip to an equal value; e.g. Color(0,0,200) becomes "0,0,200" and back.
		return StringConverter
				.asString(new RGB(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue()));
	}

}
