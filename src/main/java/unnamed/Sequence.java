/*
 * Holds one animation sequence: pose indexes into AnimationData's poses and a type code.
 */
package unnamed;

public final class Sequence {
 	public int count;
    public int[] frames;
    public int type;
    
    public Sequence(final int count) {
        this.count = count;
        this.frames = new int[count];
        this.type = 0;
    }
}
