/*
 * Holds a row, a column and an Animation item; index defaults to -1.
 */
package unnamed;

public final class Slot {
	public int row;
	public int column;
	public Animation item;
	public int index = -1;
}
