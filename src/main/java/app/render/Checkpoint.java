package app.render;

/**
 * A pending change of a sprite: its kind and unit count.
 */
public final class Checkpoint
{
	public Sprite sprite;
	public int kind;
	public int count;
}
