package gov.pelvovio.jem.internal.numbers;

/**
 * Binary operation to be performed on two numbers.
 *
 */
public interface IBinaryOperator {

    /**
     * Applies this operator to the two values with the specified return type.
     *
     * @param p_Left
     *            first number for binary operator
     * @param p_Right
     *            second number for binary operator
     * @param p_Type
     *            resulting number class type
     * @return number with the result of this operator
     */
    Number apply( Number p_Left, Number p_Right, Class <? extends Number> p_Type );


    /**
     * Creates a formatted expression for this binary operator.
     *
     * @param p_Left
     *            first operand string for binary operator
     * @param p_Right
     *            second operand string for binary operator
     * @return string representation, and name, of this operator along with the two supplied strings
     *
     */
    String format( String p_Left, String p_Right );


    /**
     * Creates a descriptive formatted expression for this binary operator.
     *
     * @param p_Left
     *            first operand string for binary operator
     * @param p_Right
     *            second operand string for binary operator
     * @return string representation, and name, of this operator along with the two supplied strings
     *
     */
    String formatDescriptive( String p_Left, String p_Right );

}
