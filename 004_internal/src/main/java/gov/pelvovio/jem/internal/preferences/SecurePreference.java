package gov.pelvovio.jem.internal.preferences;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * <p>
 * An implementation of <code>ISecurePreference</code> backed by an
 * <code>ISecurePreferences</code> object. Default values must be accessed with
 * the methods in this class. The default value of the
 * <code>ISecurePreferences</code> will be ignored.
 * </p>
 * <p>
 * If the secure store cannot be opened without a password, this object will
 * create a default password based on the product name.
 * </p>
 */
public class SecurePreference implements ISecurePreference {
  /** The default prefix for the secure store. */
  private static final String DEFAULT_PREFIX = "gov.pelvovio.jem.internal";

  /** The log. */
  private static Logger log = Logger.getLogger(SecurePreference.class);

  /**
   * The secure store, opened lazily on first access. The default password
   * will be based on the product.
   */
  private static ISecurePreferences s_StoreForBundle;

  /** The name of the secure storage file in the bundle state location. */
  private static final String SECURE_STORAGE_FILENAME = "secure_storage";

  /**
   * initialized secure store.
   * 
   * @return the secured store.
   * @throws StorageException
   *         if the secure store cannot be opened
   */
  private static synchronized ISecurePreferences
    getStoreForBundle() throws StorageException {
    // The store is opened once and shared by every instance. The method is synchronized so
    // concurrent first calls cannot each open and assign their own store.
    if (s_StoreForBundle == null) {
      final IProduct product = Platform.getProduct();
      try {
        IPath stateLocation = Platform.getStateLocation(
          product.getDefiningBundle()
          );
        File stateFile = stateLocation.toFile();
        // The store file sits in the product's defining bundle state location, as <state
        // location>/secure_storage.
        final File secureStorageFile = new File(
          stateFile.getAbsolutePath() + File.separator + SECURE_STORAGE_FILENAME
          );
        log.info(
          "Secure Storage: " + secureStorageFile.getAbsolutePath()
          );

        /*
         * Password entered dialog prevented by promptUser.
         */
        s_StoreForBundle =
          SecurePreferencesFactory.open(
            secureStorageFile.toURI().toURL(), ImmutableMap.of(
              "org.eclipse.equinox.security.storage.promptUser", false
              )
            );
        // This encrypted write checks whether the store can get a password without prompting. If
        // it succeeds, the store opened above is kept.
        try {
          s_StoreForBundle.putByteArray(
            SECURE_STORAGE_FILENAME,
            DEFAULT_PREFIX.getBytes(),
            true
            );
          log.info("Default password retrieved.");
        } catch (StorageException se) {
          // Only NO_PASSWORD leads to reopening with a default password. Any other error code is
          // not rethrown, and the store opened above stays in use.
          if (se.getErrorCode() ==
            StorageException.NO_PASSWORD) {
            log.info(
              "Creating default password."
              );
            /*
             * Default password derived from the product name with a random
             * salt, so the store can be opened without prompting the user.
             */
            final Random r = new SecureRandom();
            // The salt is 20 random bytes.
            final byte[] salt = new byte[20];
            r.nextBytes(salt);
            // nextInt(20) yields 0..19, so the iteration count is between 1 and 20.
            final int iterationCount = r.nextInt(20) + 1;
            final PBEKeySpec defaultPassword = new PBEKeySpec(
              product.getName().toCharArray(), salt, iterationCount
              );
            // The new store replaces the first one. A fresh salt and iteration count are drawn
            // each time this branch runs.
            s_StoreForBundle =
              SecurePreferencesFactory.open(
                secureStorageFile.toURI().toURL(), ImmutableMap.of(
                  "org.eclipse.equinox.security.storage.promptUser",
                  false,
                  "org.eclipse.equinox.security.storage.defaultPassword",
                  defaultPassword
                  )
                );
          }
        }
      } catch (IOException e) {
        // URL conversion failures are wrapped so that callers only ever deal with
        // StorageException.
        throw new StorageException(
          StorageException.INTERNAL_ERROR, e
          );
      }
    }

    // After the first successful open, every caller gets this same instance.
    return s_StoreForBundle;
  }

