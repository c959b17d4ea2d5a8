package gov.pelvovio.jem.internal.numbers;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A class for defining a range of points in a given space.
 */
public abstract class SpacedPoints {
	
	/**
	 * Defines a set of linearly-spaced points.
	 * 
	 * @return
	 * 		The new linear spacing object.
	 */
	public static SpacedPoints linearSpacing() {
		// The linear spacing overrides both between methods, so neither reaches the base class
		// increment form, which calls the count form.
		return new SpacedPoints() {

			@Override
			public SortedSet<Double> between(final Range<Double> p_Range, final double p_Increment) {
				Preconditions.checkNotNull(p_Range, "Range required.");
				Preconditions.checkArgument(p_Increment > 0, "Increment must be greater than 0.");
				
				// Count of points: the floor of (upper - lower) / increment, plus one for the
				// lower endpoint. For [0, 1] with increment 0.4 that is floor(2.5) + 1 = 3 points:
				// 0, 0.4 and 0.8. The upper endpoint is not forced in, so it appears only when the
				// increment divides the span.
				long count = (long)Math.floor((p_Range.upperEndpoint() - p_Range.lowerEndpoint()) / p_Increment) + 1;
				// Points are built by repeated addition, so rounding error adds up over long runs.
				// The tree set sorts the points and drops exact duplicates.
				SortedSet<Double> collection = DoubleStream.iterate(
						p_Range.lowerEndpoint(), x -> x + p_Increment)
					.limit(count)
					.collect(Sets::newTreeSet, (set, v) -> set.add(v), (set1, set2) -> set2.forEach(set1::add));
				
				return collection;
			}

			@Override
			public SortedSet<Double> between(final Range<Double> p_Range, final int p_Count) {
				Preconditions.checkNotNull(p_Range, "Range required.");
				// A count of 1 would divide by zero when the increment is computed below.
				Preconditions.checkArgument(p_Count > 1, "Count must be greater than 1.");

				double lowerEndpoint = p_Range.lowerEndpoint();
				
				/* Compute the increment. */
				double ratio = (p_Range.upperEndpoint() - lowerEndpoint) / (p_Count - 1);
				
				// If the upper endpoint equals the lower one, the increment is 0 and this check
				// throws. Each point comes from its index; the last is the upper endpoint.
				Preconditions.checkArgument(ratio > 0, "Increment must be greater than 0.");
				return IntStream.range(0, p_Count).mapToObj(i -> i == p_Count - 1 ? p_Range.upperEndpoint() : lowerEndpoint + i * ratio)
					.collect(Collectors.toCollection(Sets::newTreeSet));
			}
			
		};
	}
	
	/**
	 * Defines a set of logarithmically-spaced points using base Euler's constant.
	 * 
	 * @return
	 * 		The new logarithmic spacing object.
	 */
	public static SpacedPoints logarithmicSpacing() {
		return logarithmicSpacing(Math.E);
	}
	
	/**
	 * Defines a set of logarithmically-spaced points.  The given base must be
	 * greater than 1.
	 * 
	 * @param p_Base
	 * 		The base for log scale computations.
	 * 
	 * @return
	 * 		The new logarithmic spacing object.
	 */
	public static SpacedPoints logarithmicSpacing(final double p_Base) {
		Preconditions.checkArgument(p_Base > 1, "Base should be greater than 1.");
		
		// Exact comparison with Math.E: when the natural log is already the requested base, the
		// division below is skipped.
		final boolean changeBase = Double.compare(p_Base, Math.E) != 0;
		
		return new SpacedPoints() {
			
			@Override
			public Collection<Double> between(final Range<Double> p_Range, final int p_Count) {
				Preconditions.checkNotNull(p_Range, "Range required.");
				Preconditions.checkArgument(p_Count > 1, "Count must be greater than 1.");
				
				double lowerEndpoint = p_Range.lowerEndpoint();
				// Each natural log is divided by ln(base), which maps ln(1)..ln(base) onto 0..1;
				// the result is then scaled by range. For base e, count 3 on [0, 1]: ln((1 + e) /
				// 2) is about 0.6201, which matches the test.
				double range = p_Range.upperEndpoint() - lowerEndpoint;
				
				/* Derive linearly-spaced values on a [1, p_Base] scale. */
				Stream<Double> stream = linearSpacing()
					.between(Range.closed(1.0, p_Base), p_Count)
					.stream()
					.map(Math::log);
				
				/* Convert from the natural log to the given base unless the base is Euler's number. */
				if (changeBase) {
					double logBase = Math.log(p_Base);
					return stream
						.map(v -> v / logBase * range + lowerEndpoint)
						.collect(Collectors.toList());
				} else {
					return stream
						.map(v -> v * range + lowerEndpoint)
						.collect(Collectors.toList());
				}
			}
			
		};
	}
	
