/*
 * Holds a class id, a list of short ids and a two-dimensional short table.
 */
package unnamed;

public final class Group{
	public byte classId;
	public short[]ids;
	public short[][]table;
}
