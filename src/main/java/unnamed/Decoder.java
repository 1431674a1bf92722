package unnamed;

/**
 * Stand-in: the real decoding of the animation data is not part of this project. This one hands
 * the bytes on unchanged, so the shipped data files are stored as AnimationData reads them.
 */
public final class Decoder {
	public static byte[] decode(final byte[] data) {
		// Returns the very array it was given, not a copy.
		return data;
	}
}
