/*
 * Data for linking an animation clip's per-axis curves to one named bone.
 */
package app.graphics;

public final class BoneBinding {
	public String boneName;
	public Curve translateX, translateY, translateZ;
	public Curve rotateX, rotateY, rotateZ;
	public Curve scaleX, scaleY, scaleZ;
	public ModelNode bone;
}
