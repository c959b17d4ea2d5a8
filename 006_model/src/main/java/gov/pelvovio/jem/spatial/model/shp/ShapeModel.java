/*
 * Holds one opened shapefile: its data store, feature source, features, bounds, schema, coordinate
 * system and a derived CerpCRS. It also holds two pieces of view state, an ID filter and a
 * selected attribute index. open clears every field, then reads store, source, features, bounds
 * and schema in that order, and marks the model valid only if it reaches the end. An IOException
 * during open clears the fields again, fires a change event and is rethrown; reset disposes the
 * store, clears everything and also fires the event. The selected index refers to
 * getAttributesList and becomes a schema index through getAttributeListMapping, which
 * DecoratedFeature and getFeatureAttributeString both use.
 */
package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.Classes;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.filter.Id;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.CoordinateSystem;

public class ShapeModel extends PropertyChangeListenable
{
    /**
     * Label shown in place of geometry attribute names in the attribute list and the type map.
     */
    public static final String               FEATURE_ID       = "Feature ID";

    private static final Logger              log = Logger.getLogger( ShapeModel.class );

    /**
     * getAttributeTypes relabels only a column with exactly this name.
     */
    public static final String               SHAPE_ATTRIBUTE  = "the_geom";
    
    /**
     * Maps selection index to schema index. It is built on first request and cleared by init.
     */
    private Map<Integer, Integer>            m_AttributeMap;
    private List<AttributeDescriptor>        m_AttributeSchema;
    private ReferencedEnvelope               m_Bounds;
    private CerpCRS                          m_CerpCRS;
    private CoordinateReferenceSystem        m_CRS;
    private CoordinateSystem                 m_CS;
    private DataStore                        m_DataStore;
    private FeatureCollection<SimpleFeatureType, SimpleFeature>
                                             m_FeatureCollection;
    private FeatureSource<SimpleFeatureType, SimpleFeature>
                                             m_FeatureSource;
    /**
     * When set, narrows getFilteredFeatureCollection to the listed feature IDs.
     */
    private Id                               m_FilterId;
    private String                           m_Name;
    /**
     * 0 after init. getAttribute treats negatives as no selection.
     */
    private int                              m_SelectedAttribute;
    private String                           m_URI;
    /**
     * Becomes true only when open runs to its end.
     */
    private boolean                          m_Valid;

    /**
     * Passes each feature of the collection to the consumer until the collection is exhausted
     * or the cancel check returns {@code true}. The feature iterator is always closed.
     * 
     * @param p_Collection
     *            features to iterate
     * @param p_IsCancelled
     *            checked before each feature; {@code true} stops the iteration
     * @param p_FeatureConsumer
     *            receives each feature
     */
    public static void forEach( FeatureCollection<SimpleFeatureType, SimpleFeature> p_Collection, Supplier<Boolean> p_IsCancelled, Consumer<SimpleFeature> p_FeatureConsumer )
    {
        try ( FeatureIterator<SimpleFeature> featureIterator = p_Collection.features();)
        {
            // The cancel check runs before hasNext, so a supplier that is already true consumes
            // nothing.
            while ( !p_IsCancelled.get() && featureIterator.hasNext() )
            {
                SimpleFeature next = featureIterator.next();
                p_FeatureConsumer.accept( next );
            }
        }
    }
    
    /**
     * Get the feature ID by removing the "{@link SimpleFeature#getName()}." prefix from
     * {@link SimpleFeature#getID()} and parsing the rest.
     * 
     * @param p_Feature
     *            {@link SimpleFeature}
     * @return {@code int} FID
     * @throws NumberFormatException
     *             if the remaining identifier is not an integer
     */
    public static int getFID( SimpleFeature p_Feature )
    {
        String typeName = p_Feature.getName().getLocalPart();
        String identifier = p_Feature.getID();
        
        // For example, ID "roads.42" with type name "roads" gives 42. String.replace removes every
        // occurrence of "roads.", not only a leading one.
        int id = Integer.parseInt( identifier.replace( typeName + ".", "" ) );
        
        return id;
    }

    public ShapeModel( )
    {
        // Starts empty and invalid. The schema-based methods need a successful open first, since
        // the schema is null until then.
        init();
    }
    
