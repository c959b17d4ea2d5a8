package gov.pelvovio.jem.dataconverter.presenters;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcEntryModel;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.models.impl.NcEntry;
import gov.pelvovio.jem.dataconverter.models.impl.NcVariable;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.DateCellEditor;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Utility to provide common table viewer column data for NcVariables and NcEntries.
 * 
 */
public final class NcEntryPresenterUtil {

	/**
	 * Internal static data.
	 */
	// @formatter:off
	@SuppressWarnings("synthetic-access")
	private static final SimpleDateFormat s_DateFormat = new SimpleDateFormat("yyyy-MM-dd");
	// @formatter:on

	static {
		/* Ensure that we work in UTC only. */
		getDateFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Log all errors thrown.
	 */
	protected static final Logger s_Log = Logger.getLogger(NcEntryPresenterUtil.class);

	/**
	 * Perform pre-checks when adding an NcEntry to an NcVariable.
	 * 
	 * @param p_Entry
	 *            The entry being added.
	 * @param p_Variable
	 *            The variable receiving the entry.
	 * @param p_EntryModel
	 *            The data model.
	 * @param p_Errors
	 *            Pre-check errors are collected here.
	 * @return Returns true if the entry can be added. Otherwise, returns false.
	 */
	protected static boolean addEntryPrecheck(INcEntry p_Entry, INcVariable p_Variable,
			INcEntryModel p_EntryModel, List<String> p_Errors) {

		// The failures are raised as exceptions whose messages complete the sentence built in the
		// catch, such as "Cannot add var=x, date=static to static variable.". This method never
		// throws; it returns false and appends the message to p_Errors.
		try {
			p_Entry.validateModel();

			final INcVariable variable = p_Variable;
			final boolean isVariableStatic = variable.isStatic();
			// An entry with no date is static. Adding one to a variable that already has entries
			// is rejected.
			final boolean isAddingStaticToTemporal = (!variable.getEntries().isEmpty() && p_Entry
					.getDate() == null);

			// @formatter:off
			Preconditions.checkState(!isVariableStatic, "to static variable.");
			Preconditions.checkState(!isAddingStaticToTemporal, "to temporal variable.");
			Preconditions.checkState(!p_EntryModel.getEntries().contains(p_Entry),
					"because it already exists.");
			// @formatter:on
		}
		catch (final Exception e) {
			// The catch also handles exceptions from validateModel, so the entry's date and
			// variable name must still be readable at this point.
			final String dateString = (p_Entry.getDate() == null ? "static" : getDateFormat()
					.format(p_Entry.getDate()));
			final String message = String.format("Cannot add var=%s, date=%s %s", p_Entry
					.getVariable().getName(), dateString, e.getMessage());

			// Accumulate all pre-check errors in a list.
			p_Errors.add(message);

			s_Log.error(message);

			return false;
		}
		return true;
	}

	/**
	 * Create table view data for batch entries.
	 * 
	 * @param p_EntryModel
	 *            The current entry model.
	 * @return Returns the table data.
	 */
	protected static ITableViewerData<INcEntry> createBatchTableData(
			final INcEntryModel p_EntryModel) {

		// @formatter:off
		return new AbstractTableViewerData<INcEntry>() {
			@Override
			public ImmutableList<ITableViewerColumnData<INcEntry>> getColumnData() {
				final ImmutableList.Builder<ITableViewerColumnData<INcEntry>> builder = ImmutableList
						.builder();

				builder.add(createNcEntryVariableColumn(p_EntryModel));
				builder.add(createNcEntryVariableUnitsColumn());
				// Batch tables allow clearing a date to make an entry static. The time series and
				// variable tables pass false.
				builder.add(createNcEntryDateColumn(true));
				builder.add(createNcEntryStaticTemporalToggleColumn());
				builder.add(createNcEntryFilenameColumn());

				return builder.build();
			}
		};
		// @formatter:on
	}

	/**
	 * Create the date column.
	 * 
	 * @param p_AllowStatic
	 *            When true, a date may be cleared to make the entry static. Otherwise, not allowed.
	 * @return Returns the table column data.
	 */
	@SuppressWarnings("unused")
	protected static ITableViewerColumnData<INcEntry> createNcEntryDateColumn(
			final boolean p_AllowStatic) {

		// @formatter:off
		return new AbstractTableViewerColumnData<INcEntry>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean canEdit(final INcEntry p_Element) {
				// Static entries cannot be edited in this column. Only the toggle column turns an
				// entry temporal.
				return (p_Element.getDate() != null);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int compare(final boolean p_IsNatural, final INcEntry p_Item1, final INcEntry p_Item2) {
				final INcEntry item1 = p_Item1;
				final INcEntry item2 = p_Item2;
				// Static entries (null date) sort as time 0, the same as the epoch.
				Long t1 = 0L;
				Long t2 = 0L;

				if (item1.getDate() != null) {
					t1 = item1.getDate().getTime();
				}

				if (item2.getDate() != null) {
					t2 = item2.getDate().getTime();
				}

				return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse())
						.compare(t1, t2);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public CellEditor getCellEditor(final Composite p_Parent, final INcEntry p_Element) {
				return new DateCellEditor(p_Parent);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getText() {
				return "Date";
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Object getValue(final INcEntry p_Element) {
				if (p_Element.getDate() != null) {
					return getDateFormat().format(p_Element.getDate());
				}
				return "Static";
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int getWidth() {
				return 150;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean hasEditingSupport() {
				return true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void setValue(final INcEntry p_Element, final Object p_Value) {
				Date date = null;

				if ((p_Value == null) || (p_Value instanceof Date)) {
					date = (Date) p_Value;
				}
				else {
					try {
						// Any other value is parsed as "yyyy-MM-dd" in UTC. If parsing fails, date
						// stays null and is treated like a request to make the entry static.
						date = getDateFormat().parse(String.valueOf(p_Value));
					}
					catch (final Throwable t) {
						s_Log.error(
								new StringBuilder().append("Invalid date format: ").append(p_Value)
										.toString(), t);
					}
				}

				/*
				 * Do not allow dates to be modified to static unless static entries are allowed.
				 */
				if ((date == null) && !p_AllowStatic) {
					return;
				}

				/*
				 * Prevent multiple entities from having the same date for the same variable.
				 */
				final INcEntry tempEntry = new NcEntry(p_Element);
				tempEntry.setDate(date);

				// This relies on entry equality taking the date into account. A match means
				// another entry of the same variable already has this date, and the edit is
				// dropped.
				if (p_Element.getVariable().getEntries().contains(tempEntry)) {
					s_Log.info("Entry already exists for date.");
					return;
				}

				p_Element.setDate(date);
			}
		};
		// @formatter:on
	}

	/**
	 * Create the filename column.
	 * 
	 * @return Returns the table column data.
	 */
	@SuppressWarnings("unused")
	protected static ITableViewerColumnData<INcEntry> createNcEntryFilenameColumn() {

		// @formatter:off
		return new ReadOnlyTableViewerColumnData<INcEntry>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getText() {
				return "File Name";
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Object getValue(final INcEntry p_Element) {
				return p_Element.getFile().getName();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int getWidth() {
				return 150;
			}
		};
		// @formatter:on
	}

	/**
	 * Create the static/temporal toggle column.
	 * 
	 * @return Returns the table column data.
	 */
	@SuppressWarnings("unused")
	protected static ITableViewerColumnData<INcEntry> createNcEntryStaticTemporalToggleColumn() {

		// @formatter:off
		return new AbstractTableViewerColumnData<INcEntry>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean canEdit(final INcEntry p_Element) {
				return true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public CellEditor getCellEditor(final Composite p_Parent, final INcEntry p_Element) {
				return new CheckboxCellEditor(p_Parent);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getText() {
				return "Static";
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getText(final INcEntry p_Element) {
				return (p_Element.getDate() == null ? "Yes" : "No");
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getToolTipText(final INcEntry p_Element) {
				return "Variable is static or temporal?";
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Object getValue(final INcEntry p_Element) {
				if (p_Element.getDate() == null) {
					return true;
				}
				return false;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int getWidth() {
				return 45;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean hasEditingSupport() {
				return true;
			}

			/**
			 * This method will only allow the boolean value to be set. If the value is 'true', then
			 * the date is removed and getDate returns null. Otherwise, 'false', the date is set to
			 * today.
			 * 
			 * {@inheritDoc}
			 */
			@Override
			public void setValue(final INcEntry p_Element, final Object p_Value) {
				// Any value whose text is not "true", ignoring case, turns the entry temporal. A
				// null value here throws NullPointerException.
				final Boolean isStatic = Boolean.parseBoolean(p_Value.toString());

				if (isStatic) {
					p_Element.setDate(null);
				}
				else {
					Date date;
					try {
						// Format then parse to drop the time of day, giving today's midnight in
						// UTC. For example, a call at 15:30 UTC yields that day at 00:00 UTC. If
						// parsing fails, the full current time is used instead.
						date = getDateFormat().parse(getDateFormat().format(new Date()));
					}
					catch (final ParseException e) {
						s_Log.warn("Unable to parse date.", e);
						date = new Date();
					}

					p_Element.setDate(date);
				}
			}
		};
		// @formatter:on
	}

	/**
	 * Create the variable column.
	 * 
	 * @param p_EntryModel
	 *            The current entry model.
	 * @return Returns the table column data.
	 */
	@SuppressWarnings("unused")
	protected static ITableViewerColumnData<INcEntry> createNcEntryVariableColumn(
			final INcEntryModel p_EntryModel) {

		// @formatter:off
		return new AbstractTableViewerColumnData<INcEntry>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean canEdit(final INcEntry p_Element) {
				return true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public CellEditor getCellEditor(final Composite p_Parent, final INcEntry p_Element) {
				return new TextCellEditor(p_Parent);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getText() {
				return "Variable";
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Object getValue(final INcEntry p_Element) {
				return p_Element.getVariable().getName();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int getWidth() {
				return 150;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean hasEditingSupport() {
				return true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void setValue(final INcEntry p_Element, final Object p_Value) {
				final INcVariable srcVariable = p_Element.getVariable();

				// A null value, or the same name, leaves the entry and the model untouched.
				if ((p_Value == null)
						|| Objects.equal(srcVariable.getName(), p_Value)) {
					s_Log.info("Variable name unchanged.");
					return;
				}

				/*
				 * (1) Create an INcVariable with the new name.
				 */
				final INcVariable tmpVariable = new NcVariable(srcVariable);
				tmpVariable.setName(String.valueOf(p_Value));

				/*
				 * (2) Check if the new INcVariable is valid.
				 */
				if (!tmpVariable.isValid()
						|| Objects.equal(tmpVariable, srcVariable)) {
					s_Log.info("Variable name unchanged.");
					return;
				}

				/*
				 * (3) Create a copy of the entry that uses the new variable.
				 */
				final INcEntry tmpEntry = new NcEntry(p_Element);
				tmpEntry.setVariable(tmpVariable);

				/*
				 * (4) Locate existing variable, if not create one.
				 */
				final Set<INcEntry> entries = Sets.newTreeSet(p_EntryModel.getEntries());
				// Variables are collected from every entry so an existing variable with the wanted
				// name can be reused rather than duplicated. Putting them in a TreeSet requires
				// variables to be mutually comparable.
				final Set<INcVariable> variables = Sets.newTreeSet();
				for (final INcEntry entry : entries) {
					variables.add(entry.getVariable());
				}
				INcVariable destVariable = Iterables.tryFind(variables, new Predicate<INcVariable>() {
					@Override
					public boolean apply(final INcVariable p_Variable) {
						return Objects.equal(p_Variable.getName(), tmpVariable.getName());
					}
				}).orNull();

				/*
				 * (5) If the variable name already exists, then try to move the
				 *     entry. Otherwise, create new variable and set entries.
				 */
				if (destVariable == null) {
					// No variable has this name yet, so the renamed copy becomes the destination,
					// starting with no entries before this one is moved in.
					s_Log.info(String.format("Creating new variable: %s.", tmpVariable.getName()));
					destVariable = tmpVariable;

					final SortedSet<INcEntry> emptySet = Sets.newTreeSet();
					destVariable.setEntries(emptySet);
				}
				else {
					final List<String> precheckErrors = Lists.newArrayList();
					// Only a move into an existing variable is prechecked. It is blocked if that
					// variable is static, if a static entry is being added to a temporal variable,
					// or if the model already holds an equal entry.
					if (!addEntryPrecheck(tmpEntry, destVariable, p_EntryModel, precheckErrors)) {
						return;
					}
				}

				/*
				 * (6) Remove the entry from the source variable.
				 */
				final SortedSet<INcEntry> srcEntries = Sets.newTreeSet(srcVariable.getEntries());
				srcEntries.remove(p_Element);
				srcVariable.setEntries(srcEntries);

				/*
				 * (7) Remove original entity from the entity model.
				 */
				entries.remove(p_Element);

				/*
				 * (8) Add the entity to the destination variable.
				 */
				final SortedSet<INcEntry> destEntries = Sets.newTreeSet(destVariable.getEntries());
				destEntries.add(p_Element);
				destVariable.setEntries(destEntries);

				/*
				 * (9) Change the source entry's variable.
				 */
				p_Element.setVariable(destVariable);

				/*
				 * (10) Add the entry back to the entity model.
				 */
				entries.add(p_Element);

				/*
				 * (11) Update the entity model.
				 */
				p_EntryModel.setEntries(ImmutableSet.copyOf(entries));
			}
		};
		// @formatter:on
	}

	/**
	 * Create the units column.
	 * 
	 * @return Returns the table column data.
	 */
	@SuppressWarnings("unused")
	protected static ITableViewerColumnData<INcEntry> createNcEntryVariableUnitsColumn() {

		// @formatter:off
		return new AbstractTableViewerColumnData<INcEntry>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean canEdit(final INcEntry p_Element) {
				return true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public CellEditor getCellEditor(final Composite p_Parent, final INcEntry p_Element) {
				return new TextCellEditor(p_Parent);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getText() {
				return "Units";
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Object getValue(final INcEntry p_Element) {
				return p_Element.getVariable().getUnits();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int getWidth() {
				return 100;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean hasEditingSupport() {
				return true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void setValue(final INcEntry p_Element, final Object p_Value) {
				if (p_Value == null) {
					return;
				}

				// The units are first tried on a copy, and only valid units are written to the
				// shared variable. That change reaches every entry of the variable.
				final INcVariable variable = new NcVariable(p_Element.getVariable());
				final String newUnits = String.valueOf(p_Value);

				variable.setUnits(newUnits);

				if (variable.isValid()) {
					p_Element.getVariable().setUnits(newUnits);
				}
			}
		};
		// @formatter:on
	}

	/**
	 * Create table view data for time series entries.
	 * 
	 * @return Returns the table data.
	 */
	protected static ITableViewerData<INcEntry> createTimeSeriesTableData() {

		// @formatter:off
		return new AbstractTableViewerData<INcEntry>() {
			@Override
			public ImmutableList<ITableViewerColumnData<INcEntry>> getColumnData() {
				final ImmutableList.Builder<ITableViewerColumnData<INcEntry>> builder = ImmutableList
						.builder();

				builder.add(createNcEntryDateColumn(false));
				builder.add(createNcEntryFilenameColumn());

				return builder.build();
			}
		};
		// @formatter:on
	}

	/**
	 * Create table view data for variable entries.
	 * 
	 * @param p_EntryModel
	 *            The current entry model.
	 * @return Returns the table data.
	 */
	protected static ITableViewerData<INcEntry> createVariableTableData(final INcEntryModel p_EntryModel) {

		// @formatter:off
		return new AbstractTableViewerData<INcEntry>() {
			@Override
			public ImmutableList<ITableViewerColumnData<INcEntry>> getColumnData() {
				final ImmutableList.Builder<ITableViewerColumnData<INcEntry>> builder = ImmutableList
						.builder();

				builder.add(createNcEntryVariableColumn(p_EntryModel));
				builder.add(createNcEntryVariableUnitsColumn());
				builder.add(createNcEntryDateColumn(false));
				builder.add(createNcEntryFilenameColumn());

				return builder.build();
			}
		};
		// @formatter:on
	}

	/**
	 * Get the date formatter.
	 * 
	 * @return Returns the internal date formatter.
	 */
	private static SimpleDateFormat getDateFormat() {
		// This one SimpleDateFormat instance is shared and set to UTC. SimpleDateFormat is not
		// thread-safe, so callers must use it from a single thread, such as the UI thread.
		return s_DateFormat;
	}
}
