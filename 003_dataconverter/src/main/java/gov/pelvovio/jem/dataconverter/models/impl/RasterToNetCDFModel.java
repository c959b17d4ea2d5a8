package gov.pelvovio.jem.dataconverter.models.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.models.IRasterReader;
import gov.pelvovio.jem.dataconverter.models.IRasterToNetCDFModel;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

/**
 * 
 * Implementation of the overall model object for the Raster to NetCDF Converter
 * tool.
 *
 */
public class RasterToNetCDFModel extends AbstractModel implements
		IRasterToNetCDFModel {

	//--------------------------------------------------------------------------
	// Member Data
	//--------------------------------------------------------------------------
	protected final Set<INcEntry> m_Entries;
	private String m_OutputPath;
	private final Cache<File, IRasterReader> m_ReaderCache;
	private int m_TotalWork = 0;

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	/**
	 * Standard constructor.
	 */
	public RasterToNetCDFModel() {
		m_Entries = Sets.newTreeSet();
		// Soft values let the garbage collector drop cached readers when memory runs low, so a
		// cache lookup can miss even after a put.
		m_ReaderCache = CacheBuilder.newBuilder().softValues().build();
	}

	/**
	 * @see gov.pelvovio.jem.dataconverter.models.IRasterToNetCDFModel#addVariableEntry(gov.pelvovio.jem.dataconverter.models.INcEntry)
	 */
	@Override
	public void addVariableEntry(INcEntry p_Entry) {
		checkArgument(p_Entry != null, "Entry may not be null.");
		checkArgument(p_Entry.isValid(), "Entry is not valid.");

		// Check to see if the variable exists in the entries list.
		INcVariable variable = getVariable(p_Entry.getVariable().getName());

		// Reusing the variable already registered under this name makes all entries for that name
		// share one variable object.
		if (variable != null) {
			// Variable already exists.
			// Set the entry's variable to point to the variable object in
			// the
			// variables list.
			p_Entry.setVariable(variable);
		} else {
			// Variable does not exist.
			// This method doesn't use the variable list, so creating the
			// variable
			// in the entry accounts for the first entry for that variable.
			variable = p_Entry.getVariable();
		}

		// Add the entry to the variable's sorted entry set.
		SortedSet<INcEntry> entries = Sets.newTreeSet(variable.getEntries());
		entries.add(p_Entry);
		variable.setEntries(entries);

		// An entry equal to one already present, meaning the same variable and date, is not added
		// to the model set, even though it has already been added to the variable's set above.
		m_Entries.add(p_Entry);
	}

	@Override
	public ImmutableSet<INcEntry> getEntries() {
		return ImmutableSet.copyOf(m_Entries);
	}

	@Override
	public INcEntry getEntry(String p_VariableName, Date p_Date) {
		INcEntry entry = Iterables
				.tryFind(m_Entries, new Predicate<INcEntry>() {

					@Override
					public boolean apply(INcEntry p_Input) {
						// Use Objects.equal() to handle null variable names and
						// dates.
						if (Objects.equal(p_VariableName, p_Input
								.getVariable().getName())
								&& Objects.equal(p_Input.getDate(), p_Date)) {
							return true;
						}

						return false;
					}
				}).orNull();

		return entry;
	}

	@Override
	public String getOutputPath() {
		return m_OutputPath;
	}

	@Override
	public Cache<File, IRasterReader> getReaderCache() {
		return m_ReaderCache;
	}

	@Override
	public int getTotalWork() {
		return m_TotalWork;
	}

	@Override
	public INcVariable getVariable(String p_Name) {
		checkNotNull(p_Name, "Name must be provided.");

		INcVariable variable = Iterables.tryFind(getVariables(),
				new Predicate<INcVariable>() {

					@Override
					public boolean apply(INcVariable p_Input) {
						return Objects.equal(p_Input.getName(), p_Name);
					}
				}).orNull();

		return variable;
	}

	@Override
	public ImmutableSet<INcVariable> getVariables() {
		// Variables are collected from the entries, so a variable with no entries in this model
		// does not appear. The TreeSet keeps one variable per name.
		Set<INcVariable> variables = Sets.newTreeSet();

		for (INcEntry entry : m_Entries) {
			variables.add(entry.getVariable());
		}

		return ImmutableSet.copyOf(variables);
	}

	@Override
	public void removeVariableEntry(INcEntry p_Entry) {
		checkArgument(p_Entry != null, "Provided entry may not be null.");

		INcVariable variable = p_Entry.getVariable();

		checkArgument(variable != null,
				"Entry does not have a valid variable.");

		SortedSet<INcEntry> entries = Sets.newTreeSet(variable.getEntries());
		entries.remove(p_Entry);
		variable.setEntries(entries);
		m_Entries.remove(p_Entry);
	}

	@Override
	public void setEntries(ImmutableSet<INcEntry> p_Entries) {
		m_Entries.clear();
		m_Entries.addAll(p_Entries);
	}

	@Override
	public void setOutputPath(String p_OutputPath) {
		checkArgument(!Strings.isNullOrEmpty(p_OutputPath),
				"Output path must be specified.");
		m_OutputPath = p_OutputPath.trim();
	}

	/**
	 * Validates the grid resolutions of rasters in the entries list.
	 * 
	 * @throws Exception
	 *             Thrown if grid resolutions do not match.
	 */
	protected void validateGridResolutions() throws Exception {
		// Old readers are discarded so that every raster file is read again during this check.
		m_ReaderCache.invalidateAll();

		for (INcVariable variable : getVariables()) {
			validateGridResolutions(variable);
		}
	}

	/**
	 * Validates that all rasters of a variable have the resolution of the
	 * variable's first raster, caching a reader for each raster file.
	 * 
	 * @param p_Variable
	 *            Variable whose entries to check.
	 * @throws Exception
	 *             Thrown if grid resolutions do not match.
	 */
	protected void validateGridResolutions(INcVariable p_Variable)
			throws Exception {
		INcEntry firstEntry = p_Variable.getEntries().first();
		File file = firstEntry.getFile();

		IRasterReader gridReader = new GeoToolsRasterReader(file, true);
		m_ReaderCache.put(file, gridReader);

		// Use the first two values because we only care about the
		// difference between two adjacent values. We don't care
		// if the grid is too large or small.
		double gridSize = gridReader.getCoordsX()[1]
				- gridReader.getCoordsX()[0];

		for (INcEntry entry : p_Variable.getEntries()) {
			if (entry.equals(firstEntry)) {
				continue;
			}

			file = entry.getFile();

			IRasterReader rasterReader = new GeoToolsRasterReader(file, true);
			m_ReaderCache.put(file, rasterReader);

			double rasterSize = rasterReader.getCoordsX()[1]
					- rasterReader.getCoordsX()[0];

			// Resolutions must be identical.
			if (Math.abs(rasterSize - gridSize) > 1.0E-7) {
				throw new Exception("The resolution of file "
						+ file.getAbsolutePath()
						+ " does not match the resolution of the reference grid.");
			}
		}
	}

	/**
	 * @see gov.pelvovio.jem.internal.model.interfaces.IModel#validateModel()
	 */
	@Override
	public void validateModel() throws Exception {
		m_TotalWork = 0;

		if (Strings.isNullOrEmpty(m_OutputPath)) {
			throw new Exception("Output directory not specified.");
		} else if (!new File(m_OutputPath).getAbsoluteFile().getParentFile().exists()) {
			// The output path names the file; mkdir creates only the last directory above it, so
			// a missing grandparent directory makes this check fail.
			checkState(
					new File(m_OutputPath).getAbsoluteFile().getParentFile().mkdir(),
					"Unable to create output directory! %s",
					m_OutputPath);
		}

		for (INcVariable variable : getVariables()) {
			checkState(
					!variable.getEntries().isEmpty(),
					"The variable '" + variable.getName()
							+ "' has no entries listed.");
			variable.validateModel();
			// The total work is the number of entries across all variables, and it is reset to 0
			// at the start of each validation.
			m_TotalWork += variable.getEntries().size();
		}

		validateGridResolutions();
	}
}
