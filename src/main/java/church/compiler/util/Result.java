/*
 * Mutable single-value holder; the public field stays null until assigned.
 */
package church.compiler.util;

public class Result<T> {
    public T value;
}
