/*
 * Wraps one shapefile feature together with the model it came from, so it can be sorted and shown
 * by whatever attribute that model currently has selected. getAttribute turns the model's
 * selection into a schema index and reads that column. compareTo and toString both work from that
 * value and fall back to the feature's ID when the value's type is not handled. Because the
 * selection lives in the shared ShapeModel, changing it reorders and relabels every wrapper over
 * that model, while equals and hashCode depend only on the model and feature.
 */
package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Point;
import org.opengis.feature.simple.SimpleFeature;

public class DecoratedFeature implements Comparable<DecoratedFeature>
{
    private static final Logger              log = Logger.getLogger( DecoratedFeature.class );
    
    private final SimpleFeature              m_Feature;
    private final ShapeModel                 m_ShapeModel;
    
    public DecoratedFeature( ShapeModel p_ShapeModel, SimpleFeature p_Feature )
    {
        m_ShapeModel    = p_ShapeModel;
        m_Feature       = p_Feature;
    }

    @Override
    public int compareTo( DecoratedFeature p_DecoratedFeature )
    {
        // ComparisonChain reduces the outcome to -1, 0 or 1, so swapping the operands exactly
        // negates the result.
        return ComparisonChain.start().
            compare( getComparableAttribute(), p_DecoratedFeature.getComparableAttribute() ).
            result();
    }

    @Override
    public boolean equals( Object p_Obj )
    {
        if ( this == p_Obj )
        {
            return true;
        }
        if ( !(p_Obj instanceof DecoratedFeature) )
        {
            return false;
        }
        DecoratedFeature other = (DecoratedFeature) p_Obj;
        if ( !Objects.equal( m_ShapeModel, other.m_ShapeModel ) ||
             !Objects.equal( m_Feature, other.m_Feature ) )
        {
            return false;
        }
        return true;
    }

    public Object getAttribute()
    {
        // A negative selection means nothing is selected, so no column is read.
        if ( m_ShapeModel.getSelectedAttribute() < 0 )
        {
            return null;
        }
        // As ShapeModel builds this mapping, each key maps to itself, so selection 0 reads schema
        // column 0.
        int attribIndex = m_ShapeModel.getAttributeListMapping().
            get( m_ShapeModel.getSelectedAttribute() );
        Object att = m_Feature.getAttribute( attribIndex );
        return att;
    }
    
    /**
     * Null becomes the empty String, which sorts before any non-empty String. Numbers that are not
     * Comparable are widened to double, and any type not listed falls back to the FID.
     */
    @SuppressWarnings(
        {
            "rawtypes", "unchecked"
        } )
    private Comparable<?> getComparableAttribute()
    {
        Object att = getAttribute();
        if ( att == null )
        {
            return "";
        }
        if ( att instanceof String )
        {
            return (String) att;
        }
        if ( att instanceof Number )
        {
            if ( att instanceof Comparable )
            {
                return (Comparable) (Number) att;
            }
            return ((Number) att).doubleValue();
        }
        if ( att instanceof Date )
        {
            return (Date) att;
        }
        if ( att instanceof Point )
        {
            return (Point) att;
        }

        return getFID();
    }
    
    public SimpleFeature getFeature()
    {
        return m_Feature;
    }

    public Comparable<?> getFID()
    {
        // For example, ID "roads.42" with model name "roads" leaves "42", which is returned as the
        // Integer 42. A non-numeric remainder such as "abc" is logged at debug level and returned
        // as the String.
        String fid = m_Feature.getID().replace( m_ShapeModel.getName() + ".", "" );
        try
        {
            return Integer.parseInt( fid );
        }
        catch ( Throwable t )
        {
            log.debug( String.format( "Unable to parse field as integer: %s", fid ), t );
        }
        return fid;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hashCode( m_Feature, m_ShapeModel );
    }

    @Override
    public String toString()
    {
        Object att = getAttribute();
        if ( att == null )
        {
            return "";
        }
        if ( att instanceof String )
        {
            // An empty String would print as nothing, so a placeholder carrying the FID keeps the
            // entry identifiable.
            return StringUtils.defaultIfEmpty( (String) att, "[Empty String, FID: " + getFID() + "]" );
        }
        if ( att instanceof Number )
        {
            return ((Number) att).toString();
        }
        if ( att instanceof Date )
        {
            return ((Date) att).toString();
        }
        if ( att instanceof Point )
        {
            return ((Point) att).toString();
        }

        return getFID().toString();
    }
}
