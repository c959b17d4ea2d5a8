/*
 * Pairs each interpolation method with a display description and the class that implements it, and
 * builds an instance of that class on request.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.interpolation;

import java.lang.reflect.InvocationTargetException;

/**
 * Enumeration of surface interpolator types.
 *
 */
public enum SurfaceInterpolatorType {

	INVERSE_DISTANCE_WEIGHTING(
			"Inverse Distance Weighting",
			InverseDistanceWeighting.class),
	NEAREST_NEIGHBOR(
			"Nearest Neighbor",
			NearestNeighbor.class);
	
	private final String m_Description;
	private final Class<? extends ISurfaceInterpolator> m_Interpolator;
	
	private SurfaceInterpolatorType(
			String p_Description,
			Class<? extends ISurfaceInterpolator> p_Interpolator) {
		
		m_Description = p_Description;
		m_Interpolator = p_Interpolator;
	}
	
	public String getDescription(){
	
		return m_Description;
	}

	/**
	 * Each call reflects on the no-arg constructor and returns a new instance, so an intersection
	 * type set on one instance is not shared with another.
	 */
	public ISurfaceInterpolator getInterpolator()
			throws InstantiationException, IllegalAccessException, IllegalArgumentException,
		        InvocationTargetException, NoSuchMethodException, SecurityException {
		
		// the interpolator classes are package-private, so their no-arg constructors are too
		return m_Interpolator.getDeclaredConstructor().newInstance();
	}
}
