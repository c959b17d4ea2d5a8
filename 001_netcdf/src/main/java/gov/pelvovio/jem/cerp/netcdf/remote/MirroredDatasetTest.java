/*
 * Tests MirroredDataset, which pairs a remote catalog Dataset with a local copy in the temp
 * directory, against Mockito stubs of the remote side. setUp builds two instances over mocks that
 * differ only in URL path; equality, hash and ordering checks rely on that difference. Status
 * tests create, write or stamp the local file and delete it in finally blocks. That keeps a later
 * test from seeing a file left behind, since both instances share one directory. Last-modified
 * tests copy sample files from the AllTests data directory so the originals are never changed.
 */
package gov.pelvovio.jem.cerp.netcdf.remote;

import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiConsumer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

import thredds.client.catalog.Dataset;

import ucar.nc2.units.DateType;

public class MirroredDatasetTest {

    /**
     * Rebuilt for each test in setUp over m_MockDataset; testGetRemoteSize replaces it with an
     * instance over its own mock.
     */
    private MirroredDataset m_Dataset;

    private MirroredDataset m_Dataset2;

    private Dataset m_MockDataset;

    private Dataset m_MockDataset2;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception
	{

		final Class<?> classToTest = MirroredDataset.class;
		final Class<?> testingClass = MirroredDatasetTest.class;

		AllTests.assertHasRequiredMethods( classToTest, testingClass );

	}

	/**
	 * Runs one checker that expects equality on an instance compared with itself, and one that
	 * expects inequality on two instances whose mocks differ only in URL path; testEquals and
	 * testHashCode pass different checkers.
	 */
	private void equalityTests( final BiConsumer<Object, Object> p_TestEquals, final BiConsumer<Object, Object> p_TestNotEqual)
			throws Exception
	{

		p_TestEquals.accept( m_Dataset,  m_Dataset );

		p_TestNotEqual.accept( m_Dataset,  m_Dataset2 );
	}

    @Before
    public void setUp() throws Exception
    {

        // The stubs are added after construction, so the tests require the constructor not to
        // depend on the URL path or dates.
        m_MockDataset = Mockito.mock( Dataset.class );
        m_Dataset = new MirroredDataset( m_MockDataset,
            new File( StandardSystemProperty.JAVA_IO_TMPDIR.value() ) );

        m_MockDataset2 = Mockito.mock( Dataset.class );
        m_Dataset2 = new MirroredDataset( m_MockDataset2,
            new File( StandardSystemProperty.JAVA_IO_TMPDIR.value() ) );

        // The same single-entry list serves both mocks, so dates cannot cause a difference; only
        // the URL paths "dataset1" and "dataset2" do.
        final List<DateType> dates = Lists.newArrayList( new DateType( true, new Date( 0 ) ) );
        Mockito.when( m_MockDataset.getUrlPath() ).thenReturn( "dataset1" );
        Mockito.when( m_MockDataset.getDates() ).thenReturn( dates );
        Mockito.when( m_MockDataset2.getUrlPath() ).thenReturn( "dataset2" );
        Mockito.when( m_MockDataset2.getDates() ).thenReturn( dates );

    }

    /**
     * Test method for {@link MirroredDataset#compareTo(MirroredDataset)}.
     */
    @Test
	public void testCompareTo()
	{

		final String d1Name = m_Dataset.getRemoteDataset().getUrlPath();
		final String d2Name = m_Dataset2.getRemoteDataset().getUrlPath();

		// check natural order
		Assert.assertEquals( d1Name.compareTo( d2Name ), m_Dataset.compareTo( m_Dataset2 ) );

		// check switched order
		Assert.assertEquals( d2Name.compareTo( d1Name ), m_Dataset2.compareTo( m_Dataset ) );

		// A string compared with itself gives 0, so comparing an instance with itself must also
		// give 0.
		Assert.assertEquals( d1Name.compareTo( d1Name ), m_Dataset.compareTo( m_Dataset ) );
	}

    /**
     * Test method for {@link MirroredDataset#equals(Object)}.
     */
    @Test
    public final void testEquals() throws Exception
    {
    	// Equal instances must satisfy assertEquals, which relies on equals.
    	final BiConsumer<Object, Object> testEquals = ( same, alsosame)
    			-> Assert.assertEquals( same, alsosame );
    	final BiConsumer<Object, Object> testNotEqual = ( one, two)
				-> Assert.assertNotEquals( one, two );
		equalityTests( testEquals, testNotEqual );

	}

    /**
     * Test method for {@link MirroredDataset#getLastModifiedAttribute(java.io.File)}.
     */
    @Test
    public void testGetLastModifiedAttribute()
    {

        final File srcFile = new File( AllTests.getDataDirectory(), "/sampleVarCreator_days.nc" );
        final Optional<Date> lastModifiedAttribute = MirroredDataset.getLastModifiedAttribute( srcFile );
        Assert.assertNotNull( lastModifiedAttribute );
        Assert.assertTrue( lastModifiedAttribute.isPresent() );
        // The expected millisecond value must match the attribute stored in the sample file, not
        // the file system time.
        Assert.assertEquals( 1299677923000L, lastModifiedAttribute.get().getTime() );

    }

