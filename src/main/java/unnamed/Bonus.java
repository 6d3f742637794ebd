package unnamed;

/**
 * Plain data holder with public fields and no logic of its own.
 */
public final class Bonus{
	public byte type,grade,slot;
	public short amount;
}
