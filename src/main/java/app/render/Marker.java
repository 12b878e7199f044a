/*
 * Holds a graphics sprite together with a kind and x and y scales.
 */
package app.render;

public final class Marker
{
	public app.graphics.Sprite sprite;
	public float scaleX;
	public int kind;
	public float scaleY;
}
