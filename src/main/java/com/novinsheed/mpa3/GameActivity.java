/*
 * Starts the game: it publishes itself in Engine.activity, loads the saved profile into
 * GameEngine.current, builds a GLES 2 surface with the game renderer and touch listener, and sends
 * the first server request. Back presses become EVENT_BACK in the renderer's queue, and pause and
 * resume are passed on to the GL view. showInputDialog opens only one text prompt at a time.
 */
package com.novinsheed.mpa3;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import app.graphics.Engine;
import app.render.EventType;
import app.render.GameEngine;
import app.render.GameRenderer;
import app.render.GameTouchListener;
import app.render.NamePromptDialog;
import app.render.ProfileData;
import app.render.ServerProtocol;

import java.io.FileInputStream;

/**
 * The start. Shows the GL view (landscape comes from the manifest), loads the saved profile and
 * sends the first request. Everything else runs in GameRenderer on the GL thread.
 */
public class GameActivity extends Activity
{
	/**
	 * True while a text prompt is open; NameSubmitListener and CancelClickListener clear it.
	 */
	public boolean promptOpen;

	/**
	 * True between onPause and onResume; the main menu does not poll the server meanwhile.
	 */
	public boolean paused;

	private GLSurfaceView view;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Engine.activity = this;

		final ProfileData profile = new ProfileData();
		GameEngine.current = profile;
		// The profile file is written only once the player is registered, so a readable file
		// means a registered player.
		try
		{
			final FileInputStream in = openFileInput("mpa3_profile.pro");
			final byte[] data = new byte[1000];
			int n = 0, r;
			// Reads until the 1000-byte buffer is full or read returns -1; bytes past the file's
			// end stay 0, and fromBytes gets the whole buffer.
			while (n < data.length && (r = in.read(data, n, data.length - n)) > 0)
			{
				n += r;
			}
			in.close();
			profile.fromBytes(data);
			// Set only after fromBytes returns, so a file that fails to parse also counts as a new
			// player.
			profile.dirty = true;
		}
		catch (final Exception e)
		{
			// No profile yet: a new player.
		}

		view = new GLSurfaceView(this);
		view.setEGLContextClientVersion(2);
		// RGB 888 with a 16-bit depth buffer
		view.setEGLConfigChooser(true);
		view.setRenderer(new GameRenderer());
		view.setOnTouchListener(new GameTouchListener(this));
		setContentView(view);

		// 2 loads a registered player, 6 starts a new one (as dialog 519 does).
		ServerProtocol.requestWithCooldown(profile.dirty ? 2 : 6);
	}

	@Override
	public void onBackPressed()
	{
		// The GL thread decides what back does (close a screen, step back, exit).
		GameRenderer.eventQueue.add(EventType.EVENT_BACK);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
		// GLSurfaceView pauses its render thread here and resumes it in onResume.
		view.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		paused = false;
		view.onResume();
	}

	/**
	 * True when text has the form of a player's uid without its leading "m": 15 letters or
	 * digits. The uid prompt requires it; a name must not have it.
	 */
	public static boolean hasUidForm(final String text)
	{
		if (text.length() != 15)
		{
			return false;
		}
		for (int i = 0; i < 15; i++)
		{
			final char c = text.charAt(i);
			// Only ASCII letters and digits pass: abc123DEF456ghi passes, while a 15-character
			// string with an underscore or an accented letter fails.
			if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens the text prompt on the UI thread unless one is already open. A valid entry puts the
	 * text in CardRenderer.pendingText and queues event.
	 */
	public void showInputDialog(final int mode, final EventType event, final String message, final int maxLength,
			final boolean cancelable)
	{
		if (promptOpen)
		{
			return;
		}
		// Set before posting, so a second call made before the dialog appears is dropped.
		promptOpen = true;
		runOnUiThread(new NamePromptDialog(this, cancelable, maxLength, message, mode, event));
	}
}
