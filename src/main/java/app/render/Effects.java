/*
 * Keeps particles as 14-float arrays in shared static lists and draws them in batches. emitTrail
 * adds at most one trail particle per call to queue, timed by the unit's trailTimer. spawnBurst
 * adds a burst scattered around a point straight to active. drawParticles uploads any such list as
 * shader uniforms and draws Effects.texture once per batch of up to 48. Indices 0-2 hold the
 * position, 3 a size scaled at draw time, 4-7 the colour with alpha, and 8-9 the texture quadrant
 * offset.
 */
package app.render;

import android.opengl.GLES20;

import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.ModelLoader;
import app.graphics.RenderState;
import app.graphics.Renderable;
import app.graphics.ShaderProgram;
import app.graphics.Texture;

import java.util.ArrayList;

public abstract class Effects
{
	public static final ArrayList pool = new ArrayList();
	public static final ArrayList active = new ArrayList();
	public static final ArrayList queue = new ArrayList();

	// picks one of the four quadrants of the particle texture
	public final static void setTextureCoords(final float[] data, final int index)
	{
		// Any other index leaves data[8] and data[9] unchanged.
		switch (index)
		{
		case 0:
			data[8] = 0.0f;
			data[9] = 0.0f;
			break;
		case 1:
			data[8] = 0.0f;
			data[9] = 0.5f;
			break;
		case 2:
			data[8] = 0.5f;
			data[9] = 0.0f;
			break;
		case 3:
			data[8] = 0.5f;
			data[9] = 0.5f;
			break;
		}
	}

	public final static void emitTrail(final UnitView s)
	{
		int tag = 0;

		// Trail types 1 and 2 share tag 1, and types 3 to 5 map to tags 2 to 4. Any other value
		// leaves the tag at 0, so nothing is emitted.
		switch (GameFlow.trailType)
		{
		case 1:
		case 2:
			tag = 1;
			break;
		case 3:
			tag = 2;
			break;
		case 4:
			tag = 3;
			break;
		case 5:
			tag = 4;
			break;
		}
		if (tag != 0)
		{
			float trailInterval = 0.4f;

			if (tag == 2)
			{
				trailInterval = 0.2f;
			}

			s.trailTimer += Engine.deltaTime;

			if (s.trailTimer > trailInterval)
			{
				// Subtracting instead of zeroing keeps the overshoot: with interval 0.4, a timer
				// of 0.5 emits and leaves 0.1. Only one particle is emitted per call, even when
				// the timer has passed several intervals.
				s.trailTimer -= trailInterval;

				final float[] effect = new float[14];

				effect[0] = s.position.x;
				effect[1] = 0.2f;
				effect[2] = s.position.z;
				effect[3] = 0.5f;

				/* color */

				switch (tag)
				{
				// Tag 1 uses this colour.
				default:
					effect[4] = 0.39f;
					effect[5] = 0.28f;
					effect[6] = 0.07f;
					break;
				case 2:
					effect[4] = 0.33f;
					effect[5] = 0.2f;
					effect[6] = 0.12f;
					break;
				case 3:
					effect[4] = 0.65f;
					effect[5] = 0.65f;
					effect[6] = 0.65f;
					break;
				case 4:
					effect[4] = 0.57f;
					effect[5] = 0.31f;
					effect[6] = 0.18f;
					break;
				}

				effect[7] = 0.9f; /* alpha */

				effect[10] = 0.0f;

				// Tag 3 gets smaller random values: randomInRange(30, 50)/10 gives about 3 to 5
				// for index 11 and (2, 3)/10 about 0.2 to 0.3 for index 12. Other tags get about 4
				// to 7 and 0.3 to 0.5.
				if (tag == 3)
				{
					effect[11] = GameEngine
							.randomInRange(30, 50) / 10.0f;

					effect[12] = GameEngine
							.randomInRange(2, 3) / 10.0f;
				}
				else
				{
					effect[11] = GameEngine
							.randomInRange(40, 70) / 10.0f;

					effect[12] = GameEngine
							.randomInRange(3, 5) / 10.0f;
				}

				effect[13] = 0.7f;

				Effects.setTextureCoords(effect,
						GameEngine.randomInRange(0, 3));

				// Trail particles go to queue, while spawnBurst writes to active directly.
				Effects.queue.add(effect);
			}
		}
	}

	/**
	 * Adds effectSpawnCount particles straight to active, scattered around x and z, at height y -
	 * heightOffset. Any reason other than 1-3 returns without spawning.
	 */
	public final static void spawnBurst(final float x, final float y, final float z, final int reason)
	{
		final float startSize, heightOffset;

		final int
				spreadRange,
				maxRiseSpeed,
				effectSpawnCount;

		// Reasons 2 and 3 also call GameFlow.playSfx(z, 4), while reason 1 is silent.
		switch (reason)
		{
		case 3:
			GameFlow.playSfx(z, 4);

			startSize = 0.7f;

			heightOffset = 1.0f;

			spreadRange = 200;

			maxRiseSpeed = 10;

			effectSpawnCount = 40;

			break;
		case 2:
			GameFlow.playSfx(z, 4);

			startSize = 0.4f;

			heightOffset = 0.7f;

			spreadRange = 100;

			maxRiseSpeed = 8;

			effectSpawnCount = 24;

			break;
		case 1:
			startSize = 0.2f;

			heightOffset = 0.0f;

			spreadRange = 50;

			maxRiseSpeed = 3;

			effectSpawnCount = 2;

			break;
		default:
			return;
		}
		for (int i = 0; i < effectSpawnCount; i++)
		{
			final float[] effect = new float[14];

			final int textureIndex = GameEngine.randomInRange(0, 3);

			// r runs from 0 to spreadRange/100, for example up to 2.0 for reason 3, so particles
			// land in a disc around x and z.
			final float r = /* distance */GameEngine.randomInRange(0, spreadRange) / 100.0f;

			// 6283/1000 is about 2π, so theta covers a full turn.
			final double theta = /* angle */GameEngine.randomInRange(0, 6283) / 1000.0f;

			final float x1 = (float) Math.cos(theta), z1 = (float) Math.sin(theta);

			effect[0] = x1 * r + x;
			effect[1] = y - heightOffset;
			effect[2] = r * z1 + z;
			effect[3] = 0.5f;

			/* color */
			effect[4] = 1.04f;
			effect[5] = 1.04f;
			effect[6] = 0.0f;

			effect[7] = 1.0f; /* alpha */

			effect[10] = 0.0f;

			effect[11] = GameEngine.randomInRange(10, 40) / 10.0f;

			// Unlike in emitTrail, index 12 here is a whole number that is not divided by 10.
			effect[12] = GameEngine.randomInRange(2, maxRiseSpeed);

			effect[13] = startSize;

			Effects.setTextureCoords(effect, textureIndex);

			Effects.active.add(effect);
		}
	}

