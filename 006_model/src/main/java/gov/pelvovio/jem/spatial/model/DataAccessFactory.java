/*
 * Creates DataAccess instances from a file and a data variable name, either through the fluent
 * Builder or from a Properties map. Both routes turn the file into a path string with getFilePath
 * and then reach the private create. That method asks DataAccessType.getType which grid kind the
 * variable uses and constructs the matching implementation, passing all properties through.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import gov.pelvovio.jem.internal.model.interfaces.IBuilder;
import gov.pelvovio.jem.internal.util.Properties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;

import ucar.ma2.MAMath;

public final class DataAccessFactory {

	/**
	 * The file and variable must be set before build; the date indices and min/max are optional
	 * and go into the Properties as null when never set.
	 */
	public static final class Builder implements IBuilder<DataAccess> {
		/**
		 * Typed Object because it may hold a Collection, an int[], an Integer[] or a Range; the
		 * implementation reads it back under DataAccessInit.DATE_INDICES.
		 */
		private Object m_DateIndices;

		/**
		 * Holds the path string already produced by withFile, so getFilePath in build returns it
		 * unchanged.
		 */
		private Object m_File;

		private MAMath.MinMax m_MinMax;

		private String m_Variable;

		private Builder() {
			// empty constructor
		}

		@Override
		public DataAccess build() throws Exception {
			// When withFile was never called, or was given null, m_File is null and getFilePath
			// returns null, so this throws a NullPointerException with "File required.".
			String filePath = Objects.requireNonNull(DataAccessFactory.getFilePath(m_File), "File required.");

			Properties properties = new Properties(
					DataAccessInit.FILE_PATH, filePath,
					DataAccessInit.VARIABLE_NAME, Objects.requireNonNull(m_Variable, "Variable required."),
					DataAccessInit.DATE_INDICES, m_DateIndices,
					DataAccessInit.MIN_MAX, m_MinMax
					);

			// m_Variable has already passed the null check in the Properties constructor call
			// above.
			DataAccess dataAccess = DataAccessFactory.create(filePath, m_Variable, properties);
			return dataAccess;
		}

		public Builder withDateIndices(Collection<Integer> p_Indices) {
			m_DateIndices = p_Indices;
			return this;
		}

		public Builder withDateIndices(int[] p_Indices) {
			m_DateIndices = p_Indices;
			return this;
		}

		public Builder withDateIndices(Integer[] p_Indices) {
			m_DateIndices = p_Indices;
			return this;
		}

		public Builder withDateIndices(Range<Integer> p_Indices) {
			m_DateIndices = p_Indices;
			return this;
		}

		public Builder withFile(File p_File) {
			m_File = DataAccessFactory.getFilePath(p_File);
			return this;
		}

		public Builder withFile(Path p_File) {
			m_File = DataAccessFactory.getFilePath(p_File);
			return this;
		}

		public Builder withFile(String p_File) {
			m_File = DataAccessFactory.getFilePath(p_File);
			return this;
		}

		public Builder withMinMax(MAMath.MinMax p_MinMax) {
			m_MinMax = p_MinMax;
			return this;
		}

		public Builder withVariable(String p_Name) {
			m_Variable = p_Name;
			return this;
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A null argument throws IllegalArgumentException. A missing variable name makes
	 * getRequiredCast throw, as the factory tests expect.
	 */
	public static DataAccess create(Properties p_Properties) throws Exception {
		Preconditions.checkArgument(p_Properties != null, "Supplied properties are null.");
		String filePath = getFilePath(p_Properties.get(DataAccessInit.FILE_PATH));
		String dataVariableName = p_Properties.getRequiredCast(DataAccessInit.VARIABLE_NAME);

		DataAccess dataAccess = create(filePath, dataVariableName, p_Properties);
		return dataAccess;
	}

	private static DataAccess create(final String p_FilePath, final String p_VariableName, final Properties p_Properties) throws IOException, Exception {
		// Any grid type other than STRUCTURED_GRID or UNSTRUCTURED_GRID reaches the default branch
		// and throws UnsupportedOperationException.
		DataAccessType dataAccessType = DataAccessType.getType(p_FilePath, p_VariableName);

		DataAccess dataAccess;
		switch (dataAccessType) {
		case STRUCTURED_GRID:
			dataAccess = new StructuredGridDataAccessImpl(p_Properties);
			break;
		case UNSTRUCTURED_GRID:
			dataAccess = new UnstructuredGridDataAccessImpl(p_Properties);
			break;
		default:
			throw new UnsupportedOperationException("Unknown data variable type.");
		}

		return dataAccess;
	}

	/**
	 * If it is not possible to determine file path, null is returned.
	 */
	public static String getFilePath(Object p_FilePathObj) {
		// A String is returned as given and is not made absolute, so "Test" stays "Test", while
		// File and Path inputs become absolute paths.
		if (p_FilePathObj instanceof String) {
			return String.valueOf(p_FilePathObj);
		} else if (p_FilePathObj instanceof File) {
			return ((File) p_FilePathObj).getAbsolutePath();
		} else if (p_FilePathObj instanceof java.nio.file.Path) {
			// The Path is converted to a File so that the result matches the File branch.
			return ((java.nio.file.Path) p_FilePathObj).toFile().getAbsolutePath();
		}

		return null;
	}

	/**
	 * Only static methods and the Builder are used, so no instances are made.
	 */
	private DataAccessFactory() {
		// empty private constructor
	}
}
