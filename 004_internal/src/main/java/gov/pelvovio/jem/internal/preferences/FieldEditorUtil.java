/*
 * Builds JFace preference field editors for configuration keys, each paired with a help icon that
 * opens an info dialog with the key's label and description. Each add method asks the key for its
 * preference and names the editor after that preference's ID. It labels the editor from the key,
 * attaches a callback from createHelpCallback and hands the editor to the caller's consumer.
 * Editors such as the boolean and file ones call addHelpLabel to place their icon, and all of
 * those icons share one image.
 */
package gov.pelvovio.jem.internal.preferences;

import gov.pelvovio.jem.internal.conf.IConfigKey;
import gov.pelvovio.jem.internal.view.util.classes.NumberVerifyListener;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public final class FieldEditorUtil {

	/**
	 * Created once at class load, so the workbench must already be running when this class is
	 * first used.
	 */
	private static final Image HELP_IMAGE = PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_LCL_LINKTO_HELP).createImage();

	public static void addBooleanFieldEditorWithHelp(IConfigKey<?> p_Key,
			Consumer<FieldEditor> p_AddField, Composite p_Parent) {
		IPreference preference = p_Key.toPreference();
		// The check box carries the bare label, while the other editors append a colon, e.g. label
		// Width gives "Width:".
		p_AddField.accept(new BooleanFieldEditorWithHelp(preference.getID(),
				String.format("%s", p_Key.getLabel()), p_Parent, createHelpCallback(p_Key)));
	}

	public static void addDoubleFieldEditorWithHelp(IConfigKey<?> p_Key, Consumer<FieldEditor> p_AddField,
			Composite p_Parent, double p_Min, double p_Max) {
		IPreference preference = p_Key.toPreference();
		StringFieldEditor stringFieldEditor = new StringFieldEditorWithHelp(preference.getID(),
				String.format("%s:", p_Key.getLabel()), p_Parent, createHelpCallback(p_Key));
		// Checking on focus loss defers validation until the user leaves the field, while the
		// verify listener sees each edit before it is applied to the text.
		stringFieldEditor.setValidateStrategy(StringFieldEditor.VALIDATE_ON_FOCUS_LOST);
		stringFieldEditor.getTextControl(p_Parent).addListener(SWT.Verify, new NumberVerifyListener(p_Min, p_Max,
				NumberVerifyListener.NumberStyle.DECIMAL));
		p_AddField.accept(stringFieldEditor);
	}

	/**
	 * Create the file field editor.
	 *
	 * @param p_Key
	 *            the Configuration Key for this configuration item
	 * @param p_AddField
	 *            receives the created field editor
	 * @param p_Parent
	 *            the creator's Properties block composite.
	 */
	public static void addFileFieldEditorWithHelp(IConfigKey<?> p_Key, Consumer<FieldEditor> p_AddField,
			Composite p_Parent) {
		IPreference preference = p_Key.toPreference();
		p_AddField.accept(new FileFieldEditorWithHelp(preference.getID(),
				String.format("%s:", p_Key.getLabel()), p_Parent, createHelpCallback(p_Key)));
	}

	/**
	 * The supplier is read on each mouse press, not when the label is made, so callers can pass
	 * lambdas that fetch their help runnable late.
	 */
	static Label addHelpLabel(Composite p_Parent, Supplier<Runnable> p_OnClick) {
		Label helpLabel = new Label(p_Parent, SWT.NULL);
		helpLabel.setImage(HELP_IMAGE);
		// Right-aligned, vertically centred and not grabbing extra space, so the icon sits in one
		// cell at the end of its row.
		helpLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		final Supplier<Runnable> onClick = Objects.requireNonNull(p_OnClick);
		helpLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent p_e) {
				onClick.get().run();
			}
		});
		return helpLabel;
	}

	public static void addIntegerFieldEditorWithHelp(IConfigKey<?> p_Key,
			Consumer<FieldEditor> p_AddField, Composite p_Parent, int p_Min, int p_Max) {
		IPreference preference = p_Key.toPreference();
		IntegerFieldEditor integerFieldEditor = new IntegerFieldEditorWithHelp(preference.getID(),
				String.format("%s:", p_Key.getLabel()), p_Parent, createHelpCallback(p_Key));
		// Bounds are inclusive, e.g. 1 and 10 accept 1 and 10 but reject 0.
		integerFieldEditor.setValidRange(p_Min, p_Max);
		p_AddField.accept(integerFieldEditor);
	}

	public static void addScaleFieldEditorWithHelp(IConfigKey<?> p_Key, Consumer<FieldEditor> p_AddField,
			Composite p_Parent, int p_Min, int p_Max, int p_Increment, int p_PageIncrement) {
		IPreference preference = p_Key.toPreference();
		p_AddField.accept(new ScaleFieldEditorWithHelp(preference.getID(),
				String.format("%s:", p_Key.getLabel()), p_Parent, p_Min, p_Max, p_Increment,
				p_PageIncrement, createHelpCallback(p_Key)));
	}

	public static void addStringFieldEditorWithHelp(IConfigKey<?> p_Key,
			Consumer<FieldEditor> p_AddField, Composite p_Parent) {
		IPreference preference = p_Key.toPreference();
		p_AddField.accept(new StringFieldEditorWithHelp(preference.getID(),
				String.format("%s:", p_Key.getLabel()), p_Parent, createHelpCallback(p_Key)));
	}

	static Runnable createHelpCallback(IConfigKey<?> p_Key) {
		// Label and description are fetched from the key on each click rather than captured when
		// the editor is built.
		return () -> ViewUtil.showInfoDialog(p_Key.getLabel(), p_Key.getDescription());
	}
}
