/*
 * A plain holder: bitmap starts null and active false, and the two sprite types are different
 * classes.
 */
package app.render;

import android.graphics.Bitmap;

/**
 * sprite and marker are graphics-package sprites; item is this package's own.
 */
public final class Effect
{
	public Bitmap bitmap = null;
	public boolean active;
	public app.graphics.Sprite sprite, marker;
	public Sprite item;
}
