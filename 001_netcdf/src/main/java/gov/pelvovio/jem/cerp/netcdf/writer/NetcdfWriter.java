package gov.pelvovio.jem.cerp.netcdf.writer;

import com.google.common.base.Preconditions;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.jni.netcdf.Nc4Iosp;
import ucar.nc2.jni.netcdf.Nc4prototypes;

/**
 * <p>
 * A layer of abstraction over {@link NetcdfFileWriter}.</p>
 * <p>
 * Also detects whether the NetCDF 4 native library is available.
 * </p>
 */
public class NetcdfWriter implements AutoCloseable
{

	/**
	 * NetCDF file format versions, mapped to {@link NetcdfFileWriter.Version}.
	 */
	public static enum Version
	{
		netcdf3
		{
			@Override
			public NetcdfFileWriter.Version getUcarVersion()
			{
				return NetcdfFileWriter.Version.netcdf3;
			}
		},
		netcdf4
		{
			@Override
			public NetcdfFileWriter.Version getUcarVersion()
			{
				return NetcdfFileWriter.Version.netcdf4;
			}
		};
		/**
		 * Each constant maps to the ucar version of the same name.
		 */
		public abstract NetcdfFileWriter.Version getUcarVersion();
	}

	private static final Logger log = Logger.getLogger(NetcdfWriter.class);

	/**
	 * @param p_File
	 *            not {@code null}
	 * @return the new NetcdfWriter
	 * @throws IOException
	 * @throws NullPointerException
	 *             if p_File is {@code null}.
	 * @throws UnsatisfiedLinkError
	 *             This is thrown when NetCDF 4 is expected.
	 */
	public static NetcdfWriter createNew(File p_File) throws IOException
	{
		// The path is made absolute here, so a relative File resolves against the working
		// directory at call time.
		return createNew(Objects.requireNonNull(p_File).getAbsolutePath());
	}

	/**
	 * @param p_Location
	 *            not {@code null}
	 * @return the new NetcdfWriter
	 * @throws IOException
	 * @throws NullPointerException
	 *             if p_Location is {@code null}.
	 * @throws UnsatisfiedLinkError
	 *             This is thrown when NetCDF 4 is expected.
	 */
	public static NetcdfWriter createNew(String p_Location) throws IOException
	{
		String location = Objects.requireNonNull(p_Location);
		// The format depends on the host: netcdf4 only when the native probe passes, otherwise
		// netcdf3.
		Version version = getVersion();
		return new NetcdfWriter(NetcdfFileWriter.createNew(version.getUcarVersion(), location));
	}

	/**
	 * @param p_Version
	 *            not {@code null}. Use
	 *            {@link NetcdfWriter#isNetcdfVersion4Available()} to know which
	 *            version is currently available.
	 * @param p_Location
	 *            not {@code null}.
	 * @return the new NetcdfWriter
	 * @throws IOException
	 */
	public static NetcdfWriter createNew(Version p_Version, String p_Location) throws IOException
	{
		// A null p_Version fails with NullPointerException on the getUcarVersion call, before the
		// null check runs.
		return new NetcdfWriter(
				NetcdfFileWriter.createNew(Objects.requireNonNull(p_Version.getUcarVersion()), Objects.requireNonNull(p_Location)));
	}

	/**
	 * @return {@link Version#netcdf4} if
	 *         {@link #isNetcdfVersion4Available()}; otherwise
	 *         {@link Version#netcdf3}.
	 */
	public static Version getVersion()
	{
		// Runs the full native probe on every call. Nothing is cached.
		if (isNetcdfVersion4Available())
		{
			return Version.netcdf4;
		}
		return Version.netcdf3;
	}

