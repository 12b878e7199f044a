package app.render;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.graphics.Engine;
import app.graphics.GameFlow;

import com.novinsheed.mpa3.GameActivity;

public final class ProfileData
{
	public final BackgroundState state = new BackgroundState();
	public int brightness;
	public int slot;

	public int msgs;

	public int flags;
	public boolean dirty;

	public int speed;
	public int combo;
	public int previousFlags;
	public int gems;
	public int stage;
	public int hits;

	public int rank;
	public int level;
	public int xp;
	public int lives;
	public int health;

	public int phase;

	public int mode;

	public int volume;
	public long gemCollectTime;
	public int pending;

	public long gold;

	public int misses;

	public int ownStoreLevel;

	public int timer;
	public int width;
	public int height;

	public int claimMaskA;

	public boolean showExtras = true;

	public String accountUid;

	public long startTime;
	public int alpha;

	/**
	 * Writes a fixed 1000-byte big-endian record in this order: marker 1, the player id,
	 * slot, the UTF-8 uid bytes in a 16-byte field, mode, then the sound and music flags as 1 or 0.
	 * Bytes after the last field stay zero.
	 */
	public final byte[] toBytes()
	{
		final byte[] data = new byte[1000];

		final ByteBuffer in = ByteBuffer.wrap(data);

		((Buffer) in).position(0);

		in.putInt(1);
		in.putInt(state.id);
		in.putInt(slot);

		try
		{
			// Any exception from here on returns null. The uid field is 16 bytes, cut or padded
			// with zeros, as fromBytes reads it.
			in.put(Arrays.copyOf(accountUid.getBytes("UTF-8"), 16));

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
	 * Reads the fields in toBytes order. The uid is always taken as exactly 16 bytes, without the
	 * zero padding.
	 */
	public final void fromBytes(final byte[] data)
	{
		final ByteBuffer out = ByteBuffer.wrap(data);

		((Buffer) out).position(0);

		// Skips the leading marker, which toBytes always writes as 1.
		out.getInt();
		state.id = out.getInt();
		slot = out.getInt();

		try
		{
			final byte[] array = new byte[16];

			out.get(array, 0, 16);

			accountUid = new String(array, "UTF-8").trim();

			mode = out.getInt();

			GameFlow.soundEnabled = (out.getInt() == 1);
			GameFlow.musicEnabled = (out.getInt() == 1);
		}
		catch (final Exception e)
		{
			// Fields read before the failure keep their new values; only the uid is reset.
			accountUid = "";

			return;
		}
	}

	public final void reset()
	{
		dirty = false;

		slot = mode = 0;

		state.phase = 1;

		pending = stage = 0;

		state.tickRate = 2;

		speed = 10;

		state.offsetA = state.offsetB = state.offsetC = state.offsetD = state.offsetE = alpha = claimMaskA = 0;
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

				try
				{
					out.write(data, 0, 1000);
				}
				finally
				{
					out.close();
				}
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
