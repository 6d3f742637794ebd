/*
 * Pairs an animation with action and direction codes, both -1 until set; release drops one
 * animation reference and evicts it from the entry cache once none remain.
 */
package unnamed;

public final class AnimSlot{
	public Animation animation;
	public byte action=-1;
	public byte direction=-1;

	public final void release(){
		if (animation!=null)
		{
			this.animation.release();
			String key=new StringBuffer().append(this.animation.id).toString();
			if(this.animation.refCount<=0)
			{
				GameResources.entryCache.remove(key);
				animation=null;
			}
		}
	}
}
