/*
 * Declares a named preference kept in Equinox secure storage, with a description, an identifier,
 * and typed current and default values for booleans, numbers, strings and byte arrays. Reading or
 * writing a current value may throw StorageException, while defaults are read and set without it.
 * Every setter returns the preference so writes can be chained.
 */
package gov.pelvovio.jem.internal.preferences;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * Models a named secure preference with a description, a default value and typed accessors.
 */
public interface ISecurePreference {

    boolean getBoolean() throws StorageException;

    byte[] getByteArray() throws StorageException;

    boolean getDefaultBoolean();

    byte[] getDefaultByteArray();

    double getDefaultDouble();

    float getDefaultFloat();

    int getDefaultInteger();

    long getDefaultLong();

    String getDefaultString();

    Object getDefaultValue();

    String getDescription();

    double getDouble() throws StorageException;

    float getFloat() throws StorageException;

    String getID();

    int getInteger() throws StorageException;

    long getLong() throws StorageException;

    String getString() throws StorageException;

    /**
     * Because setters chain, a chain of writes stops at the first one that throws
     * StorageException, and the later writes in it do not run.
     */
    ISecurePreference setBoolean(boolean p_Value) throws StorageException;

    ISecurePreference setByteArray(byte[] p_Value) throws StorageException;

    ISecurePreference setDefaultBoolean(boolean p_Value);

    ISecurePreference setDefaultByteArray(byte[] p_Value);

    ISecurePreference setDefaultDouble(double p_Value);

    ISecurePreference setDefaultFloat(float p_Value);

    ISecurePreference setDefaultInteger(int p_Value);

    ISecurePreference setDefaultLong(long p_Value);

    ISecurePreference setDefaultString(String p_Value);

    ISecurePreference setDouble(double p_Value) throws StorageException;

    ISecurePreference setFloat(float p_Value) throws StorageException;

    ISecurePreference setInteger(int p_Value) throws StorageException;

    ISecurePreference setLong(long p_Value) throws StorageException;

    ISecurePreference setString(String p_Value) throws StorageException;

}
