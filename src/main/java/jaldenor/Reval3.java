/*
 * Mutable holder for three public byte arrays, each null until assigned.
 */
package jaldenor;

public class Reval3 {
	public byte[] rv1 = null;
	public byte[] rv2 = null;
	public byte[] rv3 = null;
}
