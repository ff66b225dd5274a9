/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package jaldenor;

public class CSSPCipherException extends Exception {

	public CSSPCipherException() {
		super();
	}

	public CSSPCipherException(String msg) {
		super(msg);
	}
}
