/*
 * Holds a bonus's type, attribute and formula codes and an amount.
 */
package unnamed;

public final class Bonus{
	public byte type,attribute,formula;
	public short amount;
}