    /**
     * Test method for {@link MirroredDataset#getLocalFile()}.
     */
    @Test
    public void testGetLocalFile()
    {

        final File localFile = m_Dataset.getLocalFile();
        Assert.assertNotNull( localFile );

    }

    /**
     * Test method for {@link MirroredDataset#getLocalFileTmp()}.
     */
    @Test
	public void testGetLocalFileTmp()
	{

		// The temp file must already exist and be empty when returned, so the getter itself
		// creates it.
		final File localFileTmp = m_Dataset.getLocalFileTmp();
		Assert.assertNotNull( localFileTmp );
		Assert.assertTrue( localFileTmp.exists() );
		Assert.assertEquals( 0L, localFileTmp.length() );
	}

    /**
     * Test method for {@link MirroredDataset#getLocalLastModified()}.
     */
    @Test
    public void testGetLocalLastModified()
    {

        // With a one-minute tolerance, a localLastModified of 120000 ms passes when the file's own
        // modification time is at least 60000 ms.
        final Date localLastModified = m_Dataset.getLocalLastModified();
        Assert.assertNotNull( localLastModified );
        final File localFile = m_Dataset.getLocalFile();

        // truncating past milliseconds precision requires
        // tolerance for comparsion of millisecond precision
        final int tolerance = 60000;
        Assert.assertTrue( String.format( "Comparing %s to %s with tolerance: %s",
        		localFile.lastModified(),
				localLastModified.getTime(), tolerance ),
			localFile.lastModified() >= localLastModified.getTime() - tolerance );

    }

    /**
     * Test method for {@link MirroredDataset#getLocalStatus()}.
     */
    @Test
    public void testGetLocalStatus() throws IOException
    {

        // No local file exists yet, so the status must be DOES_NOT_EXIST.
        Assert.assertEquals( MirroredStatus.DOES_NOT_EXIST, m_Dataset.getLocalStatus() );

        Assert.assertTrue( "Create file failed.", m_Dataset.getLocalFile().createNewFile() );
        try
        {
            // An empty file exists but is not a readable NetCDF file, so it must be reported as
            // INVALID rather than missing.
            Assert.assertEquals( MirroredStatus.INVALID, m_Dataset.getLocalStatus() );
        }
        finally
        {
            m_Dataset.getLocalFile().delete();
        }
    }

    /**
     * A local copy written here is NOT_SYNCHRONIZED while its last modified date is before the
     * remote one, and SYNCHRONIZED once it is set to the remote date.
     */
    @Test
    public void testGetLocalStatusOfWrittenFile() throws IOException
    {
        // Replaces the setUp dates with a non-present date at a fixed time, so remote and local
        // dates can be compared exactly.
        final Date remote = new Date( 1299677923000L );
        Mockito.when( m_MockDataset.getDates() ).thenReturn( Lists.newArrayList( new DateType( false, remote ) ) );
        final File localFile = m_Dataset.getLocalFile();
        try
        {
            // Writes a minimal valid NetCDF-3 file with one dimension of length 1, so the status
            // depends on dates and not on validity.
            try ( NetcdfWriter writer = NetcdfWriter.createNew( NetcdfWriter.Version.netcdf3, localFile.getPath() ) )
            {
                writer.addDimension( "x", 1 );
                writer.create();
            }
            // A local date one second before the remote one must count as out of date.
            m_Dataset.setLocalLastModified( new Date( remote.getTime() - 1000 ) );
            Assert.assertEquals( MirroredStatus.NOT_SYNCHRONIZED, m_Dataset.getLocalStatus() );

            m_Dataset.setLocalLastModified( remote );
            Assert.assertEquals( MirroredStatus.SYNCHRONIZED, m_Dataset.getLocalStatus() );
        }
        finally
        {
            localFile.delete();
        }
    }

    /**
     * Test method for {@link MirroredDataset#getLocalStatusCached()}.
     */
    @Test
    public void testGetLocalStatusCached() throws IOException
    {

        // The first getLocalStatus call fixes what getLocalStatusCached later returns.
        Assert.assertEquals( MirroredStatus.DOES_NOT_EXIST, m_Dataset.getLocalStatus() );
        Assert.assertEquals( MirroredStatus.DOES_NOT_EXIST, m_Dataset.getLocalStatusCached() );

        Assert.assertTrue( "Create file failed.", m_Dataset.getLocalFile().createNewFile() );

        try
        {
            Assert.assertEquals( MirroredStatus.INVALID, m_Dataset.getLocalStatus() );
            // Although a fresh check now reports INVALID, the cached status must still be the
            // DOES_NOT_EXIST found earlier; a later getLocalStatus call must not refresh it.
            Assert.assertEquals( MirroredStatus.DOES_NOT_EXIST, m_Dataset.getLocalStatusCached() );
        }
        finally
        {
            m_Dataset.getLocalFile().delete();
        }
    }

