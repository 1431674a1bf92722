/*
 * Parses a packed animation file into sprite-sheet rectangles, poses and sequences, then draws one
 * pose at a given point. load reads the resource and passes the bytes through Decoder. fromBytes
 * then hands them to readFrom, which reads groups, poses and sequences in that fixed order with no
 * markers between them. After parsing, one image is loaded per name. draw looks up images by group
 * index, so the names must follow group order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData {
	private Image[] images;

	private int groupCount;
	private int[] partCounts;
	private SourceRect[][] parts;

	private int poseCount;
	private Pose[] poses;

	private int sequenceCount;
	public Sequence[] sequences;

	/**
	 * Wraps the decoded bytes in a stream for readFrom; a close failure is only logged and the
	 * parsed result is still returned.
	 */
	private static AnimationData fromBytes(final byte[] rawArray,
			final String[] imageNames) {
		final ByteArrayInputStream bais = new ByteArrayInputStream(rawArray);
		final AnimationData data = readFrom(bais, imageNames);
		try {
			bais.close();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		return data;
	}

	private static AnimationData readFrom(final InputStream is,
			final String[] imageNames) {
		final AnimationData data = new AnimationData();
		try {

			final DataInputStream dis = new DataInputStream(is);

			// read groups
			data.groupCount = dis.readByte();
			data.partCounts = new int[data.groupCount]; // # of frames for each element.
			data.parts = new SourceRect[data.groupCount][]; // frame info for each element.
			for (int i = 0; i < data.groupCount; i++) {
				data.partCounts[i] = dis.readShort();
				data.parts[i] = new SourceRect[data.partCounts[i]];
				for (int i2 = 0; i2 < data.partCounts[i]; i2++) { // each frame of the selected elem (i)
					data.parts[i][i2] = new SourceRect();
					data.parts[i][i2].x = dis.readShort();
					data.parts[i][i2].y = dis.readShort();
					// Width and height are unsigned bytes, so 0xC8 yields 200 rather than -56,
					// while x and y are signed shorts.
					data.parts[i][i2].width = dis.readByte() & 0xFF;
					data.parts[i][i2].height = dis.readByte() & 0xFF;
				}
			}

			// read poses
			data.poseCount = dis.readShort(); // # of poses
			data.poses = new Pose[data.poseCount];

			for (int i = 0; i < data.poseCount; i++) {
				// Masked to unsigned, allowing 0 to 255 parts per pose.
				final int partCount = dis.readByte() & 0xFF;
				data.poses[i] = new Pose(partCount);
				final Pose pose = data.poses[i];

				for (int i2 = 0; i2 < pose.partCount; i2++) {
					pose.groupIndexes[i2] = dis.readByte() & 0xFF;
					pose.frameIndexes[i2] = dis.readShort(); // frame idx
					pose.transforms[i2] = dis.readByte() & 0xFF;
					pose.xOffsets[i2] = dis.readShort();
					pose.yOffsets[i2] = dis.readShort();
				}

				// The four clip shorts are present only when this flag is true; otherwise the next
				// field read is bounds.
				pose.hasClip = dis.readBoolean();
				if (pose.hasClip) {
					pose.clip.x = dis.readShort();
					pose.clip.y = dis.readShort();
					pose.clip.width = dis.readShort();
					pose.clip.height = dis.readShort();
				}

				pose.bounds.x = dis.readShort();
				pose.bounds.y = dis.readShort();
				pose.bounds.width = dis.readShort();
				pose.bounds.height = dis.readShort();
			}
			// read sequences
			dis.readByte();
			dis.readByte();

			data.sequenceCount = dis.readShort();

			data.sequences = new Sequence[data.sequenceCount];
			// Static, so each load replaces the types recorded by the previous one.
			sequenceTypes = new int[data.sequenceCount];
			for (int i = 0; i < data.sequenceCount; i++) { // # of sequences
				final int frameCount = dis.readByte() & 0xFF; // # of poses
				data.sequences[i] = new Sequence(frameCount);
				final Sequence sequence = data.sequences[i];
				for (int i2 = 0; i2 < sequence.count; i2++) { // each pose
					sequence.frames[i2] = dis.readShort(); // pose idx, info in "data.poses" array
				}
				sequence.type = dis.readByte() & 0xFF; // type (still image, loop)
				sequenceTypes[i] = sequence.type;
				// One trailing flag per sequence, read only to advance the stream.
				dis.readBoolean();
			}

			dis.close();
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
		data.images = new Image[imageNames.length];
		for (int i = 0; i < imageNames.length; i++) {
			// loadImage logs and returns null on failure, so an entry may be null while parsing
			// still succeeds.
			data.images[i] = loadImage(imageNames[i]);
		}
		return data;

	}

	private static Image loadImage(final String name) {
		Image image = null;
		try {
			image = Image.createImage("/action/" + name + ".png");
		} catch (final Exception ex) {
			ex.printStackTrace();
			System.out.println("loadImage error name =  " + name + "  /n"
					+ ex.toString());
		}
		return image;
	}

	public static AnimationData load(final String resource,
			final String[] imageNames) {
		try {
			// The class of resource is String, so the path resolves from the jar root; the bytes are
			// decoded before parsing.
			final InputStream is = resource.getClass().getResourceAsStream(resource);
			try {
				return fromBytes(Decoder.decode(ImageUtil.readAll(is)), imageNames);
			} finally {
				is.close();
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static int[] sequenceTypes;

	/**
	 * seq selects an entry of poses, not of sequences; each part is drawn at its own offset added
	 * to midx and midy.
	 */
	public final void draw(final Graphics g, final int seq, final int midx,
			final int midy) {
		Pose pose;
		if ((pose = this.poses[seq]) == null) {
			return;
		}
		for (int i = 0; i < pose.partCount; ++i) {
			final int group = pose.groupIndexes[i];
			// Frame indexes past the group's count are skipped, e.g. index 3 in a group holding 3
			// frames.
			if (this.partCounts[group] <= pose.frameIndexes[i])
				continue;
			final SourceRect part = this.parts[group][pose.frameIndexes[i]];
			ImageUtil.drawTransformed(g, this.images[group], part.x, part.y, part.width, part.height, pose.transforms[i],
					pose.xOffsets[i] + midx, pose.yOffsets[i] + midy);
		}

	}

}
