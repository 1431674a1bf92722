package unnamed;

public final class Pose {
	public int partCount;
	/**
	 * Each index selects both the source rectangle group and the image that is drawn.
	 */
	public int[] groupIndexes;
	public int[] frameIndexes;
	/**
	 * Transform code passed to drawTransformed: 1 to 3 are flips or 180, 4 is a transpose, 5 and 6
	 * are rotations.
	 */
	public int[] transforms;
	public int[] xOffsets;
	public int[] yOffsets;
	public SourceRect clip;
	public SourceRect bounds;
	/**
	 * clip values are meaningful only when hasClip is true.
	 */
	boolean hasClip;
	
	public Pose(final int partCount) {
		this.partCount = partCount;
		this.groupIndexes = new int[partCount];
		this.frameIndexes = new int[partCount];
		this.transforms = new int[partCount];
		this.xOffsets = new int[partCount];
		this.yOffsets = new int[partCount];
		
		this.clip = new SourceRect();
		this.bounds = new SourceRect();
		this.hasClip = false;
	}

}
