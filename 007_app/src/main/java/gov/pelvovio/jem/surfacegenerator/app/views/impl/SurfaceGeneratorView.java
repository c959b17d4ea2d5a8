/*
 * Builds the surface generator's SWT form and exposes its field values to whatever drives it
 * through the ISurfaceGeneratorView getters and setters. createPartControl lays out three groups
 * (Input, Interpolation, Output) and fills the enum-backed radio button maps and the two read-only
 * combos; every widget field is null until it has run, so no getter or setter may be called before
 * it. Only the three browse buttons and the Run button raise events, all through one shared
 * listener and each tagged with a SurfaceGeneratorViewEvent. Text fields, combos and radio buttons
 * raise nothing here and are read on demand.
 */
package gov.pelvovio.jem.surfacegenerator.app.views.impl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.view.classes.AbstractViewPart;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.surfacegenerator.app.constants.GeometryMode;
import gov.pelvovio.jem.surfacegenerator.app.constants.IntersectionType;
import gov.pelvovio.jem.surfacegenerator.app.constants.SurfaceGeneratorViewEvent;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.SurfaceInterpolatorType;
import gov.pelvovio.jem.surfacegenerator.app.views.ISurfaceGeneratorView;
import gov.pelvovio.jem.xml.referencegrid.ReferenceGridXML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Application main view.
 */
