// Stands in for GeoTools' org.geotools.util.factory.Hints (GeoTools is not served): the code only
// passes hints on (mostly null); no hint is read by the replacement.
package org.geotools.util.factory;

public class Hints {
}
