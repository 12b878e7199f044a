package app.render;

import android.graphics.Bitmap;

/**
 * left and right are graphics-package sprites; sprite is this package's own.
 */
public final class SpriteSlot
{
	public Bitmap bitmap = null;
	public boolean active;
	public app.graphics.Sprite left, right;
	public Sprite sprite;
}
