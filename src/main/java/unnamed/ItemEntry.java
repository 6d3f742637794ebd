/*
 * Holds an item entry's id, type and state codes and its name.
 */
package unnamed;

public final class ItemEntry{
	public short id;
	public byte type,state;
	public String name;
}
