package church.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Church type of a parameter whose type applies a type variable, such as {@code F<T>}, which Java cannot state.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface HigherKindedType {
    /**
     * The Church type as text; runtime retention lets reflection read it.
     */
    String value();
}
