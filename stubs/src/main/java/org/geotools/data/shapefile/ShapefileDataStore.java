// Stands in for GeoTools' org.geotools.data.shapefile.ShapefileDataStore (not served): the
// features of one shapefile (.shp geometry, .dbf attributes, .prj CRS), read by ShapefileReader
// on first use and kept until dispose().
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.geotools.data.DataAccess;
import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileDataStore implements DataStore {
	private final File m_File;
	private final String m_TypeName;
	private ShapefileReader m_Content;

	/**
	 * @param p_ShpFile The .shp file; the .dbf and .prj beside it have the same base name.
	 */
	public ShapefileDataStore(File p_ShpFile) {
		m_File = p_ShpFile;
		String name = p_ShpFile.getName();
		m_TypeName = name.substring(0, name.length() - ".shp".length());
	}

	private synchronized ShapefileReader content(String p_TypeName) throws IOException {
		if (!m_TypeName.equals(p_TypeName)) {
			throw new IOException("No feature type " + p_TypeName + " in " + m_File);
		}
		// The whole shapefile is read into memory on first use and held until dispose(), whereas
		// GeoTools' store reads features from the files as they are iterated.
		if (m_Content == null) {
			m_Content = new ShapefileReader(m_File, m_TypeName);
		}
		return m_Content;
	}

	@Override
	public String[] getTypeNames() {
		return new String[]{ m_TypeName };
	}

	@Override
	public SimpleFeatureType getSchema(String p_TypeName) throws IOException {
		return content(p_TypeName).getSchema();
	}

	@Override
	public SimpleFeatureSource getFeatureSource(String p_TypeName) throws IOException {
		ShapefileReader content = content(p_TypeName);
		// This source is read-only, whereas GeoTools returns a feature store that can also write
		// to the shapefile.
		return new SimpleFeatureSource() {
			@Override
			public SimpleFeatureType getSchema() {
				return content.getSchema();
			}

			@Override
			public SimpleFeatureCollection getFeatures() {
				return new Collection(content.getFeatures(), content.getSchema().getCoordinateReferenceSystem());
			}

			@Override
			public DataAccess<SimpleFeatureType, SimpleFeature> getDataStore() {
				return ShapefileDataStore.this;
			}
		};
	}

	@Override
	public synchronized void dispose() {
		// Only the in-memory copy is dropped, and the next call reads the files again.
		m_Content = null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + m_File.getAbsolutePath() + "]";
	}

	/** Features in file order; each features() call is a new pass. */
	private static final class Collection implements SimpleFeatureCollection {
		private final List<SimpleFeature> m_Features;
		private final CoordinateReferenceSystem m_CRS;

		Collection(List<SimpleFeature> p_Features, CoordinateReferenceSystem p_CRS) {
			m_Features = p_Features;
			m_CRS = p_CRS;
		}

		@Override
		public FeatureIterator<SimpleFeature> features() {
			return new FeatureIterator<SimpleFeature>() {
				private int m_Next = 0;
				private boolean m_Closed = false;

				@Override
				public boolean hasNext() {
					return !m_Closed && m_Next < m_Features.size();
				}

				@Override
				public SimpleFeature next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					return m_Features.get(m_Next++);
				}

				@Override
				public void close() {
					m_Closed = true;
				}
			};
		}

		@Override
		public int size() {
			return m_Features.size();
		}

		@Override
		public ReferencedEnvelope getBounds() {
			Envelope envelope = new Envelope();
			for (SimpleFeature feature : m_Features) {
				Geometry geometry = (Geometry) feature.getDefaultGeometry();
				if (geometry != null) {
					envelope.expandToInclude(geometry.getEnvelopeInternal());
				}
			}
			ReferencedEnvelope bounds = new ReferencedEnvelope(envelope.getMinX(), envelope.getMaxX(),
					envelope.getMinY(), envelope.getMaxY(), m_CRS);
			if (envelope.isNull()) {
				bounds.setToNull();
			}
			return bounds;
		}

		@Override
		public FeatureCollection<SimpleFeatureType, SimpleFeature> subCollection(Filter p_Filter) {
			List<SimpleFeature> kept = new ArrayList<>();
			for (SimpleFeature feature : m_Features) {
				if (p_Filter.evaluate(feature)) {
					kept.add(feature);
				}
			}
			return new Collection(kept, m_CRS);
		}

		@Override
		public Object[] toArray() {
			return m_Features.toArray();
		}
	}
}
