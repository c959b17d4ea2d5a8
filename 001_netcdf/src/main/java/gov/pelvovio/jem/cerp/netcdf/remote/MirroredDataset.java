package gov.pelvovio.jem.cerp.netcdf.remote;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.util.Dates;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

import thredds.client.catalog.Dataset;

import ucar.nc2.Attribute;
import ucar.nc2.Group;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.units.DateType;

/**
 * Utility class for the management of keeping NetCDF files locally in synchronization with remote
 * THREDDS NetCDF files. Files are synchronized based on date metadata.
 *
 * <p>Simply create an instance of this class and use the provided methods to compare file states.
 * {@link #equals(Object)} compares the underlying remote datasets only.
 *
 * <p>Sorting and comparison is performed based on the remote URL paths only, and not the
 * associated metadata.
 *
 */
public class MirroredDataset implements Comparable<MirroredDataset> {

    /**
     * Global attribute that holds the last modified date as an ISO date-time string.
     */
    private static final String HISTORY_ATTRIBUTE = "history";

    private static final Logger log = Logger.getLogger(MirroredDataset.class);

    /**
     * Opens the NetCDF file and returns the last modified date (stored in the NetCDF history
     * attribute).
     *
     * @param p_NetCDFFile the NetCDF file to read the modified date.
     * @return the date this file was last modified, <code>Optional.empty()</code> if unset or file
     *         not found.
     */
    public static Optional<Date> getLastModifiedAttribute(File p_NetCDFFile) {
        if (!p_NetCDFFile.exists()) {
            return Optional.empty();
        }

        String location = p_NetCDFFile.getAbsolutePath();
        // The dataset is opened only to read attributes and is closed before returning.
        try (NetcdfDataset localDataset = NetcdfDatasets.openDataset(location)) {
            Group global = localDataset.getRootGroup();
            for (Attribute attribute : global.getAttributes()) {
                if (NetcdfUtil.getName(attribute).equals(HISTORY_ATTRIBUTE)) {
                    String stringValue = attribute.getStringValue();
                    // A value that does not parse is logged and skipped; the loop goes on to any
                    // later history attribute, and if none parses the result is empty.
                    try {
                        return Optional.of(Dates.fromDateTimeStringISO(stringValue));
                    } catch (ParseException e) {
                        String message = String.format("Unable to parse history attribute value: %s",
                                stringValue);
                        log.error(message, e);
                    } catch (NumberFormatException e) {
                        String message = String.format("Unable to parse history attribute value: %s",
                                stringValue);
                        log.error(message, e);
                    }
                }
            }
        } catch (IOException e) {
            // Read failures on an existing file are unchecked, unlike the missing file case, which
            // is empty.
            throw new IllegalStateException(
                    String.format("Unable to read from local file: %s", location), e);
        }
        return Optional.empty();
    }

    /**
     * Sets the last modified date of the existing NetCDF file. This is performed via updating the
     * history attribute of the NetCDF file.
     *
     * <p>In cases where an exception is thrown, a best attempt is made to delete the existing the
     * file since it did not write correctly.
     *
     * @param p_NetCDFFile the NetCDF file to set the last modified time.
     * @param p_LastModified the last modified date to set on the file.
     * @throws IOException thrown on I/O error writing file date (attempts to delete file upon I/O
     *         error).
     */
    public static void setLastModified(File p_NetCDFFile, Date p_LastModified) throws IOException {
        File localFile = p_NetCDFFile;
        // The attribute can only be added in redefine mode, which is turned off again before
        // closing to commit the header.
        try (NetcdfWriter writer = NetcdfWriter.openExisting(localFile.getAbsolutePath())) {
            writer.setRedefineMode(true);
            NetcdfVarCreator.addHistoryGlobalAttribute(writer, Dates.toDateTimeStringISO(p_LastModified));
            writer.setRedefineMode(false);
            writer.close();
        } catch (Exception e) {
            String message = new StringBuilder("Unable write last modified date to local file: ")
                    .append(localFile.getAbsolutePath()).toString();
            // A file whose date could not be written is deleted so it is not later taken as
            // mirrored; a failed delete is only logged.
            boolean deleted = localFile.delete();
            if (!deleted) {
                log.error(new StringBuilder("Unable to delete file: ")
                        .append(localFile.getAbsolutePath()).toString());
            }
            throw new IOException(message, e);
        }
    }

