package gov.pelvovio.jem.internal.view.util.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.internal.model.interfaces.IBuilder;

import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/***************************************************************************************************
 * Builder for {@link Font} objects.
 * 
 **************************************************************************************************/
public final class FontBuilder implements IBuilder<Font> {

	/**
	 * Cache shared by every builder and keyed by "name|size|style", so each distinct font is
	 * created once. The fonts hold native resources until dispose() is called.
	 */
	private static Map<String, Font> s_Fonts = Maps.newHashMap();

	/**
	 * Creates a new FontBuilder from a given SWT {@link Font}.
	 * 
	 * @param p_Font
	 *            A {@link Font}.
	 * @return An {@link IBuilder} that builds {@link Font}s.
	 */
	public static FontBuilder builderFrom(Font p_Font) {
		return new FontBuilder(p_Font);
	}

	/**
	 * Creates a new FontBuilder from a given JFace {@link JFaceResources#getBannerFont()}.
	 * 
	 * @return An {@link IBuilder} that builds {@link Font}s.
	 */
	public static FontBuilder builderFromBannerFont() {
		return new FontBuilder(JFaceResources.getBannerFont());
	}

	/**
	 * Creates a new FontBuilder from a given JFace {@link JFaceResources#getDefaultFont()}.
	 * 
	 * @return An {@link IBuilder} that builds {@link Font}s.
	 */
	public static FontBuilder builderFromDefaultFont() {
		return new FontBuilder(JFaceResources.getDefaultFont());
	}

	/**
	 * Creates a new FontBuilder from a given JFace {@link JFaceResources#getDialogFont()}.
	 * 
	 * @return An {@link IBuilder} that builds {@link Font}s.
	 */
	public static FontBuilder builderFromDialogFont() {
		return new FontBuilder(JFaceResources.getDialogFont());
	}

	/**
	 * Creates a new FontBuilder from a given JFace {@link JFaceResources#getHeaderFont()}.
	 * 
	 * @return An {@link IBuilder} that builds {@link Font}s.
	 */
	public static FontBuilder builderFromHeaderFont() {
		return new FontBuilder(JFaceResources.getHeaderFont());
	}

	/**
	 * Creates a new FontBuilder from a given JFace {@link JFaceResources#getTextFont()}.
	 * 
	 * @return An {@link IBuilder} that builds {@link Font}s.
	 */
	public static FontBuilder builderFromTextFont() {
		return new FontBuilder(JFaceResources.getTextFont());
	}

	/**
	 * Only call this method when the application is closing.
	 */
	public static void dispose() {
		// Disposes every cached font and empties the cache. Fonts already handed out become
		// unusable after this.
		for (Font font : s_Fonts.values()) {
			font.dispose();
		}
		s_Fonts.clear();
	}

	/**
	 * Gets or creates a font given its name, size and style.
	 * 
	 * @param p_Name
	 *            The name.
	 * @param p_Size
	 *            The size.
	 * @param p_Style
	 *            The combined styles.
	 * @return The {@link Font},
	 */
	public static Font getFont(String p_Name, int p_Size, int p_Style) {
		// A null name is keyed as "null" through String.valueOf, while FontData still receives the
		// null itself. Arial at size 10, style 1 gives the key "Arial|10|1".
		String fontName = new StringBuilder(String.valueOf(p_Name)).append('|').append(p_Size).append('|')
				.append(p_Style).toString();
		Font font = s_Fonts.get(fontName);

		if (font == null) {
			FontData fontData = new FontData(p_Name, p_Size, p_Style);
			// Display.getCurrent() is only non-null on the UI thread, so this method is meant to
			// be called there.
			font = new Font(Display.getCurrent(), fontData);
			s_Fonts.put(fontName, font);
		}

		return font;
	}

	private String m_Name;

	private int m_Size;

	private int m_Style;

	private FontBuilder(Font p_StartingFont) {
		Preconditions.checkArgument(p_StartingFont != null, "Font cannot be null.");

		// Only the first FontData entry is used; any further entries for the font are ignored.
		FontData fontData = p_StartingFont.getFontData()[0];
		m_Name = fontData.getName();
		m_Size = fontData.getHeight();
		m_Style = fontData.getStyle();
	}

	@Override
	public Font build() {
		return getFont(m_Name, m_Size, m_Style);
	}

	public FontBuilder named(String p_FontName) {
		m_Name = p_FontName;
		return this;
	}

	/**
	 * Adds to the current height, so a delta of +2 turns 10 into 12 and -2 turns 10 into 8.
	 */
	public FontBuilder relativeSize(int p_DeltaSize) {
		m_Size += p_DeltaSize;
		return this;
	}

	public FontBuilder sized(int p_Size) {
		m_Size = p_Size;
		return this;
	}

	public FontBuilder style(int p_Style) {
		m_Style = p_Style;
		return this;
	}
}