	/**
	 * Creates a set of points spaced using logistic function @f$f(x) =
	 * \frac{1}{1+e^{-kx}}@f$.
	 * 
	 * @param p_Steepness
	 * 		The 'k' value in the 'f(x)' function above.  The steepness value
	 * 		must be a positive, non-zero value.
	 * 
	 * @return
	 * 		The new logistic spacing object.
	 */
	public static SpacedPoints logisticSpacing(final double p_Steepness) {
		return new SpacedPoints() {
			
			@Override
			public Collection<Double> between(final Range<Double> p_Range, final int p_Count) {
				Preconditions.checkNotNull(p_Range, "Range required.");
				Preconditions.checkArgument(p_Count > 1, "Count must be greater than 1.");
				
				double lowerEndpoint = p_Range.lowerEndpoint();
				// The upper endpoint is kept exact here so it can be written into the last slot
				// below.
				Double upperEndpoint = p_Range.upperEndpoint();
				double range = upperEndpoint - lowerEndpoint;
				
				/* Sample the logistic function over [-2e, 2e]. */
				Range<Double> closedRange = Range.closed(-2 * Math.E, 2 * Math.E);
				// The logistic curve is sampled over [-2e, 2e] and then scaled by range. Its
				// values never reach 0 or 1 exactly, so the first and last points are overwritten
				// with the endpoints afterwards.
				List<Double> collection = linearSpacing()
					.between(closedRange, p_Count)
					.stream()
					.map(v -> 1 / (1 + Math.exp(-p_Steepness * v)) * range + lowerEndpoint)
					.collect(Collectors.toList());
				
				/* Handle rounding issues. */
				collection.set(0, lowerEndpoint);
				// The list is mutable and holds exactly p_Count entries, so index p_Count - 1 is
				// the last point.
				collection.set(p_Count - 1, upperEndpoint);
				
				return collection;
			}
			
		};
	}
	
	/**
	 * Defines a set of power-spaced points using Euler's constant as the power.
	 * 
	 * @return
	 * 		The new power spacing object.
	 */
	public static SpacedPoints powerSpacing() {
		return powerSpacing(Math.E);
	}
	
	/**
	 * Defines a set of power-spaced points.  The given power must be greater
	 * than 0.
	 * 
	 * @param p_Power
	 * 		The power to raise values too.
	 * 
	 * @return
	 * 		The new power spacing object.
	 */
	public static SpacedPoints powerSpacing(final double p_Power) {
		// Points on [0, 1] raised to a positive power stay in [0, 1]. For example 0.5^5 = 0.03125,
		// and the ends map to the exact range endpoints.
		Preconditions.checkArgument(p_Power > 0, "A positive, non-zero power is required.");
		
		return new SpacedPoints() {

			@Override
			public Collection<Double> between(final Range<Double> p_Range, final int p_Count) {
				Preconditions.checkNotNull(p_Range, "Range required.");
				Preconditions.checkArgument(p_Count > 1, "Count must be greater than 1.");
				
				double lowerEndpoint = p_Range.lowerEndpoint();
				double range = p_Range.upperEndpoint() - lowerEndpoint;
				
				/* Derive linearly-spaced values on a [0, 1] scale. */
				return linearSpacing()
					.between(Range.closed(0.0, 1.0), p_Count)
					.stream()
					.map(v -> Math.pow(v, p_Power) * range + lowerEndpoint)
					.collect(Collectors.toList());
			}
			
		};
	}
	
