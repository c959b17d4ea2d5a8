// Part of the stand-in for GeoTools referencing (GeoTools is not served); GeoTools has no class of
// this name. It hands the work to Apache SIS and gives the callers what they read from GeoTools:
// WKT1 text with the OGC underscore names (also from a projection's math transform), longitude-first
// axes for EPSG codes when the system property org.geotools.referencing.forceXY is true, and
// projection parameters in degrees and metres that carry the ellipsoid (semi_major, semi_minor).
package org.geotools.referencing;

import java.util.Map;

import javax.measure.Unit;

import org.apache.sis.io.wkt.Convention;
import org.apache.sis.io.wkt.WKTFormat;
import org.apache.sis.parameter.DefaultParameterValueGroup;
import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.referencing.IdentifiedObjects;
import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.crs.DefaultGeographicCRS;
import org.apache.sis.referencing.crs.DefaultProjectedCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.apache.sis.referencing.factory.GeodeticObjectFactory;
import org.apache.sis.referencing.operation.DefaultConversion;
import org.apache.sis.referencing.operation.DefaultCoordinateOperationFactory;
import org.apache.sis.referencing.operation.transform.DefaultMathTransformFactory;
import org.opengis.geometry.DirectPosition;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterNotFoundException;
import org.opengis.parameter.ParameterValue;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.operation.Conversion;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.Matrix;
import org.opengis.referencing.operation.OperationMethod;
import org.opengis.referencing.operation.Projection;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;
import org.opengis.util.NoSuchIdentifierException;

public final class SisFacade {

	private static final String FORCE_XY = "org.geotools.referencing.forceXY";

	private static final GeodeticObjectFactory OBJECT_FACTORY = new GeodeticObjectFactory();

	private static final DefaultCoordinateOperationFactory OPERATION_FACTORY = new DefaultCoordinateOperationFactory();

	private SisFacade() {
	}

	/** The SIS operation method of that name or alias (OGC, EPSG or ESRI). */
	public static OperationMethod method(final String p_Name) throws NoSuchIdentifierException {
		return DefaultMathTransformFactory.provider().getOperationMethod(p_Name);
	}

	/**
	 * A CRS read from an authority, as GeoTools gave it: projections rebuilt from their SIS method
	 * with the parameters in the method's units, and axes easting/longitude first under forceXY.
	 */
	public static CoordinateReferenceSystem fromAuthority(final CoordinateReferenceSystem p_Crs) throws FactoryException {
		final boolean forceXY = Boolean.getBoolean(FORCE_XY);
		if (p_Crs instanceof ProjectedCRS) {
			final ProjectedCRS crs = (ProjectedCRS) p_Crs;
			final ProjectedCRS axes = forceXY ? (ProjectedCRS) rightHanded(crs) : crs;
			final GeographicCRS base = forceXY ? rightHanded(crs.getBaseCRS()) : crs.getBaseCRS();
			return wrap(OBJECT_FACTORY.createProjectedCRS(IdentifiedObjects.getProperties(crs), base,
					redefine(crs.getConversionFromBase()), axes.getCoordinateSystem()));
		}
		if (forceXY && p_Crs instanceof GeographicCRS) {
			return wrap(rightHanded((GeographicCRS) p_Crs));
		}
		return wrap(p_Crs);
	}

	/** The same CRS (name, identifiers, datum) with its axes in right-handed, east-first order. */
	private static CoordinateReferenceSystem rightHanded(final ProjectedCRS p_Crs) {
		return AbstractCRS.castOrCopy(p_Crs).forConvention(AxesConvention.RIGHT_HANDED);
	}

	private static GeographicCRS rightHanded(final GeographicCRS p_Crs) {
		final AbstractCRS axes = AbstractCRS.castOrCopy(p_Crs).forConvention(AxesConvention.RIGHT_HANDED);
		// SIS swaps to its own CRS:84 object: keep the EPSG name and identifiers as GeoTools did.
		return new DefaultGeographicCRS(IdentifiedObjects.getProperties(p_Crs), p_Crs.getDatum(),
				((GeographicCRS) axes).getCoordinateSystem());
	}

