/*
 * Plain mutable record holding an id, count, phase, timestamp and active flag.
 */
package unnamed;

public final class Event {
	public int     id;
	public int  count;
	public int  phase;
	public long timestamp;
	public boolean            active;
}
