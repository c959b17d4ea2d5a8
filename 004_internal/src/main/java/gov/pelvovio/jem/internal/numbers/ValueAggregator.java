/*
 * Contract reducing a collection of numbers, with a predicate, to one Number, and describing
 * itself.
 */
package gov.pelvovio.jem.internal.numbers;

import java.util.Collection;
import java.util.function.Predicate;

public interface ValueAggregator {

	Number calculate(Collection<? extends Number> p_Values, Predicate<Number> p_Filter);

	String getDescription();

}
