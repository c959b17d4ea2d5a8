package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.ug.varReader.NetcdfVarReaderUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * Describes different kinds of datasets.
 * This enumeration is a way of determining the type of dataset without
 * creating the corresponding {@link DataAccess} instance. It substitutes for
 * an instanceof test on a data access object.
 * 
 */
public enum DataAccessType {

    /** Structured grids are rectangular grids. **/
    STRUCTURED_GRID {

        @Override
        public String getDescription() {
            return "Structured Grid";
        }

        @Override
        public boolean isValidDataVariable(NetcdfDataset p_Dataset, Variable p_Variable) {
            // Both arguments must be non-null; a null fails here rather than inside the variable
            // lookups.
            Preconditions.checkNotNull(p_Dataset, DataAccessType.NULL_ARGUMENT);
            Preconditions.checkNotNull(p_Variable, DataAccessType.NULL_ARGUMENT);

            final String varName = NetcdfUtil.getName(p_Variable);
            final Variable xVariable = NetcdfVarReader.getXVariable(p_Dataset, varName);
            final Variable yVariable = NetcdfVarReader.getYVariable(p_Dataset, varName);

            // Both an x and a y coordinate variable must resolve for the variable to count as
            // structured.
            if (xVariable == null || yVariable == null) {
                return false;
            } else {
                return true;
            }
        }
    },

    /** An unknown value is invalid. **/
    UNKNOWN {

        @Override
        public String getDescription() {
            return "Unknown";
        }

        @Override
        public boolean isValidDataVariable(NetcdfDataset p_Dataset, Variable p_Variable) {
            // UNKNOWN never matches, so getType reaches it only as the fallback after the loop.
            return false;
        }
    },

    /** Unstructured grids are any arrangement of cells except rectangular grids. **/
    UNSTRUCTURED_GRID {

        @Override
        public String getDescription() {
            return "Unstructured Grid";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isValidDataVariable(NetcdfDataset p_Dataset, Variable p_Variable) {
            Preconditions.checkNotNull(p_Dataset, DataAccessType.NULL_ARGUMENT);
            Preconditions.checkNotNull(p_Variable, DataAccessType.NULL_ARGUMENT);

            final List<Variable> ugVariables = Lists.newArrayList();

            // Get the UG-specific supporting variables
            try {
                // Any lookup failure is logged and treated as not unstructured rather than
                // propagated, so type detection can go on.
                ugVariables.add(NetcdfVarReaderUG.getCellMapVariable(p_Dataset, p_Variable));

                ugVariables.add(NetcdfVarReaderUG.getConnectionsVariable(p_Dataset, p_Variable));

                ugVariables.add(NetcdfVarReaderUG.getLocationsVariable(p_Dataset, p_Variable));
            } catch (final Exception e) {
                log.error(MoreObjects.toStringHelper("Couldn't get CERP UG-specific supporting variables. ")
                        .add("file", p_Dataset.getLocation())
                        .add("variable", NetcdfUtil.getName(p_Variable))
                        .toString(), e);

                return false;
            }

            // All three supporting variables must exist; any null lookup result rules out this
            // type.
            for (final Variable v : ugVariables) {
                if (v == null) {
                    return false;
                }
            }

            return true;
        }
    };

    /** Value: Invalid file path. **/
    private static final String ERROR_INVALID_FILE_PATH = "Invalid file path.";
    /** Reference to the {@link Logger} for this class. **/
    private static final Logger log = Logger.getLogger(DataAccessType.class);
    /** Value: argument cannot be null. **/
    private static final String NULL_ARGUMENT = "argument cannot be null.";

    /**
     * Tries to retrieve the type of the data access corresponding the indicated file and
     * data variable.
     * @param p_Dataset dataset to use
     * @param p_DataVariableName data variable name to use
     * @return data access type
     * @throws IOException if some input or output error occurs during the process.
     */
    public static DataAccessType getType(NetcdfDataset p_Dataset, String p_DataVariableName) throws IOException {
        Preconditions.checkNotNull(p_Dataset, "Dataset cannot be null.");
        // Checks the variable name against the NetCDF object-name rules before the dataset is
        // searched.
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVariableName);

        try {
            // A missing variable raises here and comes out below wrapped as an IOException, not as
            // UNKNOWN.
            final Variable variable = Preconditions.checkNotNull(p_Dataset.findVariable(p_DataVariableName),
                                                   "Variable '%s' not found.", p_DataVariableName);

            // Types are tried in declaration order and the first match wins, so a variable valid
            // for both grids is STRUCTURED_GRID.
            for (final DataAccessType type : values()) {
                if (type.isValidDataVariable(p_Dataset, variable))
                    return type;
            }
        } catch (final Exception e) {
            // Every failure, including argument errors from lookups, is reported as an IOException
            // naming the file and variable.
            throw new IOException(MoreObjects.toStringHelper("Couldn't get access type. ")
                    .add("file", p_Dataset.getLocation())
                    .add("variable", p_DataVariableName)
                    .toString(), e);
        }

        return DataAccessType.UNKNOWN;
    }

    /**
     * Tries to retrieve the type of the data access corresponding the indicated file and
     * data variable.
     * @param p_FilePath file path of dataset
     * @param p_DataVariableName data variable name to use
     * @return data access type
     * @throws IllegalArgumentException if any argument is improper.
     * @throws IOException if some input or output error occurs during the process.
     */
    public static DataAccessType getType(String p_FilePath, String p_DataVariableName) throws IOException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath), DataAccessType.ERROR_INVALID_FILE_PATH);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVariableName);

        // The dataset is closed once the type is found; only the enum value leaves this block.
        try (NetcdfDataset nc = NetcdfDatasets.openDataset(p_FilePath)) {
            return getType(nc, p_DataVariableName);
        }
    }

    /**
     * Tries to retrieve variables corresponding to valid data access types from the
     * indicated file.
     * @param p_Location location of dataset
     * @return valid data variables
     * @throws IOException if some input or output error occurs during the process.
     */
    public List<Variable> getDataVariables(String p_Location) throws IOException {
        final List<Variable> variableList = Lists.newArrayList();

        // The returned Variable objects belong to a dataset closed when this block ends.
        try (NetcdfDataset nc = NetcdfDatasets.openDataset(p_Location)) {
            NetcdfUtil.logCDL(nc);

            for (final Variable variable : nc.getVariables()) {
                if (isValidDataVariable(nc, variable)) {
                    variableList.add(variable);
                }
            }
        }

        return variableList;
    }

    /**
     * Describes this type.
     * @return descriptive text
     */
    public abstract String getDescription();

    /**
     * Does the indicated {@link Variable data variable} correspond to the access type in
     * the indicated dataset?
     * @param p_Dataset dataset to use
     * @param p_Variable data variable to use
     * @return {@code true} if the data variable corresponds to this access type:<br>
     *         {@code false} otherwise.
     */
    public abstract boolean isValidDataVariable(NetcdfDataset p_Dataset, Variable p_Variable);
}
