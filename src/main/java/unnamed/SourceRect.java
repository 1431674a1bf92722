package unnamed;

/**
 * A rectangle read from animation data: a part's place on its image sheet, or a pose's clip and
 * bounds.
 */
public final class SourceRect {
	/**
	 * Public fields with no checks; a new rectangle starts as all zeros.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
}