	/**
	 * @return {@code true} if NetcdfVersion 4 is available; otherwise return
	 *         {@code false} and then NetCDF version 3 is available.
	 */
	public static boolean isNetcdfVersion4Available()
	{
		// The cheap presence check comes first, so the JNA load is skipped when Nc4Iosp finds no C
		// library.
		if (!Nc4Iosp.isClibraryPresent())
		{
			log.debug("Nc4Iosp C library absent.");
			return false;
		}
		Nc4prototypes nc4 = null;
		// On every path that reaches the parse below, this is overwritten or the method has
		// already returned. The default only makes the variable definitely assigned.
		String libVersion = "0.0";
		try
		{
			// Fails if the native netcdf library cannot be loaded
			Object lib = Native.load("netcdf", Nc4prototypes.class);
			// Any other object returned by the load is treated as no NetCDF 4.
			if (!(lib instanceof Nc4prototypes))
			{
				log.debug("Lib 'netcdf' not Nc4.");
				return false;
			}
			nc4 = (Nc4prototypes) lib;
			// This will throw an UnsatisfiedLinkError if not NetCDF 4
			libVersion = nc4.nc_inq_libvers();
		}
		catch (Throwable t)
		{
			// Catch java.lang.UnsatisfiedLinkError or java.lang.NoSuchMethodError
			// and don't worry about it: it just means no NetCDF 4.
			Preconditions.checkNotNull(t);
			return false;
		}
		try
		{
			// The major version is the text before the first period, e.g. "4.9.2" gives 4. With no
			// period, indexOf gives -1 and substring throws. A non-numeric prefix makes parseInt
			// throw. Both cases are caught below and return false.
			int indexOfPeriod = libVersion.indexOf('.');
			String majorVersionS = libVersion.substring(0, indexOfPeriod);
			int majorVersion = Integer.parseInt(majorVersionS);
			if (majorVersion < 4)
			{
				return false;
			}
		}
		catch (Throwable t)
		{
			log.error(new StringBuilder("Unable to detect NetCDF library version: ").append(libVersion).toString(), t);
			return false;
		}
		try
		{
			// Throws an UnsatisfiedLinkError if the library lacks nc_inq_unlimdims.
			IntByReference nunlimdimsp = new IntByReference();
			// The call only proves that the nc_inq_unlimdims symbol links. Id 0 need not name an
			// open file. The array is just a buffer large enough for the returned ids.
			int[] unlimdimids = new int[1024];
			nc4.nc_inq_unlimdims(0, nunlimdimsp, unlimdimids);
		}
		catch (UnsatisfiedLinkError e)
		{
			log.debug("", e);
			return false;
		}
		catch (Throwable t)
		{
			// Any failure other than a link error means the function exists, so NetCDF 4 is still
			// reported as available.
			log.debug("", t); // Allow: the function exists, other failures are ignored.
		}
		// Reached only when the C library is present, the major version is at least 4, and
		// nc_inq_unlimdims links.
		return true;
	}

	/**
	 * @param p_File
	 *            not {@code null}
	 * @return the new NetcdfWriter
	 * @throws IOException
	 * @throws NullPointerException
	 *             if p_File is {@code null}.
	 * @throws UnsatisfiedLinkError
	 *             This is thrown when NetCDF 4 is expected.
	 */
	public static NetcdfWriter openExisting(File p_File) throws IOException
	{
		return openExisting(Objects.requireNonNull(p_File).getAbsolutePath());
	}