	/**
	 * Defines the points between and inclusive of the given range using the
	 * given increment.  The points on the end will take on the values of the
	 * range exactly.  This is done to correct possible rounding issues due to
	 * the nature of 'double' calculations.
	 * 
	 * @param p_Range
	 * 		The range of values to use as the endpoints for the distribution.
	 * 		The object must not be {@code null}.
	 * @param p_Increment
	 * 		The increment to use when populating the points between the given
	 * 		range.
	 * 
	 * @return 
	 * 		The points between the given range.
	 * 
	 * @throws IllegalArgumentException
	 * 		if (p_Increment <= 0)
	 * @throws NullPointerException
	 * 		if (p_Range == null)
	 */
	public Collection<Double> between(final Range<Double> p_Range, final double p_Increment) {
		// The same count rule as the linear override: floor(span / increment) + 1, cast to int.
		// The subclass computes its own points from that count, so the result may not land on
		// multiples of the increment.
		long count = (long)Math.floor((p_Range.upperEndpoint() - p_Range.lowerEndpoint()) / p_Increment) + 1;
		return between(p_Range, (int)count);
	}
	
	/**
	 * Defines the points between and inclusive of the given range using the
	 * a pre-defined number of points.  The points on the end will take on
	 * the values of the range exactly.  This is done to correct possible
	 * rounding issues due to the nature of 'double' calculations.
	 * 
	 * @param p_Range
	 * 		The range of values to use as the endpoints for the distribution.
	 * 		The object must not be {@code null}.
	 * @param p_Count
	 * 		The number of points between (inclusively) the given range of
	 * 		endpoints that will exist in the resulting distribution.  This
	 * 		number must be greater than 1.
	 * 
	 * @return
	 * 		The points between the given range.
	 * 
	 * @throws IllegalArgumentException
	 * 		if (p_Count <= 1)
	 * @throws NullPointerException
	 * 		if (p_Range == null)
	 */
	public abstract Collection<Double> between(Range<Double> p_Range, int p_Count);
	
	/**
	 * Defines the ranges between and inclusive of the given range using the
	 * a pre-defined number of ranges.  The range limits will take on
	 * the values of the range exactly.  This is done to correct possible
	 * rounding issues due to the nature of 'double' calculations.
	 * 
	 * @param p_Range
	 * 		The range of values to use to provide the bounds for the
	 * 		distribution.  The object must not be {@code null}.
	 * @param p_Count
	 * 		The number of ranges between (inclusively) the given range of
	 * 		endpoints.  This number must be greater than 0.
	 * 
	 * @return
	 * 		The ranges between the given range.
	 * 
	 * @throws IllegalArgumentException
	 * 		if (p_Count <= 0)
	 * @throws NullPointerException
	 * 		if (p_Range == null)
	 */
	public Collection<Range<Double>> rangesBetween(final Range<Double> p_Range, int p_Count) {
		// p_Count ranges need p_Count + 1 boundary points. The copy gives the function indexed
		// access.
		final List<Double> points = Lists.newArrayList(between(p_Range, p_Count + 1));
		
		// Lists.transform returns a lazy view and calls the function again on every access. The
		// function counts calls in _index, so the view is copied once, in order.
		return ImmutableList.copyOf(Lists.transform(points.subList(0, points.size() - 1), new Function<Double, Range<Double>>() {

			private int _index = 0;

			@Override
			public Range<Double> apply(Double p_Input) {
				_index++;
				
				// Only the last range is closed on both ends, so the upper endpoint belongs to it.
				// Every other range is closed-open, so the ranges do not overlap.
				if (_index == points.size() - 1) {
					return Range.closed(p_Input, points.get(_index));
				}
				
				return Range.closedOpen(p_Input, points.get(_index));
			}
			
		}));
	}
	
}
