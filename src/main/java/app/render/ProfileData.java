package app.render;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.graphics.Engine;
import app.graphics.GameFlow;

import com.novinsheed.mpa3.GameActivity;

public final class ProfileData
{
	public int state;
	public int brightness;
	public int slot;

	public BackgroundState background;

	public int msgs;

	public int flags;
	public boolean dirty;

	public int speed;
	public int combo;
	public int coins;
	public int score;
	public int stage;
	public int hits;

	public int rank;
	public int level;
	public int lives;
	public int health;

	public int phase;

	public int mode;

	public int volume;
	public long lastUpdate;
	public int pending;

	public long timestamp;

	public int misses;

	public int fps;

	public int timer;

	public int tapCount;

	public String playerName;

	public long startTime;
	public int alpha;

	/**
	 * Writes a fixed 1000-byte big-endian record in this order: marker 1, background version,
	 * slot, the raw UTF-8 name bytes, mode, then the sound and music flags as 1 or 0. Bytes after
	 * the last field stay zero.
	 */
	public final byte[] toBytes()
	{
		final byte[] data = new byte[1000];

		final ByteBuffer in = ByteBuffer.wrap(data);

		((Buffer) in).position(0);

		in.putInt(1);
		in.putInt(background.version);
		in.putInt(slot);

		try
		{
			// Any exception from here on returns null, including a name too long for the 1000-byte
			// buffer.
			in.put(playerName.getBytes("UTF-8"));

			in.putInt(mode);

			in.putInt(GameFlow.soundEnabled ? 1 : 0);
			in.putInt(GameFlow.musicEnabled ? 1 : 0);

			return data;
		}
		catch (final Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads the fields in toBytes order. The name is always taken as exactly 16 bytes.
	 */
	public final void fromBytes(final byte[] data)
	{
		final ByteBuffer out = ByteBuffer.wrap(data);

		((Buffer) out).position(0);

		// Skips the leading marker, which toBytes always writes as 1.
		out.getInt();
		background.version = out.getInt();
		slot = out.getInt();

		try
		{
			final byte[] array = new byte[16];

			out.get(array, 0, 16);

			playerName = new String(array, "UTF-8");

			mode = out.getInt();

			GameFlow.soundEnabled = (out.getInt() == 1);
			GameFlow.musicEnabled = (out.getInt() == 1);
		}
		catch (final Exception e)
		{
			// Fields read before the failure keep their new values; only the name is reset.
			playerName = "";

			return;
		}
	}

	public final void reset()
	{
		dirty = false;

		slot = mode = 0;

		background.phase = 1;

		pending = stage = 0;

		background.tickRate = 2;

		speed = 10;

		background.offsetA = background.offsetB = background.offsetC = background.offsetD = background.offsetE = alpha = tapCount = 0;
	}

	/**
	 * Overwrites the stored profile with the full 1000-byte record. Nothing is written when
	 * toBytes returns null, and failures are ignored.
	 */
	public final void saveProfile()
	{
		try
		{
			final byte[] data = toBytes();
			if (data != null)
			{
				final FileOutputStream out = Engine.activity.openFileOutput("mpa3_profile.pro", GameActivity.MODE_PRIVATE);

				out.write(data, 0, 1000);

				out.close();
			}
		}
		catch (final Exception e)
		{
		}
	}

	public final void deleteProfile()
	{
		dirty = false;

		reset();

		Engine.activity.deleteFile("mpa3_profile.pro");
	}
}