    public Map<Integer, Integer> getAttributeListMapping()
    {
        // Returns null until open has succeeded.
        if ( !isValid() )
        {
            return null;
        }
        if ( m_AttributeMap == null )
        {
            // count and i rise together, so each key equals its value; a five-column schema gives
            // 0 to 0 through 4 to 4.
            m_AttributeMap = new TreeMap<>();
            int count = 0;
            for ( int i = 0; i < m_AttributeSchema.size(); ++i )
            {
                AttributeDescriptor desc  = m_AttributeSchema.get( i );
                Class<?>            clazz = desc.getType().getBinding();
                Classes.getShortName( clazz );
                m_AttributeMap.put( count++, i );
            }
        }
        // Callers get an immutable copy, so they cannot change the cached map.
        return ImmutableMap.copyOf( m_AttributeMap );
    }

    public List<AttributeDescriptor> getAttributeSchema()
    {
        return m_AttributeSchema;
    }

    /**
     * Lists the attribute names, with geometry attributes listed as {@link #FEATURE_ID}.
     * 
     * @return {@link List} of attribute names, indexed as for {@link #setSelectedAttribute(int)}
     */
    public List<String> getAttributesList()
    {
        List<String> list = new ArrayList<String>();
        for ( AttributeDescriptor desc : m_AttributeSchema )
        {
            String        name = desc.getName().getLocalPart();
            AttributeType type = desc.getType();
            
            // Any column bound to a Geometry type, whatever its name, is listed as FEATURE_ID. The
            // list therefore keeps the schema's length and order, and its indices match selection
            // indices.
            if ( Geometry.class.isAssignableFrom( type.getBinding() ) )
            {
                list.add( FEATURE_ID );
                continue;
            }
            list.add( name );
        }
        return list;
    }
    
    public Map<String, AttributeType> getAttributeTypes()
    {
        Map<String, AttributeType> attributeMap     = Maps.newLinkedHashMap();
        
        for ( AttributeDescriptor desc : m_AttributeSchema )
        {
            String        name = desc.getName().getLocalPart();
            AttributeType type = desc.getType();
            
            // Unlike getAttributesList, only a column named exactly the_geom is relabelled. The
            // linked map keeps schema order, and a repeated name replaces the earlier value in its
            // original position.
            if ( Objects.equal( name, SHAPE_ATTRIBUTE ) )
            {
                name = FEATURE_ID;
            }
            attributeMap.put( name, type );
        }
        
        return ImmutableMap.copyOf( attributeMap );
    }
    
    public ReferencedEnvelope getBounds()
    {
        return m_Bounds;
    }
    
    public CerpCRS getCerpCRS()
    {
        return m_CerpCRS;
    }

    /**
     * Returns the same field as getCRS.
     */
    public CoordinateReferenceSystem getCoordinateReferenceSystem()
    {
        return m_CRS;
    }

    /**
     * Returns the same field as getCS.
     */
    public CoordinateSystem getCoordinateSystem()
    {
        return m_CS;
    }

    public CoordinateReferenceSystem getCRS()
    {
        return m_CRS;
    }

    public CoordinateSystem getCS()
    {
        return m_CS;
    }

    public DataStore getDataStore()
    {
        return m_DataStore;
    }

    public String getFeatureAttributeString( SimpleFeature p_Feature, Integer p_SelectedAttribute )
    {
        // A negative selection or a null feature yields null, while a null attribute value yields
        // the empty string, so callers can tell the two apart.
        if ( p_SelectedAttribute < 0 )
        {
            return null;
        }
        if ( p_Feature == null )
        {
            return null;
        }
        
        // Needs a valid model, since the mapping is null before open succeeds.
        int attribIndex = getAttributeListMapping().get( p_SelectedAttribute );
        Object att = p_Feature.getAttribute( attribIndex );
        if ( att == null )
        {
            return "";
        }

        return String.valueOf( att );
    }

    public FeatureCollection<SimpleFeatureType, SimpleFeature>
        getFeatureCollection( )
    {
        return m_FeatureCollection;
    }

    public FeatureSource<SimpleFeatureType, SimpleFeature>
        getFeatureSource( )
    {
        return m_FeatureSource;
    }
    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFilteredFeatureCollection( )
    {
        // The subcollection is requested on each call, so it always reflects the current filter.
        if ( m_FilterId != null )
        {
            return m_FeatureCollection.subCollection( m_FilterId );
        }
        
        return m_FeatureCollection;
    }

    public Id getFilterId()
    {
        return m_FilterId;
    }

    public String getName()
    {
        return m_Name;
    }

    /**
     * If using {@link DecoratedFeature}, tied to returned values from {@link #getAttributesList()}.
     * 
     * @return int Selected attribute ID from the attribute list
     */
    public int getSelectedAttribute()
    {
        return m_SelectedAttribute;
    }
    
    public String getURI()
    {
        return m_URI;
    }

