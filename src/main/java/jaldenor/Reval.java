/*
 * Mutable holder for two public byte arrays, each null until assigned.
 */
package jaldenor;

public class Reval {
	public byte[] rv1 = null;
	public byte[] rv2 = null;
}