  /**
   * The ID.
   */
  private final String m_ID;

  /**
   * The description.
   */
  private final String m_Description;

  /**
   * The package prefix to ensure unique node identifiers.
   */
  private final String m_NodePath;

  /**
   * Default value, may be null.
   */
  private Object m_Default;

  /**
   * <p>
   * Constructs a new <code>SecurePreference</code> with the specified
   * attributes.
   * </p>
   * <p>
   * The node key prefix will be the bundle name.
   * </p>
   * 
   * @param p_Key
   *        the key. May not be <code>null</code> or empty.
   * @param p_Description
   *        a description of this secure preference. May not be
   *        <code>null</code>.
   * @param p_Default
   *        the default value, may be <code>null</code> but the proper
   *        accessors must be used to set or retrieve default values.
   * @throws NullPointerException
   *         if the node package path is <code>null</code> or if the description
   *         is <code>null</code>.
   * @throws IllegalArgumentException
   *         if the key is <code>null</code> or empty.
   */
  public SecurePreference(String p_Key, String p_Description, Object p_Default) {
    // The node prefix is the symbolic name of the product's defining bundle. With no product,
    // DEFAULT_PREFIX is used.
    this(
      Platform.getProduct() != null
        ? Platform.getProduct()
          .getDefiningBundle()
          .getSymbolicName()
        : DEFAULT_PREFIX,
      p_Key,
      p_Description,
      p_Default
      );
  }

  /**
   * Creates a new <code>SecurePreference</code> with the specified attributes.
   * 
   * @param p_Node
   *        the package path of the node. May not be <code>null</code>;
   * @param p_Key
   *        the key. May not be <code>null</code> or empty.
   * @param p_Description
   *        a description of this secure preference. May not be
   *        <code>null</code>.
   * @param p_Default
   *                Default value, may be <code>null</code>.
   */
  private SecurePreference(
    String p_Node, String p_Key, String p_Description, Object p_Default
  ) {
    m_NodePath = Preconditions.checkNotNull(
      p_Node, "Invalid key prefix."
      );
    // The key must be non-empty. The default is stored without any type check.
    Preconditions.checkArgument(
      !Strings.isNullOrEmpty(p_Key), "Invalid key."
      );
    Preconditions.checkNotNull(
      p_Description, "Invalid description."
    );
    m_ID = p_Key;
    m_Description = p_Description;
    m_Default = p_Default;
  }

  @Override
  public boolean getBoolean() throws StorageException {
    return getStore().getBoolean(m_ID, getDefaultBoolean());
  }

  @Override
  public byte[] getByteArray() throws StorageException {
    return getStore().getByteArray(m_ID, getDefaultByteArray());
  }

  @Override
  public boolean getDefaultBoolean() {
    // Each typed default getter returns that type's zero value (false, 0, 0.0, null) when the
    // default is null or holds another type. For example, a default of Integer 5 makes
    // getDefaultLong return 0L, not 5.
    if (m_Default != null && m_Default instanceof Boolean) {
      return ((Boolean)m_Default).booleanValue();
    }
    return false;
  }

  @Override
  public byte[] getDefaultByteArray() {
    if (m_Default != null && m_Default instanceof byte[]) {
      // This returns the stored array itself, so changes made by the caller alter the default.
      return byte[].class.cast(m_Default);
    }
    return null;
  }

  @Override
  public double getDefaultDouble() {
    if (m_Default != null && m_Default instanceof Double) {
      return ((Double)m_Default).doubleValue();
    }
    return 0.0;
  }

  @Override
  public float getDefaultFloat() {
    if (m_Default != null && m_Default instanceof Float) {
      return ((Float)m_Default).floatValue();
    }
    return 0f;
  }

  @Override
  public int getDefaultInteger() {
    if (m_Default != null && m_Default instanceof Integer) {
      return ((Integer)m_Default).intValue();
    }
    return 0;
  }