	/**
	 * A defining conversion (not bound to a base CRS) with the SIS method of the given conversion and
	 * its parameter values in the units of the method, leaving out the ellipsoid, which comes from
	 * the base CRS the conversion is next bound to.
	 */
	public static Conversion redefine(final Conversion p_Conversion) throws FactoryException {
		final String name = p_Conversion.getMethod().getName().getCode();
		// EPSG's LAEA (Spherical) is LAEA on a sphere, which GeoTools named as LAEA.
		final OperationMethod method = method(name.equals("Lambert Azimuthal Equal Area (Spherical)")
				? "Lambert_Azimuthal_Equal_Area" : name);
		final ParameterValueGroup values = method.getParameters().createValue();
		for (final GeneralParameterValue general : p_Conversion.getParameterValues().values()) {
			final ParameterValue<?> value = (ParameterValue<?>) general;
			final String parameter = value.getDescriptor().getName().getCode();
			if (value.getValue() == null || parameter.equals("semi_major") || parameter.equals("semi_minor")
					|| parameter.equals("inverse_flattening")) {
				continue;
			}
			final ParameterValue<?> target = values.parameter(parameter);
			final Unit<?> unit = target.getDescriptor().getUnit();
			if (unit != null && value.getUnit() != null) {
				target.setValue(value.doubleValue(unit), unit);
			}
			else {
				target.setValue(value.getValue());
			}
		}
		return OPERATION_FACTORY.createDefiningConversion(IdentifiedObjects.getProperties(p_Conversion), method, values);
	}

	/** The facade of a SIS CRS: same object, WKT1 text. Other kinds of CRS are returned as they are. */
	public static CoordinateReferenceSystem wrap(final CoordinateReferenceSystem p_Crs) {
		if (p_Crs instanceof Geographic || p_Crs instanceof Projected) {
			return p_Crs;
		}
		if (p_Crs instanceof GeographicCRS) {
			return new Geographic((GeographicCRS) p_Crs);
		}
		if (p_Crs instanceof ProjectedCRS) {
			return new Projected((ProjectedCRS) p_Crs);
		}
		return p_Crs;
	}

	/** The plain SIS CRS behind a facade, so that SIS never sees the WKT1 wrappers. */
	public static CoordinateReferenceSystem unwrap(final CoordinateReferenceSystem p_Crs) {
		return p_Crs instanceof Projected ? ((Projected) p_Crs).m_Sis : p_Crs;
	}

	/**
	 * The operation from one CRS to another, found by SIS. SIS 1.4 stops on EPSG operations whose
	 * method it lacks (NADCON5 between NAD27 and NAD83); those go through WGS 84 instead.
	 */
	public static CoordinateOperation findOperation(final CoordinateReferenceSystem p_Source,
			final CoordinateReferenceSystem p_Target) throws FactoryException {
		final CoordinateReferenceSystem source = unwrap(p_Source);
		final CoordinateReferenceSystem target = unwrap(p_Target);
		try {
			return org.apache.sis.referencing.CRS.findOperation(source, target, null);
		}
		catch (final NoSuchIdentifierException e) {
			final GeographicCRS wgs84 = CommonCRS.WGS84.normalizedGeographic();
			return OPERATION_FACTORY.createConcatenatedOperation(
					Map.of(IdentifiedObject.NAME_KEY, "Through WGS 84"),
					org.apache.sis.referencing.CRS.findOperation(source, wgs84, null),
					org.apache.sis.referencing.CRS.findOperation(wgs84, target, null));
		}
	}

	/**
	 * WKT1 (OGC 01-009) text of a SIS object, written leniently (what WKT1 cannot hold is left out
	 * instead of failing), with no MERIDIAN inside AXIS.
	 */
	public static String toWKT(final Object p_Object) {
		final WKTFormat format = new WKTFormat(null, null);
		format.setConvention(Convention.WKT1);
		return format.format(p_Object).replaceAll(",\\s*MERIDIAN\\[[^\\[\\]]*(\\[[^\\[\\]]*\\][^\\[\\]]*)*\\]", "");
	}

	private static final class Geographic extends DefaultGeographicCRS {
		private static final long serialVersionUID = 1L;

		Geographic(final GeographicCRS p_Crs) {
			super(p_Crs);
		}

		@Override
		public String toWKT() {
			return SisFacade.toWKT(this);
		}

		@Override
		public String toString() {
			return toWKT();
		}
	}

	private static final class Projected extends DefaultProjectedCRS {
		private static final long serialVersionUID = 1L;

		private final ProjectedCRS m_Sis;

