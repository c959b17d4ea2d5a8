/*
 * Reduces a collection of numbers to one value in one of several fixed ways, and each way also
 * carries a display description and a sort priority. Every calculate keeps only the values the
 * caller's predicate accepts, converts them to double, and reads the result from
 * DoubleSummaryStatistics, returning NaN when nothing passes. The two standard deviation constants
 * first call AVERAGE for the mean, then make a second pass over the same filtered values for
 * squared deviations. valuesSorted orders the constants by priority, which differs from
 * declaration order.
 */
package gov.pelvovio.jem.internal.numbers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Methods to use for value aggregation.  This class is meant to provide
 * a list of valid aggregation methods that can be used.
 */
public enum ValueAggregationMethod implements ValueAggregator {
	
	AVERAGE(0, "Average") {

		@Override
		public Number calculate(Collection<? extends Number> p_Values, Predicate<Number> p_IsValid) {
			Preconditions.checkNotNull(p_Values, "Values required.");
			Preconditions.checkNotNull(p_IsValid, "Validness predicate required.");
			
			// The predicate runs inside a parallel stream, so it may be called concurrently from
			// several threads.
			DoubleSummaryStatistics summaryStatistics = p_Values
				.parallelStream()
				.filter(p_IsValid::test)
				.mapToDouble(Number::doubleValue)
				.summaryStatistics();
			
			// With no accepted value getAverage would report 0, so NaN is returned instead to mark
			// the empty case.
			if (summaryStatistics.getCount() == 0) {
				return Double.NaN;
			}
			
			return summaryStatistics.getAverage();
		}
		
	},
	MAXIMUM(2, "Maximum") {

		@Override
		public Number calculate(final Collection<? extends Number> p_Values, Predicate<Number> p_IsValid) {
			Preconditions.checkNotNull(p_Values, "Values required.");
			Preconditions.checkNotNull(p_IsValid, "Validness predicate required.");
			
			DoubleSummaryStatistics summaryStatistics = p_Values
				.parallelStream()
				.filter(p_IsValid::test)
				.mapToDouble(Number::doubleValue)
				.summaryStatistics();
			
			// Without this check an empty selection would yield negative infinity, the starting
			// maximum of the statistics.
			if (summaryStatistics.getCount() == 0) {
				return Double.NaN;
			}
			
			return summaryStatistics.getMax();
		}
		
	},
	MINIMUM(1, "Minimum") {

		@Override
		public Number calculate(final Collection<? extends Number> p_Values, Predicate<Number> p_IsValid) {
			Preconditions.checkNotNull(p_Values, "Values required.");
			Preconditions.checkNotNull(p_IsValid, "Validness predicate required.");
			
			DoubleSummaryStatistics summaryStatistics = p_Values
				.parallelStream()
				.filter(p_IsValid::test)
				.mapToDouble(Number::doubleValue)
				.summaryStatistics();
			
			// Guards against the positive infinity that getMin reports when nothing passed the
			// predicate.
			if (summaryStatistics.getCount() == 0) {
				return Double.NaN;
			}
			
			return summaryStatistics.getMin();
		}
		
	},
	STANDARD_DEVIATION(4, "Standard Deviation") {

		@Override
		public Number calculate(Collection<? extends Number> p_Values, Predicate<Number> p_IsValid) {
			Preconditions.checkNotNull(p_Values, "Values required.");
			Preconditions.checkNotNull(p_IsValid, "Validness predicate required.");
			
			// The mean comes from AVERAGE with the same predicate, so a NaN here covers both an
			// empty filtered set and a NaN among the accepted values.
			double mean = AVERAGE.calculate(p_Values, p_IsValid).doubleValue();
			
			if (Double.isNaN(mean)) {
				return Double.NaN;
			}
			
			DoubleSummaryStatistics summaryStatistics = p_Values
				.parallelStream()
				.filter(p_IsValid::test)
				.mapToDouble(Number::doubleValue)
				.map(v -> v - mean)
				.map(v -> Math.pow(v, 2))
				.summaryStatistics();
			
			// Population form divides by the count. For 0, 5, 10 the mean is 5, the squared
			// deviations sum to 50, and sqrt(50 / 3) is about 4.08248.
			return Math.sqrt(summaryStatistics.getSum() / summaryStatistics.getCount());
		}
		
	},
	STANDARD_DEVIATION_SAMPLE(5, "Sample Standard Deviation") {

		@Override
		public Number calculate(Collection<? extends Number> p_Values, Predicate<Number> p_IsValid) {
			Preconditions.checkNotNull(p_Values, "Values required.");
			Preconditions.checkNotNull(p_IsValid, "Validness predicate required.");
			
			double mean = AVERAGE.calculate(p_Values, p_IsValid).doubleValue();
			
			if (Double.isNaN(mean)) {
				return Double.NaN;
			}
			
			DoubleSummaryStatistics summaryStatistics = p_Values
				.parallelStream()
				.filter(p_IsValid::test)
				.mapToDouble(Number::doubleValue)
				.map(v -> v - mean)
				.map(v -> Math.pow(v, 2))
				.summaryStatistics();
			
			long validCount = summaryStatistics.getCount();
			
			// One valid value would divide by zero below, so fewer than two values give NaN.
			if (validCount <= 1) {
				return Double.NaN;
			}
			
			// Sample form divides by n - 1, so for 0, 5, 10 the result is sqrt(50 / 2) = 5.
			return Math.sqrt(summaryStatistics.getSum() / (validCount - 1));
		}
		
	},
	SUM(3, "Sum") {

		@Override
		public Number calculate(final Collection<? extends Number> p_Values, Predicate<Number> p_IsValid) {
			Preconditions.checkNotNull(p_Values, "Values required.");
			Preconditions.checkNotNull(p_IsValid, "Validness predicate required.");
			
			DoubleSummaryStatistics summaryStatistics = p_Values
				.parallelStream()
				.filter(p_IsValid::test)
				.mapToDouble(Number::doubleValue)
				.summaryStatistics();
			
			// An empty selection gives NaN rather than the 0 that getSum would report.
			if (summaryStatistics.getCount() == 0) {
				return Double.NaN;
			}
			
			return summaryStatistics.getSum();
		}
		
	};
	