	/**
	 * @param p_Location
	 *            not {@code null}
	 * @return the new NetcdfWriter
	 * @throws IOException
	 * @throws NullPointerException
	 *             if p_Location is {@code null}.
	 * @throws UnsatisfiedLinkError
	 *             This is thrown when NetCDF 4 is expected.
	 */
	public static NetcdfWriter openExisting(String p_Location) throws IOException
	{
		// netCDF-Java 4.5.5 first reads 8 bytes for the HDF5 signature at 0, 512, 1024, 2048, ...
		// and throws EOFException for a file that ends 1 to 7 bytes past one of those offsets, so
		// such a file gets zero bytes after its data (which readers ignore) up to the probe's end.
		long length = new File(Objects.requireNonNull(p_Location)).length();
		long probe = Long.highestOneBit(length - 1);
		if (probe >= 512 && length - probe < 8)
		{
			try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(p_Location, "rw"))
			{
				file.setLength(probe + 8);
			}
		}
		return new NetcdfWriter(NetcdfFileWriter.openExisting(Objects.requireNonNull(p_Location)));
	}

	/**
	 * This method tries to load NetCDF into either edit or create mode, depending
	 * on whether or not the file exists.
	 *
	 * @param p_File
	 *            not {@code null}. If the file exists, then it will be opened and
	 *            edits enabled; otherwise, a new file will be created.
	 * @return the writer to the specified file, not {@code null}.
	 * @throws IOException
	 *             if there was a problem creating or locating the file.
	 */
	public static NetcdfWriter writerFor(File p_File) throws IOException
	{
		return writerFor(Objects.requireNonNull(p_File).getAbsolutePath());
	}

	/**
	 * This method tries to load NetCDF into either edit or create mode, depending
	 * on whether or not the file exists.
	 *
	 * @param p_Location
	 *            not {@code null}. If the file exists, then it will be opened and
	 *            edits enabled; otherwise, a new file will be created.
	 * @return the writer to the specified file, not {@code null}.
	 * @throws IOException
	 *             if there was a problem creating or locating the file.
	 */
	public static NetcdfWriter writerFor(String p_Location) throws IOException
	{
		try
		{
			return openExisting(Objects.requireNonNull(p_Location));
		}
		catch (Throwable e)
		{
			// Only a missing or empty file falls through to creation. A failure to open a file with
			// content is rethrown, so that file is never replaced by createNew. A null location still
			// ends in NullPointerException, from the File constructor.
			if (new File(p_Location).length() > 0)
			{
				// Precise rethrow: only IOException or unchecked throwables can reach here, so the
				// throws clause holds.
				throw e;
			}
			return createNew(p_Location);
		}
	}

	private final NetcdfFileWriter m_Writer;

	/**
	 * @param p_Writer
	 *            not {@code null}
	 */
	NetcdfWriter(NetcdfFileWriter p_Writer)
	{
		// This wrapper owns the writer: close() closes it, so use try-with-resources.
		m_Writer = Objects.requireNonNull(p_Writer);
	}

	/**
	 * see {@link NetcdfFileWriter#addGroupAttribute(Group, Attribute)}
	 *
	 * @param p_Attribute
	 *            not {@code null}
	 * @return the added attribute
	 */
	public Attribute addAttribute(Attribute p_Attribute)
	{
		// A null group targets the root group. Every group-level call in this class passes null.
		return m_Writer.addGroupAttribute(null, Objects.requireNonNull(p_Attribute));
	}

	/**
	 * see {@link NetcdfFileWriter#addDimension(Group, String, int)}
	 *
	 * @param p_Name
	 *            not {@code null}
	 * @param p_Size
	 *            the size of the dimension
	 * @return the new dimension, not {@code null}
	 */
	public Dimension addDimension(String p_Name, int p_Size)
	{
		return m_Writer.addDimension(null, Objects.requireNonNull(p_Name), p_Size);
	}

	/**
	 * see {@link NetcdfFileWriter#addDimension(Group, String, int, boolean, boolean)}
	 *
	 * @param p_Name
	 *            not {@code null}
	 * @param p_Size
	 *            the size of the dimension
	 * @param p_IsUnlimited
	 *            true if this should be unlimited
	 * @param p_IsVariableLength
	 *            true if this should be variable length
	 * @return the new dimension, not {@code null}
	 */
	public Dimension addDimension(String p_Name, int p_Size, boolean p_IsUnlimited, boolean p_IsVariableLength)
	{
		return m_Writer.addDimension(null, Objects.requireNonNull(p_Name), p_Size, true, p_IsUnlimited, p_IsVariableLength);
	}

	/**
	 * see {@link NetcdfFileWriter#addUnlimitedDimension(String)}
	 *
	 * @param p_Name
	 *            not {@code null}
	 * @return the new dimension, not {@code null}
	 */
	public Dimension addUnlimitedDimension(String p_Name)
	{
		return m_Writer.addUnlimitedDimension(Objects.requireNonNull(p_Name));
	}

	/**
	 * see {@link NetcdfFileWriter#addVariable(Group, String, DataType, List)}
	 *
	 * @param p_Name
	 *            not {@code null}
	 * @param p_DataType
	 *            not {@code null}
	 * @param p_Dimensions
	 *            dimensions in order, not {@code null}
	 * @return the new variable, not {@code null}
	 */
	public Variable addVariable(String p_Name, DataType p_DataType, List<Dimension> p_Dimensions)
	{
		return m_Writer.addVariable(null, Objects.requireNonNull(p_Name), Objects.requireNonNull(p_DataType), Objects.requireNonNull(p_Dimensions));
	}

	/**
	 * see {@link NetcdfFileWriter#addVariable(Group, String, DataType, String)}
	 *
	 * @param p_Name
	 *            not {@code null}
	 * @param p_DataType
	 *            not {@code null}
	 * @param p_DimensionNames
	 *            dimension names, not {@code null}
	 * @return the new variable, not {@code null}
	 */
	public Variable addVariable(String p_Name, DataType p_DataType, String p_DimensionNames)
	{
		return m_Writer.addVariable(null, Objects.requireNonNull(p_Name), Objects.requireNonNull(p_DataType),
				Objects.requireNonNull(p_DimensionNames));
	}

	/**
	 * see {@link NetcdfFileWriter#addVariableAttribute(Variable, Attribute)}
	 *
	 * @param p_Variable
	 *            not {@code null}, to add the attribute to.
	 * @param p_Attribute
	 *            not {@code null}, to add to the variable.
	 * @return the newly added attribute, not {@code null}
	 * @throws IllegalStateException
	 *             if the writer did not allow the attribute to be added.
	 */
	public Attribute addVariableAttribute(Variable p_Variable, Attribute p_Attribute) throws IllegalStateException
	{
		// The writer reports refusal as false. It is turned into an exception so the caller never
		// gets a silent no-op.
		if (m_Writer.addVariableAttribute(Objects.requireNonNull(p_Variable), Objects.requireNonNull(p_Attribute)))
		{
			return p_Attribute;
		}
		throw new IllegalStateException(String.format("Disallowed. Var=%s, Attr=%s", p_Variable, p_Attribute));
	}

	@Override
	public void close() throws IOException
	{
		m_Writer.close();
	}

	/**
	 * see {@link NetcdfFileWriter#create()}
	 *
	 * @throws IOException
	 */
	public void create() throws IOException
	{
		m_Writer.create();
	}

	/**
	 * see {@link NetcdfFileWriter#deleteGroupAttribute(Group, String)}
	 *
	 * @param p_Name
	 *            not {@code null}
	 * @return the attribute that was removed; may be {@code null}
	 */
	public Attribute deleteAttribute(String p_Name)
	{
		return m_Writer.deleteGroupAttribute(null, Objects.requireNonNull(p_Name));
	}

	/**
	 * see {@link NetcdfFileWriter#deleteVariableAttribute(Variable, String)}
	 *
	 * @param p_Variable
	 *            not {@code null}
	 * @param p_Name
	 *            not {@code null}
	 * @return removed attribute, may be {@code null}
	 */
	public Attribute deleteVariableAttribute(Variable p_Variable, String p_Name)
	{
		return m_Writer.deleteVariableAttribute(Objects.requireNonNull(p_Variable), Objects.requireNonNull(p_Name));
	}

	/**
	 * Same as {@link NetcdfFileWriter#findDimension(String)}.
	 *
	 * @param p_Name
	 *            not {@code null}
	 * @return the found dimension that has {@link Dimension#getName()} equal to
	 *         {@code p_Name}; may be {@code null}
	 */
	public Dimension findDimension(String p_Name)
	{
		return m_Writer.getNetcdfFile().findDimension(Objects.requireNonNull(p_Name));
	}

	/**
	 * Same as {@link NetcdfFileWriter#findVariable(String)}.
	 *
	 * @param p_Name
	 *            not {@code null}
	 * @return the found variable that has {@link Variable#getName()} equal to
	 *         {@code p_Name}; may be {@code null}
	 */
	public Variable findVariable(String p_Name)
	{
		return m_Writer.findVariable(Objects.requireNonNull(p_Name));
	}

	/**
	 * see {@link NetcdfFileWriter#getNetcdfFile()}
	 *
	 * @return the location of the NetCDF file, not {@code null}.
	 */
	public String getLocation()
	{
		return m_Writer.getNetcdfFile().getLocation();
	}

	/**
	 * see {@link NetcdfFileWriter#isDefineMode()}
	 *
	 * @return {@link NetcdfFileWriter#isDefineMode()}
	 */
	public boolean isDefineMode()
	{
		return m_Writer.isDefineMode();
	}

	/**
	 * see {@link NetcdfFileWriter#renameVariable(String, String)}
	 *
	 * @param p_OldName
	 *            Name of a variable that exists in this NetCDF
	 * @param p_NewName
	 *            New name of the variable.
	 * @return the renamed variable
	 */
	public Variable renameVariable(String p_OldName, String p_NewName)
	{
		return m_Writer.renameVariable(p_OldName, p_NewName);
	}

	/**
	 * see {@link NetcdfFileWriter#setFill(boolean)}
	 *
	 * @param p_IsFill
	 *            if true, set fill mode; if false, use nofill mode.
	 */
	public void setFill(boolean p_IsFill)
	{
		m_Writer.setFill(p_IsFill);
	}

	/**
	 * see {@link Dimension#setLength(int)}
	 *
	 * @param p_Dimension
	 *            not {@code null}.
	 * @param p_Length
	 *            length to set dimension
	 */
	public void setLength(Dimension p_Dimension, int p_Length)
	{
		// Acts on the Dimension object directly; m_Writer is not involved.
		Objects.requireNonNull(p_Dimension).setLength(p_Length);
	}

	/**
	 * see {@link NetcdfFileWriter#setRedefineMode(boolean)}
	 *
	 * @param p_RedefineMode
	 *            the flag to set redefine mode.
	 * @return if redefined
	 * @throws IOException
	 */
	public boolean setRedefineMode(boolean p_RedefineMode) throws IOException
	{
		return m_Writer.setRedefineMode(p_RedefineMode);
	}

	/**
	 * see {@link NetcdfFileWriter#updateAttribute(Variable, Attribute)}
	 *
	 * @param p_Variable
	 *            to be augmented, not {@code null}.
	 * @param p_Attribute
	 *            replaces an existing attribute of the same name, not {@code null}.
	 * @throws IOException
	 */
	public void updateAttribute(Variable p_Variable, Attribute p_Attribute) throws IOException
	{
		m_Writer.updateAttribute(Objects.requireNonNull(p_Variable), Objects.requireNonNull(p_Attribute));

	}

	/**
	 * see {@link NetcdfFileWriter#write(String, int[], Array)}
	 *
	 * @param p_VariableName
	 *            not {@code null}
	 * @param p_Origin
	 *            not {@code null}
	 * @param p_Array
	 *            not {@code null}
	 * @throws IOException
	 * @throws InvalidRangeException
	 */
	public void write(String p_VariableName, int[] p_Origin, Array p_Array) throws IOException, InvalidRangeException
	{
		m_Writer.write(m_Writer.findVariable(Objects.requireNonNull(p_VariableName)), Objects.requireNonNull(p_Origin), Objects.requireNonNull(p_Array));
	}

	/**
	 * see {@link NetcdfFileWriter#write(Variable, Array)}
	 *
	 * @param p_Variable
	 *            not {@code null}.
	 * @param p_Array
	 *            not {@code null}.
	 * @throws IOException
	 * @throws InvalidRangeException
	 */
	public void write(Variable p_Variable, Array p_Array) throws IOException, InvalidRangeException
	{
		m_Writer.write(Objects.requireNonNull(p_Variable), Objects.requireNonNull(p_Array));
	}

	/**
	 * see {@link NetcdfFileWriter#write(Variable, int[], Array)}
	 *
	 * @param p_Variable
	 *            not {@code null}
	 * @param p_Origin
	 *            not {@code null}
	 * @param p_Array
	 *            not {@code null}
	 * @throws IOException
	 * @throws InvalidRangeException
	 */
	public void write(Variable p_Variable, int[] p_Origin, Array p_Array) throws IOException, InvalidRangeException
	{
		m_Writer.write(Objects.requireNonNull(p_Variable), Objects.requireNonNull(p_Origin), Objects.requireNonNull(p_Array));
	}
}
