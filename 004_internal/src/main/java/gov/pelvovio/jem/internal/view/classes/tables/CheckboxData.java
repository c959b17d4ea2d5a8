package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Container to associate a table viewer check column (state) to a generic
 * object.
 *
 * @param <T>
 */
public class CheckboxData<T>
{

    /** Data this checkbox is associated to */
    private T m_Data;

    /** Current state of this checkbox */
    private boolean m_State;

    /**
     * Instantiates a new checkbox data.
     */
    @SuppressWarnings("unused")
    private CheckboxData()
    {
        // Passes null data, so checkNotNull throws and this constructor can never complete.
        this(false, null);
    }

    /**
     * Instantiates a new {@code CheckboxData} with the specified parameters.
     *
     * @param p_State TRUE, if the checkbox is selected.
     * @param p_Data The non-null data this checkbox is associated to.
     */
    public CheckboxData(boolean p_State, T p_Data)
    {
        m_State = p_State;
        // Data must be non-null. It has no setter, so it is fixed for the object's lifetime.
        m_Data = Preconditions.checkNotNull(p_Data);
    }

    /**
     * Checks if the underlying checkbox data equals the specified object's
     * data, obtained through its {@code #getData()} method.
     *
     * @param p_Obj
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object p_Obj)
    {
        if (this == p_Obj)
        {
            return true;
        }

        if ( !(p_Obj instanceof CheckboxData))
        {
            return false;
        }

        // Equality depends on the data alone. Two instances with the same data but different check
        // states are equal.
        return Objects.equal(m_Data, ((CheckboxData) p_Obj).getData());
    }

    /**
     * @return Data associated to this checkbox.
     */
    public T getData()
    {
        return m_Data;
    }

    /**
     * @return TRUE, if this checkbox is checked.
     */
    public boolean getState()
    {
        return m_State;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // The hash matches equals by using only the data. Toggling the state never changes the
        // hash.
        return Objects.hashCode(m_Data);
    }

    /**
     * @param p_State the new checkbox state.
     */
    public void setState(boolean p_State)
    {
        m_State = p_State;
    }

    /**
     * Returns the underlying data's {@code String} representation.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return String.valueOf(getData());
    }
}
