package functions;

/**
 * A function of one argument.
 */
public interface UnaryFunction {
    Object invoke(Object argument);
}
