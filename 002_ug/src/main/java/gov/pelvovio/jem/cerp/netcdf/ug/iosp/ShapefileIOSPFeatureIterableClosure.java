/*
 * Adapts the iterator held by a ShapefileIOSP.FeatureIterable to the GeoTools CloseableIterator
 * interface. Every call reads the parent's m_Iterator at call time, so this object and its parent
 * share one underlying iterator and its open or closed state. Once hasNext reports no more
 * features, the shared iterator is closed, letting a plain loop release it without calling close.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import java.io.IOException;

import org.geotools.data.CloseableIterator;
import org.opengis.feature.simple.SimpleFeature;

class ShapefileIOSPFeatureIterableClosure implements CloseableIterator<SimpleFeature> {
    final ShapefileIOSP.FeatureIterable iterable;

    /**
     * @param iterable Parent iterable of this iterator.
     */
    ShapefileIOSPFeatureIterableClosure(ShapefileIOSP.FeatureIterable iterable) {
        this.iterable = iterable;
    }

    /* (non-Javadoc)
     * @see org.geotools.data.CloseableIterator#close()
     */
    @Override
    public void close() throws IOException {
        iterable.m_Iterator.close();
    }

    /* (non-Javadoc)
     * @see org.geotools.data.CloseableIterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        boolean hasNext = iterable.m_Iterator.hasNext();
        if (!hasNext) {
            try {
                close();
            } catch (IOException e) {
                // hasNext cannot throw IOException, so a failed close is only logged and the false
                // result is still returned.
                ShapefileIOSP.log.warn("Unable to close", e);
            }
        }

        return hasNext;
    }

    /* (non-Javadoc)
     * @see org.geotools.data.CloseableIterator#next()
     */
    @Override
    public SimpleFeature next() {
        return iterable.m_Iterator.next();
    }

    /* (non-Javadoc)
     * @see org.geotools.data.CloseableIterator#remove()
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
