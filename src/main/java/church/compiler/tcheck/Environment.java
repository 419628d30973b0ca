/*
 * Symbol-to-type lookup; having one abstract method, lambdas can implement it.
 */
package church.compiler.tcheck;

import church.compiler.expr.Symbol;

public interface Environment extends Map2<Symbol, MutableType> {
	default boolean isLocal() {
		return true;
	}
}