  @Override
  public long getDefaultLong() {
    if (m_Default != null && m_Default instanceof Long) {
      return ((Long)m_Default).longValue();
    }
    return 0L;
  }

  @Override
  public String getDefaultString() {
    if (m_Default != null && m_Default instanceof String) {
      return (String)m_Default;
    }
    return null;
  }

  @Override
  public Object getDefaultValue() {
    return m_Default;
  }

  @Override
  public String getDescription() {
    return m_Description;
  }

  @Override
  public double getDouble() throws StorageException {
    return getStore().getDouble(m_ID, getDefaultDouble());
  }

  @Override
  public float getFloat() throws StorageException {
    return getStore().getFloat(m_ID, getDefaultFloat());
  }

  @Override
  public String getID() {
    return m_ID;
  }

  @Override
  public int getInteger() throws StorageException {
    return getStore().getInt(m_ID, getDefaultInteger());
  }

  @Override
  public long getLong() throws StorageException {
    return getStore().getLong(m_ID, getDefaultLong());
  }

  /**
   * Access to the secured store.
   * 
   * @return the secured store.
   * @throws StorageException
   *         if storage failure
   */
  private ISecurePreferences getStore() throws StorageException {
    // Values are kept under the node m_NodePath in the shared store. The same ID under different
    // prefixes therefore never collides.
    final ISecurePreferences defaultStore = getStoreForBundle();
    final ISecurePreferences nodeStore =
      defaultStore.node(m_NodePath);
    return nodeStore;
  }

  @Override
  public String getString() throws StorageException {
    // Unlike the other getters, this one does not fall back when the default has another type. It
    // fails with IllegalStateException instead.
    Preconditions.checkState(
      m_Default instanceof String,
      "Default value is of type %s but expected %s",
      m_Default.getClass().getName(),
      String.class.getName()
      );

    return getStore().get(m_ID, (String)m_Default);
  }

  @Override
  public ISecurePreference setBoolean(boolean b) throws StorageException {
    // Every setter writes with encryption on, so each value needs the store password.
    getStore().putBoolean(m_ID, b, true);
    return this;
  }

  @Override
  public ISecurePreference setByteArray(byte[] b) throws StorageException {
    getStore().putByteArray(m_ID, b, true);
    return this;
  }

  @Override
  public ISecurePreference setDefaultBoolean(boolean b) {
    // Any setDefault call replaces the default, whatever its type. After setDefaultInteger, the
    // other typed default getters return their zero values.
    m_Default = b;
    return this;
  }

  @Override
  public ISecurePreference setDefaultByteArray(byte[] b) {
    m_Default = b;
    return this;
  }

  @Override
  public ISecurePreference setDefaultDouble(double d) {
    m_Default = d;
    return this;
  }

  @Override
  public ISecurePreference setDefaultFloat(float f) {
    m_Default = f;
    return this;
  }

  @Override
  public ISecurePreference setDefaultInteger(int i) {
    m_Default = i;
    return this;
  }

  @Override
  public ISecurePreference setDefaultLong(long l) {
    m_Default = l;
    return this;
  }

  @Override
  public ISecurePreference setDefaultString(String s) {
    m_Default = s;
    return this;
  }

  @Override
  public ISecurePreference setDouble(double d) throws StorageException {
    getStore().putDouble(m_ID, d, true);
    return this;
  }

  @Override
  public ISecurePreference setFloat(float f) throws StorageException {
    getStore().putFloat(m_ID, f, true);
    return this;
  }

  @Override
  public ISecurePreference setInteger(int i) throws StorageException {
    getStore().putInt(m_ID, i, true);
    return this;
  }

  @Override
  public ISecurePreference setLong(long l) throws StorageException {
    getStore().putLong(m_ID, l, true);
    return this;
  }

  @Override
  public ISecurePreference setString(String s) throws StorageException {
    getStore().put(m_ID, s, true);
    return this;
  }
}