	/**
	 * Drawn once per batch with the identity matrix, since each particle's position comes from the
	 * uniforms.
	 */
	public static Renderable	texture;
	public static ModelLoader	scorchModel;
	public static Texture	scorchTexture;
	/**
	 * Draws in batches of 48 particles per draw call. Each particle sets one param uniform and one
	 * colour uniform, and texture offsets are packed two to a uvUniform uniform, so 24 per batch.
	 */
	public final static void drawParticles(final ArrayList effects)
	{
		final int effectsCount = effects.size();
		if (effectsCount > 0)
		{
			// Sizes from index 3 are multiplied by screenWidth/referenceWidth, so particles grow
			// in proportion to screen width.
			final float effectScale = GameRenderer.screenWidth / GameRenderer.referenceWidth;
			Engine.tmpMatrix3.setIdentity();
			final ShaderProgram s = GameRenderer.fourTexShader;
			final RenderState rs = Engine.renderContext;
			// The current program id is cached in renderContext.flags, so glUseProgram runs only
			// on a change. Code that switches program without updating flags would make this check
			// skip a needed switch.
			if (rs.flags != s.programId)
			{
				GLES20.glUseProgram(s.programId);
				rs.flags = s.programId;
			}
			// Example: 100 particles give 2 full batches covering indices 0-95, and the remainder
			// pass draws 96-99.
			for (int index = 0, MASS = effectsCount / 48; index < MASS; index++)
			{
				for (int subIndex = 0; subIndex < 48; subIndex++)
				{
					final float[] effect = (float[]) effects.get(index * 48 + subIndex);
					GLES20.glUniform4f(GameRenderer.paramBase + subIndex, effect[0], effect[1], effect[2], effect[3] * effectScale);
					GLES20.glUniform4f(GameRenderer.colorUniform + subIndex, effect[4], effect[5], effect[6], effect[7]);
				}
				// The offsets of particles 2k and 2k+1 share uvUniform + k.
				for (int subIndex = 0; subIndex < 24; subIndex++)
				{
					final float[] effectA = (float[]) effects.get(subIndex * 2 + index * 48);
					final float[] effectB = (float[]) effects.get(subIndex * 2 + 1 + index * 48);
					GLES20.glUniform4f(GameRenderer.uvUniform + subIndex, effectA[8], effectA[9], effectB[8], effectB[9]);
				}
				Effects.texture.draw(Engine.tmpMatrix3);
			}
			final int effectsRemaining = effectsCount % 48;
			if (effectsRemaining > 0)
			{
				// Continuing the example, a remainder of 4 fills slots 0-3 and (4+1)/2 = 2 uv
				// uniforms. A remainder of 5 would need 3 uv uniforms, the last one reusing its
				// first particle.
				for (int subIndex = 0; subIndex < effectsRemaining; subIndex++)
				{
					final float[] effect = (float[]) effects.get(subIndex + 48 * (effectsCount / 48));
					GLES20.glUniform4f(GameRenderer.paramBase + subIndex, effect[0], effect[1], effect[2], effect[3] * effectScale);
					GLES20.glUniform4f(GameRenderer.colorUniform + subIndex, effect[4], effect[5], effect[6], effect[7]);
				}
				for (int subIndex = 0, effectsDrawRemaining = (effectsRemaining + 1) / 2; subIndex < effectsDrawRemaining; subIndex++)
				{
					final float[] effectA = (float[]) effects.get(subIndex * 2 + (effectsCount / 48) * 48);
					// With an odd remainder the last pair has no second particle; its slot is unused.
					final float[] effectB = subIndex * 2 + 1 < effectsRemaining ? (float[]) effects.get(subIndex * 2 + 1 + (effectsCount / 48) * 48) : effectA;
					GLES20.glUniform4f(GameRenderer.uvUniform + subIndex, effectA[8], effectA[9], effectB[8], effectB[9]);
				}
				// move the unused slots far away
				for (int subIndex = effectsRemaining; subIndex < 48; subIndex++)
				{
					// Without this, slots 4-47 would still hold an earlier batch's positions and
					// draw those particles again. Their colour and uv uniforms are left as they
					// were.
					GLES20.glUniform4f(GameRenderer.paramBase + subIndex, -5000.0f, 0.0f, 0.0f, 0.0f);
				}
				Effects.texture.draw(Engine.tmpMatrix3);
			}
		}
	}
}