	private final String m_Description;
	private final int m_Priority;
	
	/**
	 * Gets a sorted collection of possible aggregation methods sorted by
	 * order.
	 * 
	 * @return
	 * 		The sorted set of aggregation methods.
	 */
	public static SortedSet<ValueAggregationMethod> valuesSorted() {
		// The TreeSet compares only by order, so two constants sharing an order would count as
		// duplicates and one would be dropped.
		SortedSet<ValueAggregationMethod> values = new TreeSet<>(
			(x, y) -> Integer.compare(x.getOrder(), y.getOrder()));
		values.addAll(Arrays.asList(values()));
		return values;
	}
	
	/**
	 * Default constructor.
	 * 
	 * @param p_Priority
	 * 		The order/priority of the aggregation method.
	 * @param p_Description
	 * 		The description of the aggregation method.
	 */
	private ValueAggregationMethod(int p_Priority, String p_Description) {
		// Runs for each constant when the enum class initialises, so a missing description makes
		// that initialisation fail.
		Preconditions.checkArgument(
			!Strings.isNullOrEmpty(p_Description), 
			"Description must be provided."
		);
		
		m_Description = p_Description;
		m_Priority = p_Priority;
	}
	
	/**
	 * Redeclared abstract so that every constant must supply its own calculation.
	 */
	@Override
	public abstract Number calculate(Collection<? extends Number> p_Values, Predicate<Number> p_IsValid);
	
	@Override
	public String getDescription() {
		return m_Description;
	}
	
	/**
	 * Gets the priority/order with which the aggregation method should be
	 * placed in lists and used.
	 * 
	 * @return
	 * 		The order.
	 */
	public int getOrder() {
		return m_Priority;
	}
	
}
