/*
 * Unchecked exception that carries the token it was raised at, along with its message.
 */
package church.compiler.parser;

import church.compiler.regex.Token;

public class RecoverableException extends RuntimeException {
	public final Token token;
	public RecoverableException(String message, Token token) {
		super(message);
		this.token = token;
	}
}
