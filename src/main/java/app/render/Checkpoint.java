package app.render;

/**
 * Places a sprite at integer x and y coordinates.
 */
public final class Checkpoint
{
	public Sprite sprite;
	public int x;
	public int y;
}