    private final Dataset m_Dataset;

    private final File m_DestDirectory;

    /**
     * Holds at most one entry under the key true, so the status is computed once and then reused
     * with no expiry.
     */
    private final Cache<Boolean, MirroredStatus> m_StatusCache;

    @SuppressWarnings("unused")
    private MirroredDataset() {
        // Always fails the null check; this constructor only exists to be present, not to be used.
        this(null, null);
    }

    /**
     * Creates a new MirroredDataset instance from the specified remote Dataset and local destination
     * directory.
     *
     * @param p_Dataset the remote Dataset.
     * @param p_DestDirectory the local destination directory.
     */
    public MirroredDataset(Dataset p_Dataset, File p_DestDirectory) {
        m_Dataset = Preconditions.checkNotNull(p_Dataset);
        m_DestDirectory = p_DestDirectory;
        // The destination directory may be null, in which case paths resolve against the working
        // directory.
        m_StatusCache = CacheBuilder.newBuilder().maximumSize(1).build();
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(MirroredDataset p_Other) {
        // Consistent with equals only if datasets with the same URL path are equal.
        return m_Dataset.getUrlPath().compareTo(p_Other.m_Dataset.getUrlPath());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object p_Obj) {
        if (this == p_Obj) {
            return true;
        }

        if (!(p_Obj instanceof MirroredDataset)) {
            return false;
        }

        MirroredDataset other = (MirroredDataset) p_Obj;
        return Objects.equal(m_Dataset, other.m_Dataset);
    }

    /**
     * Gets a {@link File} corresponding to the location of this file on the local file system.
     *
     * @return a {@link File} to which the remote file should be stored on the local file system.
     */
    public File getLocalFile() {
        return resolveInDestDirectory(m_Dataset.getUrlPath());
    }

    /**
     * Rejects paths such as ones with ".." that normalize to a place outside the destination
     * directory; the returned file itself is not normalized.
     */
    private File resolveInDestDirectory(String p_RelativePath) {
        File file = new File(m_DestDirectory, p_RelativePath);
        File base = m_DestDirectory == null ? new File("") : m_DestDirectory;
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath)) {
            throw new IllegalArgumentException(String.format(
                    "Dataset path lies outside the destination directory: %s", p_RelativePath));
        }
        return file;
    }

    /**
     * Gets a temporary {@link File} corresponding to the location of this file on the local file
     * system.
     *
     * @return a {@link File} to which the remote file will be stored on the local file system.
     */
    public File getLocalFileTmp() {
        try {
            // The URL path is used as the name prefix; if it holds separators or is too short,
            // creation fails and the fixed name below is used instead.
            File tempFile = File.createTempFile(m_Dataset.getUrlPath(), ".tmp", m_DestDirectory);
            // The temp file is removed when the JVM exits unless it has been renamed away first.
            tempFile.deleteOnExit();
            return tempFile;
        } catch (IOException e) {
            String message = String.format("Unable to create temporary file.");
            log.error(message, e);
            // Unlike the temp file, this fixed name is shared by every call for the dataset.
            return resolveInDestDirectory(new StringBuilder(m_Dataset.getUrlPath()).append(".tmp").toString());
        }
    }

    /**
     * Gets the date this file was last modified, as stored in the history attribute of the local
     * file.
     *
     * @return date this file was last modified, or the epoch if unset.
     */
    public Date getLocalLastModified() {
        File file = getLocalFile();
        // Epoch default makes any remote date count as newer, so an unset date means not
        // synchronized.
        Date lastModifiedLocal = new Date(0);
        Optional<Date> lastModifiedAttribute = getLastModifiedAttribute(file);
        return lastModifiedAttribute.orElse(lastModifiedLocal);
    }

    /**
     * Computes the {@link MirroredStatus} of this file by comparing the local file with the remote
     * dataset.
     *
     * <ul>
     * <li>DOES_NOT_EXIST if the local file does not exist</li>
     * <li>INVALID if the local file is 0 bytes or its last modified date cannot be read</li>
     * <li>NOT_SYNCHRONIZED if the remote last modified date is later than the local one</li>
     * <li>SYNCHRONIZED otherwise</li>
     * </ul>
     *
     * @return the {@link MirroredStatus} describing the mirrored status of this dataset.
     */
    public MirroredStatus getLocalStatus() {
        File localFile = getLocalFile();

        // Does local file exist?
        if (!localFile.exists()) {
            return MirroredStatus.DOES_NOT_EXIST;
        }

        // Does local file have a size (anything written to it)
        if (localFile.length() == 0) {
            return MirroredStatus.INVALID;
        }

        // Read the local last modified date
        Date lastModifiedLocal = null;
        try {
            // Catches the unchecked error from an unreadable file so it is reported as INVALID
            // instead of escaping.
            lastModifiedLocal = getLocalLastModified();
        } catch (Throwable t) {
            log.warn(String.format("Unable to get local last modified time: %s", t.getMessage()));
            return MirroredStatus.INVALID;
        }

        // Compare remote and local dates
        Date lastModifiedRemote = getRemoteLastModified();
        // Equal dates count as synchronized; only a strictly later remote date triggers a refresh.
        if (lastModifiedRemote.after(lastModifiedLocal)) {
            return MirroredStatus.NOT_SYNCHRONIZED;
        }

        return MirroredStatus.SYNCHRONIZED;
    }

    /**
     * Gets the cached result of {@link #getLocalStatus()}, computing it on first use.
     *
     * @return the {@link MirroredStatus} describing the mirrored status of this dataset.
     */
    public MirroredStatus getLocalStatusCached() {
        try {
            // Once a status is cached it never updates, even after the local file is rewritten; an
            // instance reflects the first check only.
            return m_StatusCache.get(true, new Callable<MirroredStatus>() {
                @Override
                public MirroredStatus call() throws Exception {
                    return getLocalStatus();
                }
            });
        } catch (ExecutionException e) {
            log.error("Unable to get value from cache.", e);
            // On a computation failure the status is computed again directly, and the exception is
            // rethrown unchecked from there if it repeats.
            return getLocalStatus();
        }
    }

    /**
     * Gets the underlying Dataset instance of this mirrored file.
     *
     * @return the underlying Dataset instance of this mirrored file.
     */
    public Dataset getRemoteDataset() {
        return m_Dataset;
    }

    /**
     * Gets the date this file was last modified as reported by this dataset.
     *
     * @return date this file was last modified.
     */
    public Date getRemoteLastModified() {
        // A sorted set keeps the latest of all the dataset's dates, so the newest one wins;
        // duplicates collapse.
        SortedSet<Date> remoteDates = Sets.newTreeSet(
                Iterables.transform(m_Dataset.getDates(),
                        new Function<DateType, Date>() {
                            @Override
                            public Date apply(DateType p_DateType) {
                                try {
                                    return Dates.fromDateTimeStringISO(
                                            p_DateType.toDateTimeStringISO());
                                } catch (ParseException e) {
                                    String message = String.format("Unable to parse date string: %s",
                                            p_DateType.toDateTimeStringISO());
                                    // One unparsable remote date makes the whole lookup fail.
                                    throw new RuntimeException(message, e);
                                }
                            }
                        }));
        // Throws if the dataset reports no dates, since last() on an empty set has no element.
        Date lastModifiedRemote = remoteDates.last();
        return lastModifiedRemote;
    }

    /**
     * Gets the size of the remote file in bytes.
     *
     * @return the size of the remote file in bytes.
     */
    public Long getRemoteSize() {
        return m_Dataset.getDataSize();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Matches equals, which also compares only the dataset.
        return Objects.hashCode(m_Dataset);
    }

    /**
     * Sets the last modified date of the local file. This is performed via updating the history
     * attribute of the NetCDF file.
     *
     * @param p_LastModified the last modified date to set on the file.
     * @throws IOException thrown on I/O error writing file date (attempts to delete file upon I/O
     *         error).
     */
    public void setLocalLastModified(Date p_LastModified) throws IOException {
        File localFile = getLocalFile();
        setLastModified(localFile, p_LastModified);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return m_Dataset.toString();
    }

}