    /**
     * Puts every field back to the unopened state: nulls, an empty name, selection 0 and not
     * valid. reset disposes the data store before calling this.
     */
    private void init( )
    {
        m_Valid             = false;
        m_URI               = null;
        m_AttributeSchema   = null;
        m_CerpCRS           = null;
        m_CRS               = null;
        m_CS                = null;
        m_FeatureCollection = null;
        m_FeatureSource     = null;
        m_AttributeMap      = null;
        m_FilterId          = null;
        m_Bounds            = null;
        m_Name              = "";
        m_SelectedAttribute = 0;
        m_DataStore         = null;
    }
    
    public boolean isValid()
    {
        return m_Valid;
    }

    private void notifyObservers()
    {
        // Old and new values differ, so PropertyChangeSupport always delivers the event. Listeners
        // learn only that something changed.
        m_PropertyChangeSupport.firePropertyChange( "changed", false, true );
    }

    public boolean open( String p_URI ) throws Exception
    {
        // Clears the previous file's state first, so nothing from it survives a failed open.
        init();

        // A null URI throws NullPointerException after the state has already been cleared.
        m_URI = Preconditions.checkNotNull( p_URI, "Invalid URI provided." );

        // Only logged; a missing file is reported by the data store lookup, not here.
        log.info( m_URI + " exists: " + new File( m_URI ).exists() );
        
        try
        {
            m_DataStore = ShapefileUtil.getDataStore( p_URI );
            if ( m_DataStore != null )
            {
                m_FeatureSource = ShapefileUtil.getFeatureSource( m_DataStore );
                if ( m_FeatureSource != null )
                {
                    try
                    {
                        m_FeatureCollection = m_FeatureSource.getFeatures();
                        if ( m_FeatureCollection == null )
                        {
                            log.debug(
                                MoreObjects.toStringHelper( "No features found in shapefile." ).
                                add( "uri", p_URI ) );
                            // No feature collection means the method returns false and the model
                            // stays invalid.
                            return false;
                        }
                    }
                    catch ( IOException e )
                    {
                        log.error(
                            MoreObjects.toStringHelper( "Error reading feature list from shapefile." ).
                            add( "uri", p_URI ).
                            toString(), e );
                        // This rethrow reaches the outer IOException handler. That handler logs
                        // again, clears the state, notifies listeners and rethrows.
                        throw e;
                    }
                    
                    m_Bounds = m_FeatureCollection.getBounds();
                    log.debug( "Bounds: " + m_Bounds  );
                    
                    SimpleFeatureType schema  = (SimpleFeatureType) m_FeatureSource.getSchema();
                    if ( schema == null )
                    {
                        log.error(
                            MoreObjects.toStringHelper( "Unexpected schema empty in shapefile." ).
                            add( "uri", p_URI ).toString() );
                    }
                    else
                    {
                        // The model name is the schema's local name, the prefix DecoratedFeature
                        // strips from feature IDs.
                        m_Name = schema.getName().getLocalPart();
                        m_AttributeSchema = schema.getAttributeDescriptors();
                        // The CRS is looked up from the URI, not from the schema. An empty result
                        // raises NullPointerException with this message.
                        m_CRS = Preconditions.checkNotNull(
                            ( CoordinateReferenceSystem ) ShapefileUtil.getSpatialReference( m_URI ).
                                orElse( null ), "Unable to determine coordinate reference system." );
                        m_CS  = m_CRS.getCoordinateSystem();
                    }
                }
            }
        }
        catch ( IOException e )
        {
            log.error(
                MoreObjects.toStringHelper( "Couldn't open shapefile from provided URI." ).
                add( "uri", p_URI ).toString(), e );
            init();
            notifyObservers();
            throw e;
        }
        
        // The CerpCRS is built from the WKT text of the CRS read above.
        m_CerpCRS = CerpCRSFactory.getCerpCRSFromWKT( m_CRS.toWKT() );
        m_Valid = true;
        
        return m_Valid;
    }
    
    public void reset()
    {
        if ( m_DataStore != null )
        {
            // Releases the store's resources before init drops the reference to it.
            m_DataStore.dispose();
        }
        init();
        notifyObservers();
    }
    
    public void setFilterId( Id p_FilterId )
    {
        m_FilterId = p_FilterId;
    }
    
    public void setSelectedAttribute( int p_Selection )
    {
        // Accepts 0 through schema size minus one and throws IllegalArgumentException otherwise.
        // It needs an opened model, since the schema is null before that.
        Preconditions.checkArgument( p_Selection >= 0 && p_Selection < m_AttributeSchema.size(),
                                     "Invalid attribute selection." );
        m_SelectedAttribute = p_Selection;
    }
}