public class SurfaceGeneratorView extends AbstractViewPart implements
                                                          ISurfaceGeneratorView {

    /**
     * Derived from the fully qualified class name, lowercased, so it reads
     * gov.pelvovio.jem.surfacegenerator.app.views.impl.surfacegeneratorview.
     */
    public static final String ID = SurfaceGeneratorView.class.getName()
                                            .toLowerCase();

    private Combo m_DataTypeCombo;

    private Label m_DataTypeLabel;

    private Label m_DataVariableLabel;

    private Text m_DataVariableText;

    /**
     * Holds one radio button per GeometryMode constant, filled in createPartControl. Being a
     * BiMap, it rejects a second entry with an equal button or equal constant. Its iteration order
     * is not the enum's declaration order, which is why the getters scan every entry instead of
     * indexing.
     */
    private final BiMap<Button, GeometryMode> m_GeometryModeButtons = HashBiMap.create(GeometryMode.values().length);

    private Composite m_GeometryModeComposite;

    private Label m_GeometryModeLabel;

    private Button m_IdentifyObjectFileBrowseButton;

    private Label m_IdentifyObjectFileLabel;

    private Text m_IdentifyObjectFileText;

    private Group m_InputGroup;

    private Group m_InterpolationGroup;

    private Label m_IntersectionsLabel;

    private final BiMap<Button, IntersectionType> m_IntersectionTypeButtons = HashBiMap.create(IntersectionType.values().length);

    private Composite m_IntersectionTypeComposite;

    private Composite m_MainComposite;

    private Group m_OutputGroup;

    private Button m_OutputPathBrowseButton;

    private Label m_OutputPathLabel;

    private Text m_OutputPathText;

    private Combo m_ReferenceGridCombo;

    private Label m_ReferenceGridLabel;

    private Button m_RunButton;

    /**
     * One listener instance is shared by all four action buttons. The PROPERTY_NAME data attached
     * to each button in addListeners is what tells their events apart.
     */
    private final SelectionListener m_SelectionListener = new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent p_Event) {
            fireWidgetPropertyChange(p_Event);
        }
    };

    private final BiMap<Button, SurfaceInterpolatorType> m_SurfaceInterpolatorTypeButtons = HashBiMap.create(SurfaceInterpolatorType.values().length);

    private Composite m_SurfaceInterpolatorTypeComposite;

    private Label m_SurfaceInterpolatorTypeLabel;

    private Button m_SurfacePointsFileBrowseButton;

    private Label m_SurfacePointsFileLabel;

    private Text m_SurfacePointsFileText;

    private Label m_UnitsLabel;

    private Text m_UnitsText;

    /**
     * Add event listeners.
     */
    private void addListeners() {
        // The tag is attached before the listener, so the button carries its event name before any
        // click can reach the listener.
        m_SurfacePointsFileBrowseButton.setData(
                "PROPERTY_NAME",
                SurfaceGeneratorViewEvent.CSV_POINTS_BROWSE);
        m_SurfacePointsFileBrowseButton.addSelectionListener(m_SelectionListener);

        m_IdentifyObjectFileBrowseButton.setData(
                "PROPERTY_NAME",
                SurfaceGeneratorViewEvent.IDENTIFY_OBJECT_BROWSE);
        m_IdentifyObjectFileBrowseButton.addSelectionListener(m_SelectionListener);

        m_OutputPathBrowseButton.setData(
                "PROPERTY_NAME",
                SurfaceGeneratorViewEvent.OUTPUT_BROWSE);
        m_OutputPathBrowseButton.addSelectionListener(m_SelectionListener);

        m_RunButton.setData(
                "PROPERTY_NAME",
                SurfaceGeneratorViewEvent.RUN);
        m_RunButton.addSelectionListener(m_SelectionListener);
    }

    /**
     * Widgets are created in the exact order their grid cells fill. GridLayout places children row
     * by row, so inserting or removing a widget shifts every later one into a different cell. Each
     * group uses three columns: label, field, and a browse button or an empty filler label.
     */
    @Override
    public void createPartControl(Composite p_Parent) {
        m_MainComposite = new Composite(p_Parent, SWT.NONE);
        // The main composite has two columns, and each group spans both of them, so the groups
        // stack vertically at full width.
        m_MainComposite.setLayout(new GridLayout(2, false));

        m_InputGroup = new Group(m_MainComposite, SWT.NONE);
        m_InputGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        m_InputGroup.setLayout(new GridLayout(3, false));
        m_InputGroup.setText("Input");

        // Surface data points file controls
        m_SurfacePointsFileLabel = new Label(m_InputGroup, SWT.NONE);
        // Every row label gets the same 150-pixel width hint. Each group has its own GridLayout,
        // so this shared hint is what keeps the field columns lined up across the three groups.
        GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_SurfacePointsFileLabel.setLayoutData(gd);
        m_SurfacePointsFileLabel.setAlignment(SWT.RIGHT);
        m_SurfacePointsFileLabel.setText("Surface Data Points File: ");

        m_SurfacePointsFileText = new Text(m_InputGroup, SWT.BORDER);
        m_SurfacePointsFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        m_SurfacePointsFileBrowseButton = new Button(m_InputGroup, SWT.NONE);
        m_SurfacePointsFileBrowseButton.setText("&Browse...");

        // Identify object file controls
        m_IdentifyObjectFileLabel = new Label(m_InputGroup, SWT.NONE);
        m_IdentifyObjectFileLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_IdentifyObjectFileLabel.setLayoutData(gd);
        m_IdentifyObjectFileLabel.setText("Identify Objects File: ");

        m_IdentifyObjectFileText = new Text(m_InputGroup, SWT.BORDER);
        m_IdentifyObjectFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        m_IdentifyObjectFileBrowseButton = new Button(m_InputGroup, SWT.NONE);
        m_IdentifyObjectFileBrowseButton.setText("&Browse...");

        // Interpolation group
        m_InterpolationGroup = new Group(m_MainComposite, SWT.NONE);
        m_InterpolationGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        m_InterpolationGroup.setLayout(new GridLayout(3, false));
        m_InterpolationGroup.setText("Interpolation");

        // Reference grid controls
        m_ReferenceGridLabel = new Label(m_InterpolationGroup, SWT.NONE);
        m_ReferenceGridLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_ReferenceGridLabel.setLayoutData(gd);
        m_ReferenceGridLabel.setText("Reference Grid: ");

        m_ReferenceGridCombo = new Combo(m_InterpolationGroup, SWT.READ_ONLY);
        m_ReferenceGridCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // The empty label fills the third column of the reference grid row, so the Intersections
        // label starts a fresh row.
        new Label(m_InterpolationGroup, SWT.NONE);

        // Intersection type controls
        m_IntersectionsLabel = new Label(m_InterpolationGroup, SWT.NONE);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_IntersectionsLabel.setLayoutData(gd);
        m_IntersectionsLabel.setAlignment(SWT.RIGHT);
        m_IntersectionsLabel.setText("Intersections: ");

        m_IntersectionTypeComposite = new Composite(m_InterpolationGroup, SWT.NONE);
        // The composite spans the field column and the third column, giving the radio buttons the
        // full width. Its inner two-column equal-width grid wraps the buttons two per row, so
        // three options take two rows.
        m_IntersectionTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        m_IntersectionTypeComposite.setLayout(new GridLayout(2, true));

        // Intersection type radio buttons
        for (IntersectionType option : IntersectionType.values()) {
            final Button button = new Button(m_IntersectionTypeComposite, SWT.RADIO);
            button.setText(option.getDescription());
            button.setData(option);
            m_IntersectionTypeButtons.put(button, option);
        }

        // Geometry mode controls
        m_GeometryModeLabel = new Label(m_InterpolationGroup, SWT.NONE);
        m_GeometryModeLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_GeometryModeLabel.setLayoutData(gd);
        m_GeometryModeLabel.setText("Geometry Mode: ");

        m_GeometryModeComposite = new Composite(m_InterpolationGroup, SWT.NONE);
        m_GeometryModeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        m_GeometryModeComposite.setLayout(new GridLayout(2, true));

        // Geometry mode radio buttons
        for (GeometryMode option : GeometryMode.values()) {
            final Button button = new Button(m_GeometryModeComposite, SWT.RADIO);
            button.setText(option.getDescription());
            button.setData(option);
            m_GeometryModeButtons.put(button, option);
        }

        // Interpolation type controls
        m_SurfaceInterpolatorTypeLabel = new Label(m_InterpolationGroup, SWT.NONE);
        m_SurfaceInterpolatorTypeLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_SurfaceInterpolatorTypeLabel.setLayoutData(gd);
        m_SurfaceInterpolatorTypeLabel.setText("Interpolation Type: ");

        m_SurfaceInterpolatorTypeComposite = new Composite(m_InterpolationGroup, SWT.NONE);
        m_SurfaceInterpolatorTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        m_SurfaceInterpolatorTypeComposite.setLayout(new GridLayout(2, true));

        // Interpolation type radio buttons
        for (SurfaceInterpolatorType option : SurfaceInterpolatorType.values()) {
            final Button button = new Button(m_SurfaceInterpolatorTypeComposite, SWT.RADIO);
            button.setText(option.getDescription());
            button.setData(option);
            m_SurfaceInterpolatorTypeButtons.put(button, option);
        }

        // Output group
        m_OutputGroup = new Group(m_MainComposite, SWT.NONE);
        m_OutputGroup.setText("Output");
        m_OutputGroup.setLayout(new GridLayout(3, false));
        // Only this group grabs extra vertical space, so leftover height lands here and the
        // bottom-aligned Run button sits at the bottom of the view.
        m_OutputGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
                2, 1));

        // variable name
        m_DataVariableLabel = new Label(m_OutputGroup, SWT.NONE);
        m_DataVariableLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_DataVariableLabel.setLayoutData(gd);
        m_DataVariableLabel.setText("Data Variable Name: ");

        m_DataVariableText = new Text(m_OutputGroup, SWT.BORDER);
        m_DataVariableText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(m_OutputGroup, SWT.NONE);

        m_UnitsLabel = new Label(m_OutputGroup, SWT.NONE);
        m_UnitsLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_UnitsLabel.setLayoutData(gd);
        m_UnitsLabel.setText("Units: ");

        m_UnitsText = new Text(m_OutputGroup, SWT.BORDER);
        m_UnitsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(m_OutputGroup, SWT.NONE);

        // Data type controls
        m_DataTypeLabel = new Label(m_OutputGroup, SWT.NONE);
        m_DataTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DataTypeLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_DataTypeLabel.setLayoutData(gd);
        m_DataTypeLabel.setText("Data Type: ");

        m_DataTypeCombo = new Combo(m_OutputGroup, SWT.READ_ONLY);
        m_DataTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(m_OutputGroup, SWT.NONE);

        // Output path controls
        m_OutputPathLabel = new Label(m_OutputGroup, SWT.NONE);
        m_OutputPathLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 150;
        m_OutputPathLabel.setLayoutData(gd);
        m_OutputPathLabel.setText("Output File: ");

        m_OutputPathText = new Text(m_OutputGroup, SWT.BORDER);
        m_OutputPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        m_OutputPathBrowseButton = new Button(m_OutputGroup, SWT.NONE);
        m_OutputPathBrowseButton.setText("&Browse...");

        // These two fillers occupy the label and field columns, so the Run button lands in the
        // third column, directly under the output browse button.
        new Label(m_OutputGroup, SWT.NONE);
        new Label(m_OutputGroup, SWT.NONE);

        m_RunButton = new Button(m_OutputGroup, SWT.NONE);
        m_RunButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, true, 1, 1));
        m_RunButton.setText("&Run");

        ViewUtil.setButtonLayoutData(new Button[] {
            m_SurfacePointsFileBrowseButton,
            m_IdentifyObjectFileBrowseButton,
            m_RunButton});

        // Runs last because addListeners dereferences the four button fields, which are assigned
        // above.
        addListeners();
    }

    @Override
    public NetcdfVarCreator.NcDataType getDataType() {
        // The combo's text is the label shown for the current item, and setDataTypes stored the
        // enum value under that same label. If no stored key matches the text, for example before
        // any choices are set, getData returns null, and casting null also yields null. A stored
        // value of another type would throw ClassCastException.
        final Object data = m_DataTypeCombo.getData(m_DataTypeCombo.getText());
        return NetcdfVarCreator.NcDataType.class.cast(data);
    }

    @Override
    public String getDataVariableName() {
        // Surrounding whitespace is trimmed, so input padded with spaces reads back without the
        // spaces.
        return m_DataVariableText.getText().trim();
    }

    @Override
    public GeometryMode getGeometryModeSelected() {
        // Returns the first selected button's constant. Because the buttons share one composite,
        // SWT allows at most one to be selected. If none is selected, the first declared
        // GeometryMode is returned, never null, so the getter cannot tell "nothing chosen" apart
        // from "first option chosen".
        for (Map.Entry<Button, GeometryMode> entry : m_GeometryModeButtons.entrySet()) {
            final Button button = entry.getKey();
            final GeometryMode option = entry.getValue();
            if (button.getSelection())
                return option;
        }
        return GeometryMode.values()[0];
    }

    @Override
    public String getIdentifyObjectPath() {
        return m_IdentifyObjectFileText.getText().trim();
    }

    @Override
    public IntersectionType getIntersectionTypeSelected() {
        for (Map.Entry<Button, IntersectionType> entry : m_IntersectionTypeButtons.entrySet()) {
            final Button button = entry.getKey();
            final IntersectionType option = entry.getValue();
            if (button.getSelection())
                return option;
        }
        return IntersectionType.values()[0];
    }

    @Override
    public String getOutputPath() {
        // The text is returned exactly as typed, without trimming.
        return m_OutputPathText.getText();
    }

    @Override
    public ReferenceGridXML getReferenceGrid() {
        // Looks up the selected item by the same label-keyed data that setReferenceGrids stores.
        // If nothing matches, the result is null.
        final Object data = m_ReferenceGridCombo.getData(m_ReferenceGridCombo.getText());
        return ReferenceGridXML.class.cast(data);
    }

    @Override
    public SurfaceInterpolatorType getSurfaceInterpolatorTypeSelected() {
        for (Map.Entry<Button, SurfaceInterpolatorType> entry : m_SurfaceInterpolatorTypeButtons.entrySet()) {
            final Button button = entry.getKey();
            final SurfaceInterpolatorType option = entry.getValue();
            if (button.getSelection())
                return option;
        }
        // When no interpolation button is selected, this falls back to the first declared
        // SurfaceInterpolatorType.
        return SurfaceInterpolatorType.values()[0];
    }

    @Override
    public String getSurfacePointsPath() {
        return m_SurfacePointsFileText.getText().trim();
    }

    @Override
    public String getUnits() {
        return m_UnitsText.getText().trim();
    }

    @Override
    public void setDataTypes(BiMap<String, NetcdfVarCreator.NcDataType> p_Choices, String p_Selection) {
        // Labels are sorted alphabetically and added in that order, so each combo index equals the
        // label's index in this list. That match is what lets indexOf below pick the right item.
        // For labels "float", "double" and "int", the order becomes double, float, int, and
        // selecting "int" picks index 2.
        final List<String> labels = new ArrayList<>(p_Choices.keySet());
        Collections.sort(labels);
        m_DataTypeCombo.removeAll();

        // With no choices, the combo is left empty and getDataType then yields null.
        if (p_Choices.isEmpty())
            return;

        for (String label : labels) {
            m_DataTypeCombo.add(label);
            // Each value is stored as widget data under its own label text. That is how
            // getDataType maps the displayed text back to the enum value.
            m_DataTypeCombo.setData(label, p_Choices.get(label));
        }
        // A selection that is not among the labels gives indexOf a result of -1. SWT's
        // Combo.select ignores out-of-range indices, so in that case, or when the selection is
        // null, nothing is selected.
        if (p_Selection != null)
            m_DataTypeCombo.select(labels.indexOf(p_Selection));
    }

    @Override
    public void setDataVariableName(String p_Name) {
        // A null name throws NullPointerException from checkNotNull before the field is touched.
        // Otherwise the same reference is passed through to setText.
        m_DataVariableText.setText(Preconditions.checkNotNull(p_Name));
    }

    @Override
    public void setFocus() {
        // Initial keyboard focus goes to the surface points browse button, the first control in
        // the form.
        m_SurfacePointsFileBrowseButton.setFocus();
    }

    @Override
    public void setGeometryModeSelected(GeometryMode p_Option) {
        for (Map.Entry<Button, GeometryMode> entry : m_GeometryModeButtons.entrySet()) {
            final Button button = entry.getKey();
            final GeometryMode option = entry.getValue();
            // Every button is set, so exactly the matching one ends up selected and all others are
            // cleared. A null option matches nothing under Objects.equal and clears them all,
            // after which the getter falls back to the first constant.
            button.setSelection(Objects.equal(option, p_Option));
        }
    }

    @Override
    public void setIdentifyObjectPath(String p_Path) {
        // A null path throws IllegalArgumentException with this message. The caret is then moved
        // to the end of the text, after the last character.
        Preconditions.checkArgument(p_Path != null, "Path cannot be null.");
        m_IdentifyObjectFileText.setText(p_Path);
        m_IdentifyObjectFileText.setSelection(p_Path.length());
    }

    @Override
    public void setIntersectionTypeSelected(IntersectionType p_Option) {
        for (Map.Entry<Button, IntersectionType> entry : m_IntersectionTypeButtons.entrySet()) {
            final Button button = entry.getKey();
            final IntersectionType option = entry.getValue();
            // Same rule as for geometry mode: only the equal option stays selected, and null
            // clears every intersection button.
            button.setSelection(Objects.equal(option, p_Option));
        }
    }

    @Override
    public void setOutputPath(String p_Path) {
        // Rejects null with IllegalArgumentException, then sets the text and moves the caret to
        // the end of the path.
        Preconditions.checkArgument(p_Path != null, "Path cannot be null.");
        m_OutputPathText.setText(p_Path);
        m_OutputPathText.setSelection(p_Path.length());
    }

    @Override
    public void setReferenceGrids(BiMap<String, ReferenceGridXML> p_Choices, String p_Selection) {
        // Same scheme as setDataTypes: sorted labels keep combo indices and list indices aligned,
        // and each grid object is stored under its label for getReferenceGrid.
        final List<String> labels = new ArrayList<>(p_Choices.keySet());
        Collections.sort(labels);
        m_ReferenceGridCombo.removeAll();

        if (p_Choices.isEmpty())
            return;

        for (String label : labels) {
            m_ReferenceGridCombo.add(label);
            m_ReferenceGridCombo.setData(label, p_Choices.get(label));
        }
        // An unknown selection yields index -1, which Combo.select ignores, leaving no grid
        // selected.
        if (p_Selection != null)
            m_ReferenceGridCombo.select(labels.indexOf(p_Selection));
    }

    @Override
    public void setRunEnabled(Boolean p_Enabled) {
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        m_RunButton.setEnabled(p_Enabled);
    }

    @Override
    public void setSurfaceInterpolatorTypeSelected(SurfaceInterpolatorType p_Option) {
        for (Map.Entry<Button, SurfaceInterpolatorType> entry : m_SurfaceInterpolatorTypeButtons.entrySet()) {
            final Button button = entry.getKey();
            final SurfaceInterpolatorType option = entry.getValue();
            // Selects only the equal interpolation type. A null argument clears all of these
            // buttons.
            button.setSelection(Objects.equal(option, p_Option));
        }
    }

    @Override
    public void setSurfacePointsPath(String p_Path) {
        // Same null check and caret placement as the other path setters.
        Preconditions.checkArgument(p_Path != null, "Path cannot be null.");
        m_SurfacePointsFileText.setText(p_Path);
        m_SurfacePointsFileText.setSelection(p_Path.length());
    }

    @Override
    public void setUnits(String p_Units) {
        // checkNotNull throws NullPointerException on null units. Otherwise it returns the
        // argument unchanged for setText.
        m_UnitsText.setText(Preconditions.checkNotNull(p_Units));
    }
}
