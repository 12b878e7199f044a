/*
 * Pairs an entry in a bone-track list with its model node.
 */
package app.graphics;

public final class BoneTrack {
	public ModelNode bone;
}