    /**
     * Test method for {@link MirroredDataset#getRemoteDataset()}.
     */
    @Test
    public void testGetRemoteDataset()
    {

        Assert.assertNotNull( m_Dataset.getRemoteDataset() );

    }

    /**
     * Test method for {@link MirroredDataset#getRemoteLastModified()}.
     */
    @Test
    public void testGetRemoteLastModified()
    {
    	final long remoteModified = m_Dataset.getRemoteLastModified().getTime();
        // The remote date must fall strictly after the epoch and not after now: the "present" date of
        // setUp is the time it is read, which may be the same millisecond as now.
        Assert.assertTrue( new Date().getTime() >= remoteModified && remoteModified > 0 );
    }

    /**
     * Test method for {@link MirroredDataset#getRemoteSize()}.
     */
    @Test
    public void testGetRemoteSize()
    {

        // A random size checks that the remote size is passed through for arbitrary values, not
        // one chosen value.
        final Long sizeLocal = new Random().nextLong();

        final Dataset dataset = Mockito.mock( Dataset.class );
        Mockito.when( dataset.getDataSize() ).thenReturn( sizeLocal );

        m_Dataset = new MirroredDataset( dataset, new File( StandardSystemProperty.JAVA_IO_TMPDIR.value() ) );
        final Long sizeRemote = m_Dataset.getRemoteSize();

        // The relative difference must stay under 0.1%; for a size of 1,000,000 the results may
        // differ by less than 1,000.
        final float ratio = Math.abs( sizeLocal - sizeRemote ) / sizeLocal.floatValue();
        // allow 0.1% tolerance
        Assert.assertTrue( String.format( "Size variance greater than tolerance detected: %s", ratio ), ratio < 0.001 );

        // Zero is checked exactly, since the ratio above would divide by zero.
        Mockito.when( dataset.getDataSize() ).thenReturn( 0L );
        Assert.assertEquals( 0L, m_Dataset.getRemoteSize().longValue() );
    }

    /**
     * Test method for {@link MirroredDataset#hashCode()}.
     */
    @Test
    public final void testHashCode() throws Exception
    {
    	// Equal objects must share a hash code, and here the two differently named instances must
    	// not collide.
    	final BiConsumer<Object, Object> testEquals = ( same, alsosame)
				-> Assert.assertEquals( same.hashCode(), alsosame.hashCode() );
		final BiConsumer<Object, Object> testNotEqual = ( one, two)
				-> Assert.assertNotEquals( one.hashCode(), two.hashCode() );
		equalityTests( testEquals, testNotEqual );
    }

    /**
     * Test method for {@link MirroredDataset#setLastModified(java.io.File, java.util.Date)}.
     */
    @Test
    public void testSetLastModified() throws IOException
    {

        // Works on a copy so that writing the attribute never changes the shared sample file.
        final File tempFile = File.createTempFile( "test", ".nc" );

        try
        {
            final File srcFile = new File( AllTests.getDataDirectory(), "/week1.nc" );
            Assert.assertTrue( String.format( "%s does not exist.", srcFile.getAbsolutePath() ), srcFile.exists() );
            Files.copy( srcFile, tempFile );

            final Date lastModified = new Date();
            // The written date must be read back equal to the millisecond through
            // getLastModifiedAttribute.
            MirroredDataset.setLastModified( tempFile, lastModified );
            Assert.assertEquals( lastModified, MirroredDataset.getLastModifiedAttribute( tempFile ).get() );
        }
        finally
        {
            tempFile.delete();
        }

    }

    /**
     * Test method for {@link MirroredDataset#setLocalLastModified(java.util.Date)}.
     */
    @Test
    public void testSetLocalLastModified() throws IOException
    {

        final File tempFile = File.createTempFile( "test", ".nc" );

        try
        {
            final File srcFile = new File( AllTests.getDataDirectory(), "/week1.nc" );
            Assert.assertTrue( String.format( "%s does not exist.", srcFile.getAbsolutePath() ), srcFile.exists() );
            Files.copy( srcFile, tempFile );

            final Date lastModified = new Date();
            // Partial mock: only setLocalLastModified runs real code, and getLocalFile is stubbed
            // to the temp copy, so the real method writes there.
            final MirroredDataset dataset = Mockito.mock( MirroredDataset.class );
            Mockito.when( dataset.getLocalFile() ).thenReturn( tempFile );
            Mockito.doCallRealMethod().when( dataset ).setLocalLastModified( ArgumentMatchers.any( Date.class ) );

            dataset.setLocalLastModified( lastModified );
            // Confirms the real method was reached through exactly one call before its effect on
            // the file is checked.
            Mockito.verify( dataset, Mockito.times( 1 ) ).setLocalLastModified( lastModified );

            Assert.assertEquals( lastModified, MirroredDataset.getLastModifiedAttribute( tempFile ).get() );
        }
        finally
        {
            tempFile.delete();
        }

    }

}