		Projected(final ProjectedCRS p_Crs) {
			super(p_Crs);
			m_Sis = p_Crs;
		}

		@Override
		public String toWKT() {
			return SisFacade.toWKT(this);
		}

		@Override
		public String toString() {
			return toWKT();
		}

		/** Its math transform prints WKT1, where GeoTools callers look for the method name. */
		@Override
		public Projection getConversionFromBase() {
			return new Wkt1Projection(super.getConversionFromBase());
		}
	}

	private static final class Wkt1Projection extends DefaultConversion implements Projection {
		private static final long serialVersionUID = 1L;

		Wkt1Projection(final Conversion p_Conversion) {
			super(p_Conversion);
		}

		/**
		 * A copy that also answers the optional parameters left out that have a default value (such
		 * as the latitude of origin of Mercator_2SP), as GeoTools' groups did.
		 */
		@Override
		public ParameterValueGroup getParameterValues() {
			return new Defaults(super.getParameterValues());
		}

		@Override
		public MathTransform getMathTransform() {
			final MathTransform transform = super.getMathTransform();
			return transform == null ? null : new Wkt1Transform(transform);
		}
	}

	private static final class Defaults extends DefaultParameterValueGroup {
		private static final long serialVersionUID = 1L;

		Defaults(final ParameterValueGroup p_Values) {
			super(p_Values);
		}

		@Override
		public ParameterValue<?> parameter(final String p_Name) throws ParameterNotFoundException {
			final ParameterValue<?> value = super.parameter(p_Name);
			if (value.getValue() == null) {
				throw new ParameterNotFoundException("No value for " + p_Name, p_Name);
			}
			return value;
		}
	}

	private static final class Wkt1Transform implements MathTransform {
		private final MathTransform m_Sis;

		Wkt1Transform(final MathTransform p_Sis) {
			m_Sis = p_Sis;
		}

		@Override
		public int getSourceDimensions() {
			return m_Sis.getSourceDimensions();
		}

		@Override
		public int getTargetDimensions() {
			return m_Sis.getTargetDimensions();
		}

		@Override
		public DirectPosition transform(final DirectPosition p_Source, final DirectPosition p_Target)
				throws MismatchedDimensionException, TransformException {
			return m_Sis.transform(p_Source, p_Target);
		}

		@Override
		public void transform(final double[] p_Source, final int p_SourceOffset, final double[] p_Target,
				final int p_TargetOffset, final int p_Count) throws TransformException {
			m_Sis.transform(p_Source, p_SourceOffset, p_Target, p_TargetOffset, p_Count);
		}

		@Override
		public void transform(final float[] p_Source, final int p_SourceOffset, final float[] p_Target,
				final int p_TargetOffset, final int p_Count) throws TransformException {
			m_Sis.transform(p_Source, p_SourceOffset, p_Target, p_TargetOffset, p_Count);
		}

		@Override
		public void transform(final float[] p_Source, final int p_SourceOffset, final double[] p_Target,
				final int p_TargetOffset, final int p_Count) throws TransformException {
			m_Sis.transform(p_Source, p_SourceOffset, p_Target, p_TargetOffset, p_Count);
		}

		@Override
		public void transform(final double[] p_Source, final int p_SourceOffset, final float[] p_Target,
				final int p_TargetOffset, final int p_Count) throws TransformException {
			m_Sis.transform(p_Source, p_SourceOffset, p_Target, p_TargetOffset, p_Count);
		}

		@Override
		public Matrix derivative(final DirectPosition p_Point) throws MismatchedDimensionException, TransformException {
			return m_Sis.derivative(p_Point);
		}

		@Override
		public MathTransform inverse() throws org.opengis.referencing.operation.NoninvertibleTransformException {
			return m_Sis.inverse();
		}

		@Override
		public boolean isIdentity() {
			return m_Sis.isIdentity();
		}

		@Override
		public String toWKT() {
			return SisFacade.toWKT(m_Sis);
		}

		@Override
		public String toString() {
			return toWKT();
		}

		@Override
		public boolean equals(final Object p_Other) {
			return p_Other instanceof Wkt1Transform ? m_Sis.equals(((Wkt1Transform) p_Other).m_Sis) : m_Sis.equals(p_Other);
		}

		@Override
		public int hashCode() {
			return m_Sis.hashCode();
		}
	}
}
