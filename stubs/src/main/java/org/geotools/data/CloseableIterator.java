// Stands in for GeoTools' org.geotools.data.CloseableIterator (not served): an iterator that holds
// a resource until closed.
package org.geotools.data;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, Closeable {
}
