/*
 * Joins Pattern and Pattern.Mutable and adds control over whether the empty sequence is accepted.
 */
package church.compiler.regex;

public interface MutablePattern extends Pattern, Pattern.Mutable {

    void setContainsEmptySequence(boolean b);

}
