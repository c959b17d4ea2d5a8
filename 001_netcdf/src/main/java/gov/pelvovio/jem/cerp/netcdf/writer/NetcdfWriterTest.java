package gov.pelvovio.jem.cerp.netcdf.writer;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.assertj.core.api.Assertions;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;

/**
 * NetcdfWriterTest - Unit test for NetcdfWriter. Ensures as much of its
 * functionality as possible.
 */
public final class NetcdfWriterTest {

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Fails the whole class early if NetcdfWriter has a public method with no matching test
		// method here.
		AllTests.assertHasRequiredMethods(
			NetcdfWriter.class, NetcdfWriterTest.class);
	}


	/*
	 Instance fields
	 */
	private final String m_AttrName = "attr";
	private final String m_AttrValue = "value";
	private final String m_AttrValue2 = "value2";
	private File m_File;
	private NetcdfFileWriter m_NetcdfFileWriter;
	private String m_Path;
	private NetcdfWriter m_Testable;


	/*
	 Helper methods
	 */


	/**
	 * Replaces the single attribute of a file with a new value.
	 *
	 * @param p_Writer File writer to modify file.
	 */
	private void modify(NetcdfWriter p_Writer)
		throws IOException {

		// Ensure writer is in redefine mode, so we can change the attribute
		boolean alreadyInDefineMode = true;
		// Records whether this method switched the writer into redefine mode, so that it switches
		// back only what it changed and leaves a writer that was already in define mode as it
		// found it.
		if (!p_Writer.isDefineMode()) {
			alreadyInDefineMode = false;
			p_Writer.setRedefineMode(true);
		}

		// Delete existing attribute
		String attrToFind = "attr";
		// Removes the attribute before re-adding it so the file ends with one attribute under this
		// name, holding the second value rather than the first.
		p_Writer.deleteAttribute(m_AttrName);

		// Update with new value
		p_Writer.addAttribute(new Attribute(m_AttrName, m_AttrValue2));

		// Ensure we reset redefine mode before leaving
		if (!alreadyInDefineMode) {
			// Leaving redefine mode is what commits the header change. Without it, the later
			// read-back in verifyAttribute would not see the second value.
			p_Writer.setRedefineMode(false);
		}
	}


	/**
	 * Adds an attribute and writes the file.
	 *
	 * @param p_Writer File writer to create file.
	 */
	private void prepare(NetcdfWriter p_Writer)
		throws IOException {

		// The attribute has to be added before create(), while the writer is still in define mode,
		// because create() writes the header out.
		p_Writer.addAttribute(new Attribute(m_AttrName, m_AttrValue));
		p_Writer.create();
	}


	/**
	 * Runs before every test, so each test gets a new temp path, a new mock and a new wrapper. The
	 * file-based tests depend on starting from a path with no file yet.
	 */
	@Before
	public void setUp() throws Exception {

		// Need unique file reference for each test
		m_Path = AllTests.getTempFilePath();
		m_File = new File(m_Path);

		// Mock for most tests
		m_NetcdfFileWriter = Mockito.mock(NetcdfFileWriter.class);

		// Finally init testable with mock
		m_Testable = new NetcdfWriter(m_NetcdfFileWriter);
	}

	/**
	 * {@link NetcdfWriter#addAttribute(Attribute)} Tests that we delegate
	 * to {@link NetcdfFileWriter#addGroupAttribute(Group, Attribute)}.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testAddAttribute() {

		// Given
		Attribute attribute = Mockito.mock(Attribute.class);
		// Stubs with any() for the group, so a non-null group still returns the mock. The verify
		// below is what pins the group to null.
		Mockito
			.when(m_NetcdfFileWriter.addGroupAttribute(Mockito.any(),
				Mockito.any(Attribute.class)))
			.thenReturn(attribute);

		// When
		Attribute actual = m_Testable.addAttribute(attribute);

		// Then
		Assertions.assertThat(actual).isEqualTo(attribute);
		// The null group means the wrapper always targets the root group. The same holds for every
		// isNull(Group.class) check below.
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1))
			   .addGroupAttribute(Mockito.isNull(Group.class),
				   Mockito.eq(attribute));
	}

	/**
	 * {@link NetcdfWriter#addDimension(String, int)} Tests that we delegate
	 * to {@link NetcdfFileWriter#addDimension(Group, String, int)}.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testAddDimensionStringInt() {

		// Given
		String name = "name";
		int size = 2;
		Dimension dimension = Mockito.mock(Dimension.class);
		Mockito
			.when(m_NetcdfFileWriter
				.addDimension(Mockito.any(), Mockito.anyString(),
					Mockito.anyInt()))
			.thenReturn(dimension);

		// When
		Dimension actual = m_Testable.addDimension(name, size);

		// Then
		Assertions.assertThat(actual).isEqualTo(dimension);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).addDimension(
			Mockito.isNull(Group.class), Mockito.eq(name), Mockito.eq(size));
	}

	/**
	 * {@link NetcdfWriter#addDimension(String, int, boolean, boolean)} Tests
	 * that we delegate to {@link NetcdfFileWriter#addDimension(Group, String,
	 * int, boolean, boolean)}.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testAddDimensionStringIntBooleanBoolean() {

		// Given
		String name = "name";
		int size = 2;
		boolean isUnlimited = true;
		boolean isVariableLength = false;

		Dimension dimension = Mockito.mock(Dimension.class);
		Mockito
			.when(m_NetcdfFileWriter
				.addDimension(Mockito.any(), Mockito.anyString(),
					Mockito.anyInt(), Mockito.anyBoolean(), Mockito.anyBoolean(),
					Mockito.anyBoolean()))
			.thenReturn(dimension);

		// When
		Dimension actual = m_Testable
			.addDimension(name, size, isUnlimited, isVariableLength);

		// Then
		Assertions.assertThat(actual).isEqualTo(dimension);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1))
			   .addDimension(Mockito.isNull(Group.class),
				   Mockito.eq(name), Mockito.eq(size), Mockito.eq(true), Mockito.eq(isUnlimited),
				   Mockito.eq(isVariableLength));
	}

	/**
	 * {@link NetcdfWriter#addUnlimitedDimension(String)} Tests that we delegate
	 * to {@link NetcdfFileWriter#addUnlimitedDimension(String)}.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testAddUnlimitedDimension() {

		// Given
		String name = "name";
		Dimension dimension = Mockito.mock(Dimension.class);
		Mockito.when(m_NetcdfFileWriter.addUnlimitedDimension(Mockito.anyString()))
			   .thenReturn(dimension);

		// When
		Dimension actual = m_Testable.addUnlimitedDimension(name);

		// Then
		Assertions.assertThat(actual).isEqualTo(dimension);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).addUnlimitedDimension(
			Mockito.eq(name));
	}

	/**
	 * {@link NetcdfWriter#addVariableAttribute(Variable, Attribute)} Tests
	 * that we delegate to it.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testAddVariableAttribute() {

		// Given
		Attribute attribute = Mockito.mock(Attribute.class);
		Variable variable = Mockito.mock(Variable.class);

		// The underlying call returns only a boolean. The assertion below shows the wrapper
		// returns the attribute it was given rather than that flag.
		Mockito
			.when(m_NetcdfFileWriter.addVariableAttribute(Mockito.any(Variable.class),
				Mockito.any(Attribute.class)))
			.thenReturn(true);

		// When
		Attribute actual = m_Testable.addVariableAttribute(variable, attribute);

		// Then
		Assertions.assertThat(actual).isEqualTo(attribute);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).addVariableAttribute(
			Mockito.eq(variable), Mockito.eq(attribute));
	}

	/**
	 * {@link NetcdfWriter#addVariable(String, DataType, List)} Tests that we
	 * delegate to it.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testAddVariableStringDataTypeList() {

		// Given
		String name = "name";
		DataType dataType = DataType.FLOAT;
		// An empty list is enough, since only the pass-through of the same instance is checked.
		List<Dimension> dimensions = Arrays.<Dimension>asList();

		Variable variable = Mockito.mock(Variable.class);
		Mockito
			.when(m_NetcdfFileWriter
				.addVariable(Mockito.any(), Mockito.anyString(),
					Mockito.any(DataType.class), Mockito.eq(dimensions)))
			.thenReturn(variable);

		// When
		Variable actual = m_Testable.addVariable(name, dataType, dimensions);

		// Then
		Assert.assertEquals(variable, actual);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).addVariable(
			Mockito.isNull(Group.class),
			Mockito.eq(name), Mockito.eq(dataType), Mockito.eq(dimensions));
	}

	/**
	 * {@link NetcdfWriter#addVariable(String, DataType, String)} Tests that
	 * we delegate to it.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testAddVariableStringDataTypeString() {

		// Given
		String name = "name";
		DataType dataType = DataType.FLOAT;
		// An empty dimension string is passed through unchanged. Only the delegation is checked,
		// not the meaning of the string.
		String dimensions = "";

		Variable variable = Mockito.mock(Variable.class);
		Mockito
			.when(m_NetcdfFileWriter
				.addVariable(Mockito.any(), Mockito.anyString(),
					Mockito.any(DataType.class), Mockito.eq(dimensions)))
			.thenReturn(variable);

		// When
		Variable actual = m_Testable.addVariable(name, dataType, dimensions);

		// Then
		Assert.assertEquals(variable, actual);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).addVariable(
			Mockito.isNull(Group.class),
			Mockito.eq(name), Mockito.eq(dataType), Mockito.eq(dimensions));
	}

	/**
	 * {@link NetcdfWriter#close()} Tests that we delegate to it.
	 */
	@Test
	public void testClose() throws IOException {

		// Given
		Mockito.doNothing().when(m_NetcdfFileWriter).close();

		// When
		m_Testable.close();

		// Then
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).close();
	}

	/**
	 * {@link NetcdfWriter#create()} Tests that we delegate to it.
	 */
	@Test
	public void testCreate() throws IOException {

		// Given
		Mockito.doNothing().when(m_NetcdfFileWriter).create();

		// When
		m_Testable.create();

		// Then
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).create();
	}

	/**
	 * Tests that we can create a file from a {@link File}.
	 */
	@Test
	public final void testCreateNewFile() {

		// Given (a path to a non-existent file)

		// When
		try (NetcdfWriter writer = NetcdfWriter.writerFor(m_File)) {
			// A failure inside the try block is printed and then turned into a test failure. The
			// writer is closed by try-with-resources before verifyAttribute reopens the path.
			prepare(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert
				.fail("Unable to create file: " + m_File);
		}

		// Then
		verifyAttribute(m_AttrName, m_AttrValue);
	}

	/**
	 * Tests that we can create a file from a path.
	 */
	@Test
	public final void testCreateNewString() {

		// Given (a path to a non-existent file)

		// When
		try (NetcdfWriter writer = NetcdfWriter.writerFor(m_Path)) {
			prepare(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to create file: " + m_Path);
		}

		// Then
		verifyAttribute(m_AttrName, m_AttrValue);
	}

	/**
	 * {@link NetcdfWriter#createNew(NetcdfWriter.Version, String)} Tests that a netCDF-4 file is
	 * written through the netCDF-C library (libnetcdf) and reads back as netCDF-4.
	 */
	@Test
	public void testCreateNewVersionString() throws IOException {

		// When
		try (NetcdfWriter writer = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf4, m_Path)) {
			prepare(writer);
		}

		// Then
		verifyAttribute(m_AttrName, m_AttrValue);
		try (NetcdfFile file = NetcdfFiles.open(m_Path)) {
			Assert.assertEquals("netCDF-4", file.getFileTypeId());
		}
	}

	/**
	 * {@link NetcdfWriter#deleteAttribute(String)} Tests that we delegate to
	 * it.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testDeleteAttribute() {

		// Given
		String name = "name";
		Attribute attribute = Mockito.mock(Attribute.class);
		Mockito
			.when(m_NetcdfFileWriter
				.deleteGroupAttribute(Mockito.any(),
					Mockito.anyString()))
			.thenReturn(attribute);

		// When
		Attribute actual = m_Testable.deleteAttribute(name);

		// Then
		Assertions.assertThat(actual).isEqualTo(attribute);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).deleteGroupAttribute(
			Mockito.isNull(Group.class), Mockito.eq(name));
	}

	/**
	 * {@link NetcdfWriter#deleteVariableAttribute(Variable, String)} Tests
	 * that we delegate to it.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testDeleteVariableAttribute() {

		// Given
		String name = "name";
		Attribute attribute = Mockito.mock(Attribute.class);
		Variable variable = Mockito.mock(Variable.class);
		Mockito
			.when(m_NetcdfFileWriter
				.deleteVariableAttribute(Mockito.any(Variable.class),
					Mockito.anyString()))
			.thenReturn(attribute);

		// When
		Attribute actual = m_Testable.deleteVariableAttribute(variable, name);

		// Then
		Assertions.assertThat(actual).isEqualTo(attribute);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1))
			   .deleteVariableAttribute(Mockito.eq(variable), Mockito.eq(name));
	}

	/**
	 * {@link NetcdfWriter#findDimension(String)} Tests that we delegate to
	 * it.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testFindDimension() {

		// Given
		String name = "name";
		Dimension dimension = Mockito.mock(Dimension.class);
		NetcdfFile netcdfFile = Mockito.mock(NetcdfFile.class);
		Mockito.when(m_NetcdfFileWriter.getNetcdfFile()).thenReturn(netcdfFile);
		Mockito.when(netcdfFile.findDimension(Mockito.anyString()))
			   .thenReturn(dimension);

		// When
		Dimension actual = m_Testable.findDimension(name);

		// Then
		Assertions.assertThat(actual).isEqualTo(dimension);
		Mockito.verify(netcdfFile, Mockito.times(1)).findDimension(
			Mockito.eq(name));
	}

	/**
	 * {@link NetcdfWriter#findVariable(String)} Tests that we delegate to
	 * it.
	 */
	@Test
	public void testFindVariable() {

		// Given
		String name = "name";
		Variable variable = Mockito.mock(Variable.class);
		Mockito.when(m_NetcdfFileWriter.findVariable(Mockito.anyString()))
			   .thenReturn(variable);

		// When
		Variable actual = m_Testable.findVariable(name);

		// Then
		Assert.assertEquals(variable, actual);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).findVariable(
			Mockito.eq(name));
	}

	/**
	 * {@link NetcdfWriter#getLocation()} Tests that we delegate to the
	 * internal file's implementation.
	 */
	@Test
	public void testGetLocation() {

		// Given
		String location = "location";
		NetcdfFile ncFile = Mockito.mock(NetcdfFile.class);

		// The location comes from the underlying NetcdfFile, not from the writer itself, so both
		// levels have to be stubbed.
		Mockito.when(m_NetcdfFileWriter.getNetcdfFile()).thenReturn(ncFile);
		Mockito.when(ncFile.getLocation()).thenReturn(location);

		// When
		String actual = m_Testable.getLocation();

		// Then
		Assertions.assertThat(actual).isEqualTo(location);
	}

	/**
	 * {@link NetcdfWriter#getVersion()} Tests that the version is never
	 * null and matches whether NetCDF-4 support is available.
	 */
	@Test
	public final void testGetVersion() {

		// Given

		// When
		NetcdfWriter.Version actual = NetcdfWriter.getVersion();

		// Then
		Assert.assertNotNull(actual);
		// The expected version depends on the runtime: netcdf4 when NetCDF-4 support is available,
		// otherwise netcdf3. Either way the result is never null.
		if (NetcdfWriter.isNetcdfVersion4Available()) {
			Assert.assertEquals(NetcdfWriter.Version.netcdf4, actual);
		} else { // NetCDF-4 not available
			Assert.assertEquals(NetcdfWriter.Version.netcdf3, actual);
		}
	}

	/**
	 * {@link NetcdfWriter#isDefineMode()} Tests that we delegate to it.
	 */
	@Test
	public void testIsDefineMode() {

		// Given
		boolean value = true;
		Mockito.when(m_NetcdfFileWriter.isDefineMode()).thenReturn(value);

		// When
		boolean actual = m_Testable.isDefineMode();

		// Then
		Assertions.assertThat(actual).isEqualTo(value);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).isDefineMode();
	}

	/**
	 * Tests that we can check NetCDF-4 support is available.
	 */
	@Test
	public final void testIsNetcdfVersion4Available() {

		// When
		NetcdfWriter.isNetcdfVersion4Available();
	}

	/**
	 * {@link NetcdfWriter#openExisting(File)} Tests that we open an existing
	 * file.
	 */
	@Test
	public final void testOpenExistingFile() {

		// Given (a path to a non-existent file)
		try (NetcdfWriter writer =
				 NetcdfWriter.writerFor(m_File)) {
			prepare(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to create file: " + m_File);
		}
		// Confirms the first value reached disk before the second writer opens the file, so a
		// later failure can be traced to the modify step.
		verifyAttribute(m_AttrName, m_AttrValue);

		// When
		try (NetcdfWriter writer =
				 NetcdfWriter.openExisting(m_File)) {
			// modify handles both cases, whether the reopened writer starts in define mode or not.
			modify(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to modify file: " + m_File);
		}

		// Then
		verifyAttribute(m_AttrName, m_AttrValue2);
	}

	/**
	 * {@link NetcdfWriter#openExisting(String)} Tests that we open an
	 * existing file.
	 */
	@Test
	public final void testOpenExistingString() {

		// Given (a path to a non-existent file)
		try (NetcdfWriter writer =
				 NetcdfWriter.writerFor(m_Path)) {
			prepare(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to create file: " + m_Path);
		}
		verifyAttribute(m_AttrName, m_AttrValue);

		// When
		try (NetcdfWriter writer =
				 NetcdfWriter.openExisting(m_Path)) {
			modify(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to modify file: " + m_Path);
		}

		// Then
		verifyAttribute(m_AttrName, m_AttrValue2);
	}

	/**
	 * {@link NetcdfWriter#openExisting(String)} Tests that we reopen a
	 * netCDF-3 file that ends a few bytes past 1024, where netCDF-Java 4.5.5
	 * looks for an HDF5 signature.
	 */
	@Test
	public final void testOpenExistingStringEndingPastProbe() throws IOException {

		// Given (a netCDF-3 file of 1028 bytes)
		try (NetcdfWriter writer =
				 NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, m_Path)) {
			writer.addAttribute(new Attribute("pad", new String(new char[956]).replace('\0', 'x')));
			prepare(writer);
		}
		Assert.assertEquals(1028, m_File.length());

		// When
		try (NetcdfWriter writer =
				 NetcdfWriter.openExisting(m_Path)) {
			modify(writer);
		}

		// Then
		verifyAttribute(m_AttrName, m_AttrValue2);
	}

	/**
	 * {@link NetcdfWriter#renameVariable(String, String)} Tests that we
	 * delegate to it.
	 */
	@Test
	public void testRenameVariable() {

		// Given
		String oldValue = "old";
		String newValue = "new";
		Variable variable = Mockito.mock(Variable.class);
		Mockito.when(
			m_NetcdfFileWriter.renameVariable(Mockito.anyString(), Mockito.anyString()))
			   .thenReturn(variable);

		// When
		Variable actual = m_Testable.renameVariable(oldValue, newValue);

		// Then
		Assert.assertEquals(variable, actual);
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).renameVariable(
			Mockito.eq(oldValue), Mockito.eq(newValue));
	}

	/**
	 * {@link NetcdfWriter#setFill(boolean)} Tests that we delegate to it.
	 */
	@Test
	public void testSetFill() {

		// Given
		boolean value = true;

		// When
		m_Testable.setFill(value);

		// Then
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).setFill(Mockito.eq(value));
	}

	/**
	 * {@link NetcdfWriter#setLength(Dimension, int)} Tests that we delegate
	 * to it.
	 */
	@Test
	public void testSetLength() {

		// Given
		int length = 10;
		// setLength acts on the Dimension itself, so the verify targets the dimension mock rather
		// than the file writer.
		Dimension dimension = Mockito.mock(Dimension.class);

		// When
		m_Testable.setLength(dimension, length);

		// Then
		Mockito.verify(dimension, Mockito.times(1)).setLength(Mockito.eq(length));
	}

	/**
	 * {@link NetcdfWriter#setRedefineMode(boolean)} Tests that we delegate to
	 * it.
	 */
	@Test
	public void testSetRedefineMode() throws IOException {

		// Given
		boolean value = true;
		// The returned flag is whatever the underlying writer reports. Here it is stubbed to true
		// and expected back unchanged.
		Mockito
			.when(m_NetcdfFileWriter.setRedefineMode(Mockito.anyBoolean()))
			.thenReturn(value);

		// When
		boolean actual = m_Testable.setRedefineMode(value);

		// Then
		Assertions.assertThat(actual).isTrue();
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1))
			   .setRedefineMode(Mockito.eq(value));
	}

	/**
	 * {@link NetcdfWriter#updateAttribute(Variable, Attribute)} Tests that we
	 * delegate to it.
	 */
	@Test
	public void testUpdateAttribute() throws IOException {

		// Given
		Variable variable = Mockito.mock(Variable.class);
		Attribute attribute = Mockito.mock(Attribute.class);

		Mockito.doNothing().when(m_NetcdfFileWriter)
			   .updateAttribute(Mockito.any(Variable.class),
				   Mockito.any(Attribute.class));

		// When
		m_Testable.updateAttribute(variable, attribute);

		// Then
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).updateAttribute(
			Mockito.eq(variable), Mockito.eq(attribute));
	}

	/**
	 * {@link NetcdfWriter#writerFor(File)} Tests that we open an existing
	 * file.
	 */
	@Test
	public final void testWriterForFile() {

		// Given (a path to a non-existent file)
		try (NetcdfWriter writer =
				 NetcdfWriter.writerFor(m_File)) {
			prepare(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to create file: " + m_File);
		}
		verifyAttribute(m_AttrName, m_AttrValue);

		// When
		try (NetcdfWriter writer =
				 NetcdfWriter.writerFor(m_File)) {
			// Calling writerFor a second time on a path that now exists must open the file for
			// change rather than recreate it, or the attribute would be lost and the second verify
			// would fail.
			modify(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to modify file: " + m_File);
		}

		// Then
		verifyAttribute(m_AttrName, m_AttrValue2);
	}

	/**
	 * {@link NetcdfWriter#writerFor(String)} Tests that we open an existing
	 * file.
	 */
	@Test
	public final void testWriterForString() {

		// Given (a path to a non-existent file)
		try (NetcdfWriter writer =
				 NetcdfWriter.writerFor(m_Path)) {
			prepare(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to create file: " + m_Path);
		}
		verifyAttribute(m_AttrName, m_AttrValue);

		// When
		try (NetcdfWriter writer =
				 NetcdfWriter.writerFor(m_Path)) {
			modify(writer);
		} catch (Throwable p_Throwable) {
			p_Throwable.printStackTrace();
			Assert.fail("Unable to modify file: " + m_Path);
		}

		// Then
		verifyAttribute(m_AttrName, m_AttrValue2);
	}

	/**
	 * {@link NetcdfWriter#write(String, int[], Array)} Tests that we
	 * delegate to it.
	 */
	@Test
	public void testWriteStringIntArrayArray()
		throws IOException, InvalidRangeException {

		// Given
		String name = "name";
		// An empty origin array is enough. Mockito.eq on an int[] compares contents, and
		// any(origin.getClass()) matches the int[] overload.
		int origin[] = {};
		Array array = Mockito.mock(Array.class);
		Variable variable = Mockito.mock(Variable.class);
		Mockito.when(m_NetcdfFileWriter.findVariable(name)).thenReturn(variable);
		Mockito
			.doNothing()
			.when(m_NetcdfFileWriter)
			.write(Mockito.any(Variable.class), Mockito.any(origin.getClass()),
				Mockito.any(Array.class));

		// When
		m_Testable.write(name, origin, array);

		// Then
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).write(Mockito.eq(variable),
			Mockito.eq(origin),
			Mockito.eq(array));
	}

	/**
	 * {@link NetcdfWriter#write(Variable, Array)} Tests that we delegate to
	 * it.
	 */
	@Test
	public void testWriteVariableArray()
		throws IOException, InvalidRangeException {

		// Given
		Variable variable = Mockito.mock(Variable.class);
		Array array = Mockito.mock(Array.class);
		Mockito
			.doNothing()
			.when(m_NetcdfFileWriter)
			.write(Mockito.any(Variable.class), Mockito.any(Array.class));

		// When
		m_Testable.write(variable, array);

		// Then
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).write(Mockito.eq(variable),
			Mockito.eq(array));
	}

	/**
	 * {@link NetcdfWriter#write(Variable, int[], Array)} Tests that we
	 * delegate to it.
	 */
	@Test
	public void testWriteVariableIntArrayArray()
		throws IOException, InvalidRangeException {

		// Given
		Variable variable = Mockito.mock(Variable.class);
		// Uses the same empty-origin approach as the String overload, here with a Variable target.
		int origin[] = {};
		Array array = Mockito.mock(Array.class);
		Mockito
			.doNothing()
			.when(m_NetcdfFileWriter)
			.write(Mockito.any(Variable.class), Mockito.any(origin.getClass()),
				Mockito.any(Array.class));

		// When
		m_Testable.write(variable, origin, array);

		// Then
		Mockito.verify(m_NetcdfFileWriter, Mockito.times(1)).write(Mockito.eq(variable),
			Mockito.eq(origin),
			Mockito.eq(array));
	}

	/**
	 * Verifies that a global attribute with the expected value exists on the
	 * specified path.
	 *
	 * @param p_AttrName  Name of global attribute.
	 * @param p_AttrValue Expected value of global attribute.
	 */
	private void verifyAttribute(final String p_AttrName, final String p_AttrValue) {
		// Reads the file back with a separate reader rather than the writer, so the check sees
		// only what was actually written to disk. Any failure, including a missing attribute (attr
		// is then null), a value mismatch or an open error, is turned into a test failure that
		// names the attribute, the expected value and the path.
		try (NetcdfFile file = NetcdfFiles.open(m_Path)) {
			Attribute attr = file.findGlobalAttribute(p_AttrName);
			Preconditions.checkState(
				attr.getStringValue().equals(p_AttrValue));
		} catch (Throwable p_Throwable) {
			Assert
				.fail(String.format(
					"Unable to verify attribute '%s' exists and has value '%s' for "
						+ "file '%s': %s", p_AttrName, p_AttrValue, m_Path,
					p_Throwable.getMessage()));
		}
	}

}
