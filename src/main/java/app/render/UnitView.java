/*
 * Builds, poses and draws one battlefield unit. init records the unit's kind, team and side, loads
 * the models, textures and clips shared by every unit of the same category into static fields on
 * first use, then sets up a per-unit material, scale, joints and animator. setCurves feeds
 * keyframes into curves that resetAnimation discards, and playClip and destroy switch the
 * animator's clip. Each frame updateMatrices writes joint poses, composes scale, rotation and
 * translation into transform, and draws the body, weapon and shadow through the shared models.
 * updateHitPosition moves a unit to where a screen touch ray meets the land scene, and
 * applyTypeSettings replaces placement and scale with per-category presets times a base scale.
 */
package app.render;

import android.opengl.Matrix;

import app.graphics.AnimationClip;
import app.graphics.Curve;
import app.graphics.Slot;
import app.graphics.Engine;
import app.graphics.EffectQuad;
import app.graphics.GameFlow;
import app.graphics.Node;
import app.graphics.Mat4;
import app.graphics.Model3D;
import app.graphics.ModelLoader;
import app.graphics.ModelNode;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.TextureLoader;
import app.graphics.Timeline;
import app.graphics.ClipPlayback;
import app.graphics.SwitchMaps;
import app.graphics.Vec3;

import com.novinsheed.mpa3.R;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Static model fields are only ever assigned, never set back to null in this class, so each
 * category's assets load once; because bodies and painters are shared, every unit writes its joint
 * pose and draws right away, and the next unit's pose overwrites it.
 */
public final class UnitView {
	
	/**
	 * This is the raw kind from Sprite. Most branching goes through
	 * SwitchMaps.categoryOf(unitType), but some checks compare the raw value.
	 */
	public int unitType;
	/**
	 * Compared with GameEngine.current.state.id in init; a mine whose team differs gets a dimmed
	 * first diffuse channel.
	 */
	public int teamId;
	/**
	 * Holds init's owner argument.
	 */
	public int phase;
	/**
	 * Picks the starting heading (0 or 3.1416) and which side's sprite IconCache returns for the
	 * material.
	 */
	public boolean facingRight;
	// transformation matrix
	public Mat4 transform;
	// model position, angle & scale
	public Vec3	position;
	/**
	 * Meaning depends on category: Y rotation for vehicles, X rotation for categories 4 and 9, and
	 * overwritten from bodyAngle each frame for soldiers, robots and category 10.
	 */
	public float	heading;
	/**
	 * Y rotation for categories 4 and 9, the source of heading for soldiers, robots and category
	 * 10, and added to heading as turret yaw for categories 6, 7 and 8.
	 */
	public float	bodyAngle;
	/**
	 * Copied from the Sprite's height in init.
	 */
	public float	spawnHeight;
	public Sprite unitInfo;
	/**
	 * Uniform scale applied in updateMatrices; init sets a per-category value and
	 * applyTypeSettings replaces it.
	 */
	public float	scale;
	public boolean	moving;
	/**
	 * Written each frame into the x translation of topJoints[1]; init gives each vehicle category
	 * its own starting value.
	 */
	public float	recoil;
	/**
	 * Applied as the rotation angle of every wheel joint in updateMatrices.
	 */
	public float	wheelSpin;
	// rotation & position curves
	public Curve primaryCurve;
	public Curve secondaryCurve;
	/**
	 * Created nowhere in this class; resetAnimation clears it along with the others.
	 */
	public Curve headingCurve;
	public Curve phaseKeyCurve;
	public Curve healthCurve;
	public float trailTimer;
	// animation state
	public boolean dead;
	// Health sampled from the server's health curve; above 0 until the first sample, since
	// GameEngine.updateEntities treats 0 or less as dead.
	public float health;
	public float deathTimer;
	public float smokeTimer;
	public boolean initialized;
	public int entityId;
	// cached transforms
	public EffectQuad healthBar;
	public EffectQuad healthBarBack;
	public float turretPitch;
	public float camDistance;
	/**
	 * Copied into the shadow texture's lightColor[0] just before infantry and robot shadows are
	 * drawn; init sets it to 1.
	 */
	public float tint;
	// graphical objects
	public Renderer material;
	public ModelLoader model;
	/**
	 * Index 0 receives the turret yaw and index 1 the recoil translation in updateMatrices.
	 */
	public ModelNode[] topJoints;
	public ModelNode[] wheelJoints;
	/**
	 * Created only for categories 1, 2, 3, 5 and 11; null for every other category, so playClip
	 * and destroy's clip switch depend on it.
	 */
	public Timeline animator;
	public int state;

	// static members
	public static ModelLoader soldierBody;
	public static ModelLoader soldierShadow;
	public static ModelLoader mineBody;
	public static Painter cobraBody;
	public static ModelLoader cobraModel;
	public static ModelLoader btankBody;
	public static Painter btankPainter;
	public static ModelLoader tankShadow;
	public static ModelLoader gtankBody;
	public static Painter gtankPainter;
	public static ModelLoader gtankShadow;
	public static ModelLoader hummerBody;
	public static Painter hummerPainter;
	public static ModelLoader hummerShadow;
	public static ModelLoader missileBody;
	/**
	 * Created once by getShadowTexture and shared by the hummer, gtank and btank shadow meshes.
	 */
	public static Renderer shadowTex;
	public static ModelLoader sniperBody;
	public static ModelLoader gunBody;
	public static ModelLoader autoGunBody;
	public static ModelLoader rpgBody;
	/**
	 * One rifle texture reused by the gun, automatic gun and sniper models.
	 */
	public static Renderer rifleTex;
	public static Renderer rpgTex;
	public static Renderer soldierShadowTex;
	/**
	 * Fixed offsets from the hand node to each weapon; a null matrix also means that weapon's
	 * model is not yet loaded.
	 */
	public static Mat4 sniperMatrix;
	public static Mat4 gunMatrix;
	public static Mat4 autoGunMatrix;
	public static Mat4 rpgMatrix;
	/**
	 * Node whose world matrix carries the infantry weapons when they are drawn.
	 */
	public static Node soldierHand;
	public static Painter soldierPainter;
	public static AnimationClip gunWalkClip;
	public static AnimationClip gunIdleClip;
	public static AnimationClip gunFireClip;
	public static AnimationClip autoWalkClip;
	public static AnimationClip autoIdleClip;
	public static AnimationClip autoFireClip;
	public static AnimationClip sniperWalkClip;
	public static AnimationClip sniperIdleClip;
	public static AnimationClip sniperShotClip;
	public static AnimationClip rpgWalkClip;
	public static AnimationClip rpgIdleClip;
	public static AnimationClip rpgShotClip;
	public static AnimationClip die1Clip;
	public static AnimationClip die2Clip;
	public static AnimationClip die3Clip;
	public static AnimationClip die4Clip;
	public static Painter robotPainter;
	public static ModelLoader robotBody;
	public static ModelLoader robotShadow;
	public static ModelLoader robotWeapon;
	public static Mat4 robotWeaponMatrix;
	public static Renderer robotShadowTex;
	public static AnimationClip robotWalkingClip;
	public static AnimationClip robotDyingClip;
	public static AnimationClip robotFiringClip;
	public static AnimationClip robotIdlingClip;
	/**
	 * Robot node "j23", whose world matrix positions the robot weapon.
	 */
	public static Node robotJoint;

	/**
	 * Maps a unit's category to a code that skips 6, 8 and 13; toIndexCode reverses it, so
	 * toIndexCode(toLevelCode(i)) is categoryOf(i) + 1 for categories 1 to 11 and 1 otherwise,
	 * e.g. category 7 gives 9 and then 8.
	 */
	public static int toLevelCode(int i) {
		switch (SwitchMaps.categoryOf(i)) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			return 7;
		case 7:
			return 9;
		case 8:
			return 10;
		case 9:
			return 11;
		case 10:
			return 12;
		case 11:
			return 14;
		default:
			return 0;
		}
	}

	/**
	 * Each call loads a new texture and renderer with the normal shader, ambient 1.2 and diffuse
	 * (1, 0.8, 0.8, 0.8); callers cache the result in rifleTex or rpgTex, except the robot weapon
	 * texture, which is only placed in a slot.
	 */
	public static Renderer createTexture(int iD) {
		Renderer material = GameRenderer.createSprite(TextureLoader.loadFromResource(iD, false), GameRenderer.normalShader);
		material.ambientColor[0] = 1.2f;
		material.ambientColor[1] = 1.2f;
		material.ambientColor[2] = 1.2f;
		material.ambientColor[3] = 1.2f;
		material.diffuseColor[0] = 1.0f;
		material.diffuseColor[1] = 0.8f;
		material.diffuseColor[2] = 0.8f;
		material.diffuseColor[3] = 0.8f;
		material.fogColor[0] = 1.0f;
		material.fogColor[1] = 1.0f;
		material.fogColor[2] = 1.0f;
		material.fogColor[3] = 1.0f;
		material.shininess = 10f;
		return material;
	}
	
	/**
	 * Lazy singleton: the first call loads the shadow texture with the unlit shader, and later
	 * calls return the same renderer.
	 */
	public static Renderer getShadowTexture() {
		if (shadowTex != null)
			return shadowTex;
		shadowTex = GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_tank_shadow, false),
				GameRenderer.noLightShader);
		return shadowTex;
	}
	/**
	 * Maps level codes 1 to 14 to consecutive indices 2 to 12; codes toLevelCode never produces
	 * (0, 6, 8, 13 and others) fall to 1.
	 */
	public static int toIndexCode(int i) {
		switch (i) {
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		case 4:
			return 5;
		case 5:
			return 6;
		case 7:
			return 7;
		case 9:
			return 8;
		case 10:
			return 9;
		case 11:
			return 10;
		case 12:
			return 11;
		case 14:
			return 12;
		default:
			return 1;
		}
	}
	/**
	 * Builds a readable target list from bits 0x10 infantry, 0x80 armored, 0x20 explosive, 0x40
	 * air and 0x08 robot, in that order and joined by " , "; all five bits together (0xf8 = 248)
	 * give the single "all" string, e.g. 0x50 gives infantry then air, and 0 gives an empty
	 * string.
	 */
	public static String describeFlags(int i) {
		if ((i & 0xf8) == 248)
			return Engine.activity.getString(R.string.all);
		StringBuilder sb = new StringBuilder();
		if ((i & 0x10) > 0)
			sb.append(Engine.activity.getString(R.string.infantry));
		if ((i & 0x80) > 0) {
			if (sb.length() > 0)
				sb.append(" , ");
			sb.append(Engine.activity.getString(R.string.armored));
		}
		if ((i & 0x20) > 0) {
			if (sb.length() > 0)
				sb.append(" , ");
			sb.append(Engine.activity.getString(R.string.explosive));
		}
		if ((i & 0x40) > 0) {
			if (sb.length() > 0)
				sb.append(" , ");
			sb.append(Engine.activity.getString(R.string.air));
		}
		if ((i & 8) > 0) {
			if (sb.length() > 0)
				sb.append(" , ");
			sb.append(Engine.activity.getString(R.string.robot));
		}
		return sb.toString();
	}

// -------------------- Methods --------------------
	public final void setCurves(float x, float y, float z, int angle) {

		// Curves are created on the first keyframe after init or resetAnimation has nulled them; x
		// is the key of every curve, while y either goes onto its own curve for raw type 11 or
		// directly sets position.y for other types.
		if (primaryCurve == null)
			primaryCurve = new Curve(1);
		if (phaseKeyCurve == null)
			phaseKeyCurve = new Curve(2);

		// unit type 11 keeps its height on a curve
		primaryCurve.addKeyframe(x, z);
		if (unitType == 11) {
			if (secondaryCurve == null)
				secondaryCurve = new Curve(1);
			secondaryCurve.addKeyframe(x, y);
		} else {
			position.y = y;
		}
		phaseKeyCurve.addKeyframe(x, angle);

	}

	/**
	 * A blending animator is cleared and restarted on the clip, otherwise it blends toward the
	 * clip over 0.2; either way the time and last value are then set to the first entry's height
	 * so playback starts from that entry.
	 */
	public final void playClip(AnimationClip clip) {
		if (this.animator.blending) {
			this.animator.reset();
			this.animator.addKeyframe(clip);
		} else
			this.animator.retarget(clip, 0.2f);
		ClipPlayback entry = (ClipPlayback) this.animator.keyframes.get(0);
		this.animator.setTime(entry.height);
		this.animator.setLastValue(entry.height);
	}

	/**
	 * Resets per-unit state and curves, makes sure the category's shared assets exist, then builds
	 * the material and picks model, scale, joints and animator; info must not be null, since its
	 * kind drives every branch.
	 */
	public final void init(boolean right, float x, float z, int team, int owner, Sprite info) {
		initialized = true;
		dead = false;
		health = 1.0f;
		deathTimer = 0.0f;
		smokeTimer = 0.0f;
		unitType = info.kind;
		// initial position & rotation & scale
		teamId = team;
		phase = owner;
		facingRight = right;
		transform = new Mat4();
		position = new Vec3(x, 0, z);
		unitInfo = info;
		spawnHeight = info.height;
		trailTimer = 0.0f;
		scale = 1.0f;

		// initialize curves
		primaryCurve = null;
		secondaryCurve = null;
		headingCurve = null;
		phaseKeyCurve = null;
		healthCurve = null;

		// initialize animations
		state = 0;
		animator = null;

		turretPitch = 0.0f;
		tint = 1.0f;

		// load the shared models of this unit type
		switch (SwitchMaps.categoryOf(unitType)) {
		// Categories 1, 2, 3 and 5 share one soldier body, shadow and clip set, loaded once when
		// soldierBody is still null; the weapon for the specific category is added afterward.
		case 1:
		case 2:
		case 3:
		case 5:
			if (soldierBody == null) {
				soldierPainter = new Painter(0);
				soldierBody = new ModelLoader();
				soldierShadow = new ModelLoader();
				// The shadow loads with no painter target and the body with soldierPainter, so the
				// painter only picks up the skinned body.
				GameEngine.setRenderTarget(null, false);
				InputStream stream = Engine.openResource(R.raw.sol_shadow);
				Slot drawState = GameEngine.drawState;
				soldierShadow.load(stream, drawState);
				// Slot 0 must hold the shadow texture before setTextures copies the slots onto the
				// model.
				GameEngine.textureSlots[0] = soldierShadowTex = GameRenderer.createSprite(
						TextureLoader.loadFromResource(R.raw.tex_sol_shadow, true), GameRenderer.noLightShader);
				soldierShadow.setTextures(GameEngine.textureSlots);
				GameEngine.setRenderTarget(soldierPainter, true);
				soldierBody.load(Engine.openResource(R.raw.soldier), drawState);
				soldierHand = soldierBody.findNode("QuickRigCharacter_RightHand");
				gunWalkClip = new AnimationClip();
				// Each clip is built from the one before it, so the chain order must stay as
				// written. Each file goes into the clip passed with it; sol_die04 goes into die4Clip.
				gunIdleClip = TextUtils.createFromResource(R.raw.sol_walkgun, gunWalkClip);
				gunFireClip = TextUtils.createFromResource(R.raw.sol_idlegun, gunIdleClip);
				autoWalkClip = TextUtils.createFromResource(R.raw.sol_firegun, gunFireClip);
				autoIdleClip = TextUtils.createFromResource(R.raw.sol_walkauto, autoWalkClip);
				autoFireClip = TextUtils.createFromResource(R.raw.sol_idleauto, autoIdleClip);
				sniperWalkClip = TextUtils.createFromResource(R.raw.sol_fireauto, autoFireClip);
				sniperIdleClip = TextUtils.createFromResource(R.raw.sol_walksniper, sniperWalkClip);
				sniperShotClip = TextUtils.createFromResource(R.raw.sol_idlesniper, sniperIdleClip);
				rpgWalkClip = TextUtils.createFromResource(R.raw.sol_shotsniper, sniperShotClip);
				rpgIdleClip = TextUtils.createFromResource(R.raw.sol_walkrpg, rpgWalkClip);
				rpgShotClip = TextUtils.createFromResource(R.raw.sol_idlerpg, rpgIdleClip);
				die1Clip = TextUtils.createFromResource(R.raw.sol_shotrpg, rpgShotClip);
				die2Clip = TextUtils.createFromResource(R.raw.sol_die01, die1Clip);
				die3Clip = TextUtils.createFromResource(R.raw.sol_die02, die2Clip);
				die4Clip = TextUtils.createFromResource(R.raw.sol_die03, die3Clip);
				die4Clip.load(Engine.openResource(R.raw.sol_die04));
				// Clips are registered in this order; init later starts each soldier on the
				// painter's first clip.
				soldierPainter.applyClip(gunWalkClip);
				soldierPainter.applyClip(gunIdleClip);
				soldierPainter.applyClip(gunFireClip);
				soldierPainter.applyClip(autoWalkClip);
				soldierPainter.applyClip(autoIdleClip);
				soldierPainter.applyClip(autoFireClip);
				soldierPainter.applyClip(sniperWalkClip);
				soldierPainter.applyClip(sniperIdleClip);
				soldierPainter.applyClip(sniperShotClip);
				soldierPainter.applyClip(rpgWalkClip);
				soldierPainter.applyClip(rpgIdleClip);
				soldierPainter.applyClip(rpgShotClip);
				soldierPainter.applyClip(die1Clip);
				soldierPainter.applyClip(die2Clip);
				soldierPainter.applyClip(die3Clip);
				soldierPainter.applyClip(die4Clip);
			}

			// Each infantry weapon gets its mesh and hand-relative matrix once, the first time a
			// unit of that category is created.
			switch (SwitchMaps.categoryOf(unitType)) {
			case 1:
				if (gunMatrix == null) {
					// gun
					gunMatrix = new Mat4();
					Mat4 offset = Engine.tmpMatrix3;
					offset.setTranslation(-13.5f, -5.0f, -2.44f);
					Mat4 scale = Engine.tmpMatrix;
					scale.setScale(0.84f, 0.84f, 0.84f);
					Mat4 rotate = Engine.tmpMatrix2;
					rotate.setEulerRotation(2.56f, 1.36f, -0.68f,1);
					Mat4 temp = Engine.projMatrix;
					scale.multiply(rotate, temp);
					temp.multiply(offset, gunMatrix);

					gunBody = new ModelLoader();
					GameEngine.setRenderTarget(null, true);
					gunBody.load(Engine.openResource(R.raw.gun), GameEngine.drawState);
					if (rifleTex == null)
						rifleTex = createTexture(R.raw.tex_rifle);
					GameEngine.textureSlots[0] = rifleTex;
					gunBody.setTextures(GameEngine.textureSlots);
				}
				break;
			case 2:
				// Same composition as the rifle with its own translation, scale 0.83 and rotation.
				if (autoGunMatrix == null) {
					// automatic gun
					autoGunMatrix = new Mat4();
					Mat4 offset = Engine.tmpMatrix3;
					offset.setTranslation(-48.0f, 14.0f, -5.0f);
					Mat4 scale = Engine.tmpMatrix;
					scale.setScale(0.83f, 0.83f, 0.83f);
					Mat4 rotate = Engine.tmpMatrix2;
					rotate.setEulerRotation(-2.88f, 1.44f, 0.33f,1);
					Mat4 temp = Engine.projMatrix;
					scale.multiply(rotate, temp);
					temp.multiply(offset, autoGunMatrix);
					autoGunBody = new ModelLoader();
					GameEngine.setRenderTarget(null, true);
					autoGunBody.load(Engine.openResource(R.raw.autogun), GameEngine.drawState);
					if (rifleTex == null)
						rifleTex = createTexture(R.raw.tex_rifle);
					GameEngine.textureSlots[0] = rifleTex;
					autoGunBody.setTextures(GameEngine.textureSlots);
				}
				break;
			case 3:
				// Same composition with the sniper's own translation, scale 0.81 and rotation.
				if (sniperMatrix == null) {
					// sniper rifle
					sniperMatrix = new Mat4();
					Mat4 offset = Engine.tmpMatrix3;
					offset.setTranslation(-16.42f, -9.0f, -4.85f);
					Mat4 scale = Engine.tmpMatrix;
					scale.setScale(0.81f, 0.81f, 0.81f);
					Mat4 rotate = Engine.tmpMatrix2;
					rotate.setEulerRotation(-3.03f, 1.42f, 0.37f,1);
					Mat4 temp = Engine.projMatrix;
					scale.multiply(rotate, temp);
					temp.multiply(offset, sniperMatrix);
					sniperBody = new ModelLoader();
					GameEngine.setRenderTarget(null, true);
					sniperBody.load(Engine.openResource(R.raw.sniper), GameEngine.drawState);
					if (rifleTex == null)
						rifleTex = createTexture(R.raw.tex_rifle);
					GameEngine.textureSlots[0] = rifleTex;
					sniperBody.setTextures(GameEngine.textureSlots);
				}
				break;
			case 5:
				// Same composition with scale 0.78; the rpg has its own texture instead of the
				// rifle one.
				if (rpgMatrix == null) {
					// rpg rifle
					rpgMatrix = new Mat4();
					Mat4 offset = Engine.tmpMatrix3;
					offset.setTranslation(4.67f, -7.14f, -1.59f);
					Mat4 scale = Engine.tmpMatrix;
					scale.setScale(0.78f, 0.78f, 0.78f);
					Mat4 rotate = Engine.tmpMatrix2;
					rotate.setEulerRotation(-2.37f, 1.4f, 0.68f,1);
					Mat4 temp = Engine.projMatrix;
					scale.multiply(rotate, temp);
					temp.multiply(offset, rpgMatrix);
					rpgBody = new ModelLoader();
					GameEngine.setRenderTarget(null, true);
					rpgBody.load(Engine.openResource(R.raw.rpg), GameEngine.drawState);
					if (rpgTex == null)
						rpgTex = createTexture(R.raw.tex_mrpg);
					GameEngine.textureSlots[0] = rpgTex;
					rpgBody.setTextures(GameEngine.textureSlots);
				}
				break;
			}
			break;
		case 4:
			// The mine loads no painter, shadow or texture here; its look comes from the per-unit
			// material.
			if (mineBody == null) {
				mineBody = new ModelLoader();
				GameEngine.setRenderTarget(null, true);
				mineBody.load(Engine.openResource(R.raw.mine), GameEngine.drawState);
			}
			break;
		case 10:
			// Category 10 loads its body under a painter for joint posing but has no shadow mesh.
			if (cobraModel == null) {
				cobraBody = new Painter(0);
				cobraModel = new ModelLoader();
				GameEngine.setRenderTarget(cobraBody, true);
				cobraModel.load(Engine.openResource(R.raw.cobra), GameEngine.drawState);
			}
			break;
		case 7:
			// The gtank reuses the hummer shadow mesh together with the shared shadow texture.
			if (gtankBody == null) {
				gtankPainter = new Painter(0);
				gtankBody = new ModelLoader();
				gtankShadow = new ModelLoader();
				GameEngine.setRenderTarget(gtankPainter, true);
				InputStream stream = Engine.openResource(R.raw.gtank);
				Slot drawState = GameEngine.drawState;
				gtankBody.load(stream, drawState);
				GameEngine.setRenderTarget(null, false);
				gtankShadow.load(Engine.openResource(R.raw.hummer_shadow), drawState);
				GameEngine.textureSlots[0] = getShadowTexture();
				gtankShadow.setTextures(GameEngine.textureSlots);
			}
			break;
		case 8:
			if (btankBody == null) {
				btankPainter = new Painter(0);
				btankBody = new ModelLoader();
				tankShadow = new ModelLoader();
				GameEngine.setRenderTarget(btankPainter, true);
				InputStream stream = Engine.openResource(R.raw.btank01);
				Slot drawState = GameEngine.drawState;
				btankBody.load(stream, drawState);
				GameEngine.setRenderTarget(null, false);
				tankShadow.load(Engine.openResource(R.raw.tank_shadow), drawState);
				GameEngine.textureSlots[0] = getShadowTexture();
				tankShadow.setTextures(GameEngine.textureSlots);
			}
			break;
		case 6:
			if (hummerBody == null) {
				hummerPainter = new Painter(0);
				hummerBody = new ModelLoader();
				hummerShadow = new ModelLoader();
				GameEngine.setRenderTarget(hummerPainter, true);
				InputStream stream = Engine.openResource(R.raw.hummer);
				Slot drawState = GameEngine.drawState;
				hummerBody.load(stream, drawState);
				GameEngine.setRenderTarget(null, false);
				hummerShadow.load(Engine.openResource(R.raw.hummer_shadow), drawState);
				GameEngine.textureSlots[0] = getShadowTexture();
				hummerShadow.setTextures(GameEngine.textureSlots);
			}
			break;
		case 9:
			if (missileBody == null) {
				missileBody = new ModelLoader();
				GameEngine.setRenderTarget(null, true);
				missileBody.load(Engine.openResource(R.raw.missile), GameEngine.drawState);
			}
			break;
		case 11:
			// The robot follows the soldier pattern: skinned body, weapon joint, unlit shadow, a
			// chain of four clips with the die file loaded last, and a weapon matrix scaled 0.107.
			if (robotBody == null) {
				robotPainter = new Painter(0);
				robotBody = new ModelLoader();
				robotShadow = new ModelLoader();
				GameEngine.setRenderTarget(robotPainter, true);
				InputStream stream = Engine.openResource(R.raw.robot);
				Slot drawState = GameEngine.drawState;
				robotBody.load(stream, drawState);
				robotJoint = robotBody.findNode("j23");
				GameEngine.setRenderTarget(null, false);
				robotShadow.load(Engine.openResource(R.raw.robot_shadow), drawState);
				Renderer[] slots = GameEngine.textureSlots;
				robotShadowTex = slots[0] = GameRenderer.createSprite(
						TextureLoader.loadFromResource(R.raw.tex_robot_shadow, true), GameRenderer.noLightShader);
				robotShadow.setTextures(slots);
				robotWalkingClip = new AnimationClip();
				robotIdlingClip = TextUtils.createFromResource(R.raw.robot_walk, robotWalkingClip);
				robotFiringClip = TextUtils.createFromResource(R.raw.robot_idle, robotIdlingClip);
				robotDyingClip = TextUtils.createFromResource(R.raw.robot_fire, robotFiringClip);
				robotDyingClip.load(Engine.openResource(R.raw.robot_die));
				robotPainter.applyClip(robotWalkingClip);
				robotPainter.applyClip(robotIdlingClip);
				robotPainter.applyClip(robotFiringClip);
				robotPainter.applyClip(robotDyingClip);

				robotWeaponMatrix = new Mat4();
				Mat4 offset = Engine.tmpMatrix3;
				offset.setTranslation(-17.10f, 25.27f, -8.58f);
				Mat4 scale = Engine.tmpMatrix;
				scale.setScale(0.107f, 0.107f, 0.107f);
				Mat4 rotate = Engine.tmpMatrix2;
				rotate.setEulerRotation(1.69f, 0.035f, 2f,1);
				Mat4 temp = Engine.projMatrix;
				scale.multiply(rotate, temp);
				temp.multiply(offset, robotWeaponMatrix);

				robotWeapon = new ModelLoader();
				GameEngine.setRenderTarget(null, true);
				robotWeapon.load(Engine.openResource(R.raw.robot_weapon), drawState);
				slots[0] = createTexture(R.raw.tex_rw);

				robotWeapon.setTextures(slots);
			}
			break;
		}

		// set material
		material = new Renderer();
		// Raw kinds 5 and 10 use the normal shader; every other kind uses the character shader.
		if (unitType == 5 || unitType == 10)
			material.program = GameRenderer.normalShader;
		else
			material.program = GameRenderer.charShader;
		material.put(0, IconCache.getCachedSprite( (facingRight)?GameEngine.leftSide:GameEngine.rightSide, unitInfo));
		material.ambientColor[0] = 1.0f;
		material.ambientColor[1] = 1.0f;
		material.ambientColor[2] = 1.0f;
		material.ambientColor[3] = 1.0f;
		material.fogColor[0] = 0.0f;
		material.fogColor[1] = 0.0f;
		material.fogColor[2] = 0.0f;
		material.fogColor[3] = 0.0f;
		material.diffuseColor[0] = 1.0f;
		material.shininess = 1f;
		// Infantry keep diffuse 0.9 and shininess 1; vehicles, missiles and robots get diffuse
		// 0.7, fog 0.4 and shininess 20.
		switch (SwitchMaps.categoryOf(unitType)) {
		case 1:
		case 2:
		case 3:
		case 5:
			material.diffuseColor[1] = 0.9f;
			material.diffuseColor[2] = 0.9f;
			material.diffuseColor[3] = 0.9f;
			break;
		case 4:
			material.diffuseColor[1] = 0.9f;
			material.diffuseColor[2] = 0.9f;
			material.diffuseColor[3] = 0.9f;
			// Mines of any team other than the local state's id get a first diffuse channel of
			// 0.15 instead of 1.
			if (GameEngine.current.state.id != teamId) {
				material.diffuseColor[0] = 0.15f;
			}
			// mines also get the vehicle shading
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			material.diffuseColor[1] = 0.7f;
			material.diffuseColor[2] = 0.7f;
			material.diffuseColor[3] = 0.7f;
			material.fogColor[0] = 0.4f;
			material.fogColor[1] = 0.4f;
			material.fogColor[2] = 0.4f;
			material.fogColor[3] = 0.4f;
			material.shininess = 20f;
			break;
		default:
			break;
		}

		// The facing test gives 0 for right and about pi for left; bodyAngle starts equal to
		// heading.
		moving = false;
		if (facingRight)
			heading = 0.0f;
		else
			heading = 3.1416f;
		healthBar = null;
		healthBarBack = null;
		bodyAngle = heading;
		camDistance = 3.5f;

		// Assigns the shared body and a per-category scale; vehicles also look up their turret and
		// wheel bones and mark them visible.
		switch (SwitchMaps.categoryOf(unitType)) {
		case 1:
		case 2:
		case 3:
		case 5:
			model = soldierBody;
			scale = 0.0115f;
			animator = new Timeline(soldierPainter);
			// Each soldier gets its own Timeline over the shared painter, starting on the
			// painter's first registered clip.
			animator.addKeyframe((AnimationClip) ((ArrayList) soldierPainter.canvas).get(0));
			break;
		case 4:
			model = mineBody;
			heading = 0f;
			scale = 0.15f;
			break;
		case 10:
			model = cobraModel;
			recoil = 19.0f;
			scale = 0.06f;
			topJoints = new ModelNode[2];
			topJoints[0] = cobraBody.findBone("joint4");
			topJoints[0].visible = true;
			topJoints[1] = cobraBody.findBone("joint5");
			topJoints[1].visible = true;
			wheelJoints = new ModelNode[2];
			wheelJoints[0] = cobraBody.findBone("joint2");
			wheelJoints[0].visible = true;
			wheelJoints[1] = cobraBody.findBone("joint3");
			wheelJoints[1].visible = true;
			break;
		case 7:
			model = gtankBody;
			recoil = 39.7f;
			scale = 0.08f;
			topJoints = new ModelNode[2];
			topJoints[0] = gtankPainter.findBone("top");
			topJoints[0].visible = true;
			topJoints[1] = gtankPainter.findBone("pipe");
			topJoints[1].visible = true;
			wheelJoints = new ModelNode[2];
			wheelJoints[0] = gtankPainter.findBone("front");
			wheelJoints[0].visible = true;
			wheelJoints[1] = gtankPainter.findBone("rear");
			wheelJoints[1].visible = true;
			break;
		case 8:
			model = btankBody;
			recoil = 4.3f;
			scale = 0.6f;
			topJoints = new ModelNode[2];
			topJoints[0] = btankPainter.findBone("top");
			topJoints[0].visible = true;
			topJoints[1] = btankPainter.findBone("pipe");
			topJoints[1].visible = true;
			// The btank has seven wheel bones, all driven by the same wheelSpin.
			wheelJoints = new ModelNode[7];
			wheelJoints[0] = btankPainter.findBone("w01");
			wheelJoints[1] = btankPainter.findBone("w02");
			wheelJoints[2] = btankPainter.findBone("w03");
			wheelJoints[3] = btankPainter.findBone("w04");
			wheelJoints[4] = btankPainter.findBone("w05");
			wheelJoints[5] = btankPainter.findBone("w06");
			wheelJoints[6] = btankPainter.findBone("w07");
			for (int i = 0; i < 7; i++)
				wheelJoints[i].visible = true;

			break;
		case 6:
			model = hummerBody;
			recoil = 28.3f;
			scale = 0.07f;
			topJoints = new ModelNode[2];
			topJoints[0] = hummerPainter.findBone("joint2");
			topJoints[0].visible = true;
			topJoints[1] = hummerPainter.findBone("joint3");
			topJoints[1].visible = true;
			wheelJoints = new ModelNode[2];
			wheelJoints[0] = hummerPainter.findBone("wfront");
			wheelJoints[0].visible = true;
			wheelJoints[1] = hummerPainter.findBone("wback");
			wheelJoints[1].visible = true;
			break;
		case 9:
			recoil = 0.0f;
			model = missileBody;
			scale = 0.33f;
			heading = 0f;
			break;
		case 11:
			model = robotBody;
			scale = 0.013f;
			animator = new Timeline(robotPainter);
			animator.addKeyframe((AnimationClip) ((ArrayList) robotPainter.canvas).get(0));
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the argument as entityId and releases every curve, so the next setCurves starts fresh
	 * ones.
	 */
	public final void resetAnimation(int clip) {
		entityId = clip;

		// nullify curves
		if (primaryCurve != null) {
			primaryCurve.clear();
			primaryCurve = null;
		}
		if (secondaryCurve != null) {
			secondaryCurve.clear();
			secondaryCurve = null;
		}
		if (phaseKeyCurve != null) {
			phaseKeyCurve.clear();
			phaseKeyCurve = null;
		}
		if (headingCurve != null) {
			headingCurve.clear();
			headingCurve = null;
		}
		if (healthCurve != null) {
			healthCurve.clear();
			healthCurve = null;
		}
	}

	/**
	 * Sets the height to pad plus a per-category adjustment and replaces angles and scale with
	 * fixed presets, then multiplies by baseScale; e.g. category 8 with baseScale 2 ends with
	 * scale 0.13 and bodyAngle 4.0.
	 */
	public final void applyTypeSettings(float pad, float baseScale) {
		position.y = pad;

		switch (SwitchMaps.categoryOf(unitType)) {
		case 1:
		case 2:
		case 3:
		case 5:
			// rotation
			scale = 0.0015f;
			bodyAngle = 3.8f;
			break;
		case 4:
			// rotation
			position.y += 0.08f;
			scale = 0.017f;
			heading = -0.6f;
			break;
		case 10:
			scale = 0.0065f;
			bodyAngle = 3.5f;
			break;
		case 7:
			heading = 2.8f;
			scale = 0.0086f;
			bodyAngle = 4.6f;
			// rotation
			break;
		case 8:
			heading = 2.6f;
			scale = 0.065f;
			bodyAngle = 4.0f;
			break;
		case 6:
			heading = 3.6f;
			scale = 0.0076f;
			bodyAngle = 1.9f;
			// rotation
			break;
		case 9:
			position.y += 0.08f;
			heading = 4.7124f;
			scale = 0.03f;
			bodyAngle = 1.2f;
			break;
		case 11:
			position.y -= 0.07f;
			scale = 0.0014f;
			bodyAngle = 3.8f;
			break;
		default:
			break;
		}

		scale *= baseScale;
	}

	/**
	 * Runs once per life: the dead flag set at the end makes later calls return at once until init
	 * clears it.
	 */
	public final void destroy() {
		if (dead == true)
			return;

		// slow down last and previous transform
		if (healthBar != null) {
			// healthBarBack must be non-null whenever healthBar is.
			healthBar.elapsed = 5f;
			healthBarBack.elapsed = 5f;
		}

		switch (SwitchMaps.categoryOf(unitType)) {
		case 1:
		case 2:
		case 3:
		case 5:
			AnimationClip clip;
			// Any result other than 1..3 falls to die4Clip.
			int deathClip = GameEngine.randomInRange(1, 4);
			// The death sound is positioned by the unit's z coordinate.
			GameFlow.playSfx(position.z, 5);
			switch (deathClip) {
			case 1:
				clip = die1Clip;
				break;
			case 2:
				clip = die2Clip;
				break;
			case 3:
				clip = die3Clip;
				break;
			default:
				clip = die4Clip;
			}
			// Same switch as playClip but with a 0.3 blend; limitFirst then caps the first entry
			// at the clip's maxTime.
			if (this.animator.blending) {
				this.animator.reset();
				this.animator.addKeyframe(clip);
			} else
				this.animator.retarget(clip, 0.3f);
			this.animator.limitFirst(clip.maxTime);
			break;
		case 11:
			// robotDyingClip had robot_die loaded into it by init.
			if (this.animator.blending) {
				this.animator.reset();
				this.animator.addKeyframe(robotDyingClip);
			} else
				this.animator.retarget(robotDyingClip, 0.3f);
			this.animator.limitFirst(robotDyingClip.maxTime);
			break;
		default:
			break;
		}

		dead = true;
	}

	/**
	 * Casts a ray from the first touch point through the camera, finds the nearest hit on the land
	 * scene's meshes, and moves the unit there.
	 */
	public final void updateHitPosition() {
		// Corner offset is a tenth of the aspect ratio for raw type 5 and a fifteenth otherwise;
		// e.g. aspect 1.5 gives 0.15 or 0.1.
		float cornerSize = 0.0f;
		if (this.unitType == 5)
			cornerSize = GameRenderer.aspectRatio / 10.0f;
		else
			cornerSize = GameRenderer.aspectRatio / 15.0f;
		float width = GameRenderer.screenWidth;
		float height = GameRenderer.screenHeight;
		float touchX = GameRenderer.touchX[0];
		float touchY = GameRenderer.touchY[0];
		Mat4 projection = GameRenderer.camera.projectionMatrix;
		Mat4 view = GameRenderer.camera.viewMatrix;
		Vec3 start = Engine.tmpVecB;
		Vec3 end = Engine.tmpVecC;

		// unproject the touch point into a world space ray
		float[] matrix = new float[16];
		float[] proj = projection.values;
		// Touch coordinates go to normalized device space from -1 to 1 (y flipped), then are
		// divided by the projection's scale terms to get a view-space direction at unit depth.
		float rayX = (touchX * 2.0f / width - 1.0f) / proj[0];
		float rayY = -(touchY * 2.0f / height - 1.0f) / proj[5];
		Matrix.invertM(matrix, 0, view.values, 0);
		// The inverted view is read with its translation in elements 3, 7 and 11, so end is the
		// rotated direction and start the translation part of the inverted view.
		end.x = matrix[0] * rayX + matrix[1] * rayY + matrix[2];
		end.y = matrix[4] * rayX + matrix[5] * rayY + matrix[6];
		end.z = matrix[8] * rayX + matrix[9] * rayY + matrix[10];
		start.x = matrix[3];
		start.y = matrix[7];
		start.z = matrix[11];

		float[] rayScalar = new float[1];
		ModelLoader scene = GameFlow.landScene;
		float[] hitScalar = new float[1];
		// Starts far away; the value is only used once some mesh reports a hit.
		rayScalar[0] = 100000;
		boolean positive = false;

		// intersect the ray with every mesh of the land scene
		ArrayList layers = scene.nodes;
		int size = layers.size();
		for (int n = 0; n < size; n++) {
			Model3D mesh = ((Node) layers.get(n)).mesh;
			// Only meshes with no mesh object skipped and with culling set are tested.
			if (mesh == null || !mesh.culling)
				continue;
			boolean meshHit = false;
			boolean ready = true;
			// build the vertex and index caches on first use
			if (mesh.vertices == null || mesh.indices == null) {
				mesh.vertices = new Vec3[mesh.vertexCount];
				for (int v = 0; v < mesh.vertexCount; v++)
					mesh.vertices[v] = new Vec3();
				Vec3[] vertices = mesh.vertices;
				if (mesh.vertexBuffer == null) {
					ready = false;
				} else {
					for (int v = 0; v < mesh.vertexCount; v++) {
						((Buffer) mesh.vertexBuffer).position(mesh.stride * v);
						vertices[v].x = mesh.vertexBuffer.get();
						vertices[v].y = mesh.vertexBuffer.get();
						vertices[v].z = mesh.vertexBuffer.get();
					}
				}
				if (!ready) {
					mesh.vertices = null;
				} else {
					short[] indices = mesh.indices = new short[mesh.triangleCount * 3];
					ShortBuffer buffer = mesh.indexBuffer;
					if (buffer == null) {
						ready = false;
					} else {
						((Buffer) buffer).position(0);
						mesh.indexBuffer.get(indices, 0, mesh.triangleCount * 3);
					}
					if (!ready) {
						mesh.vertices = null;
						mesh.indices = null;
					}
				}
			}
			if (ready) {
				hitScalar[0] = -100000.0f;
				Vec3 rayDir = Model3D.scratchPoint0;
				Vec3 rayOrigin = Model3D.scratchPoint1;
				rayOrigin.copy(start);
				rayDir.copy(end);
				// Ray–triangle test in the Möller–Trumbore form: det near 0 means parallel, u and
				// v are barycentric coordinates, and distance is the ray parameter.
				for (int t = 0; t < mesh.triangleCount; t++) {
					Vec3[] vertices = mesh.vertices;
					short[] indices = mesh.indices;
					int index = t * 3;
					Vec3 v0 = vertices[indices[index]];
					Vec3 edge1 = Model3D.scratchPoint2;
					Vec3 v1 = vertices[indices[index + 1]];
					edge1.x = v1.x - v0.x;
					edge1.y = v1.y - v0.y;
					edge1.z = v1.z - v0.z;
					Vec3 edge2 = Model3D.scratchPoint3;
					Vec3 v2 = vertices[indices[index + 2]];
					edge2.x = v2.x - v0.x;
					edge2.y = v2.y - v0.y;
					edge2.z = v2.z - v0.z;
					Vec3 pvec = Model3D.scratchPoint4;
					rayDir.cross(edge2, pvec);
					float det = edge1.dot(pvec);
					// skip triangles parallel to the ray
					if (!(det > -0.001f) || !(det < 0.001f)) {
						float invDet = 1.0f / det;
						Vec3 tvec = Model3D.scratchPoint5;
						tvec.x = rayOrigin.x - v0.x;
						tvec.y = rayOrigin.y - v0.y;
						tvec.z = rayOrigin.z - v0.z;
						float u = tvec.dot(pvec) * invDet;
						if (!(u < 0.0f) && !(u > 1.0f)) {
							tvec.cross(edge1, pvec);
							float v = rayDir.dot(pvec) * invDet;
							if (!(v < 0.0f) && !(v + u > 1.0f)) {
								float distance = edge2.dot(pvec) * invDet;
								// Positive distances beat negative ones and the smallest positive
								// wins; with only negatives, the one nearest zero wins, e.g. hits
								// at -3, 8 and 5 leave 5.
								if (distance > 0.0f) {
									float best = hitScalar[0];
									if (!(distance < best) && !(best < 0.0f))
										continue;
									hitScalar[0] = distance;
								} else {
									if (!(distance > hitScalar[0]))
										continue;
									hitScalar[0] = distance;
								}
								meshHit = true;
							}
						}
					}
				}
			}
			if (meshHit) {
				// keep the nearest hit of all meshes
				if (!positive) {
					rayScalar[0] = hitScalar[0];
				} else {
					float distance = hitScalar[0];
					if (distance > 0.0f) {
						float best = rayScalar[0];
						if (distance < best || best < 0.0f)
							rayScalar[0] = distance;
					} else if (distance > rayScalar[0]) {
						rayScalar[0] = distance;
					}
				}
				positive = true;
			}
		}

		if (positive == true) {
			// determine hit position
			float scalar = rayScalar[0];
			position.x = end.x * scalar + start.x;
			position.y = 0;
			position.z = end.z * scalar + start.z;

			// move exactly the size of one corner in the correct direction
			float dir = Engine.tmpVecC.x < 0 ? -cornerSize : cornerSize;
			position.x += dir;
			if(this.unitInfo.kind == 10){
				this.position.y = 2.5f;
			}
		}
	}

	/**
	 * Must run once per unit per frame: it writes this unit's poses into the shared painters and
	 * draws right away, before another unit overwrites them.
	 */
	public final void updateMatrices() {
		// The body's textures are taken from slot 0, so this unit's material has to be placed
		// there before setTextures.
		GameEngine.textureSlots[0] = material;
		// compute rotation matrices
		switch (SwitchMaps.categoryOf(unitType)) {
		case 1:
		case 2:
		case 3:
		case 5:
		case 11:
			// Soldiers and robots rotate about Y only, with heading forced to bodyAngle.
			this.heading = this.bodyAngle;
			Engine.tmpMatrix2.setRotationY(this.heading);
			break;
		case 4:
		case 9:
			// Categories 4 and 9 combine an X rotation by heading with a Y rotation by bodyAngle;
			// projMatrix is free to reuse as temp below once this product is stored.
			Mat4 rotationX = Engine.projMatrix;
			rotationX.setRotationX(this.heading);
			Mat4 rotationY = Engine.tmpMatrix4;
			rotationY.setRotationY(this.bodyAngle);
			rotationX.multiply(rotationY, Engine.tmpMatrix2);
			break;
		case 6:
		case 7:
			// The turret yaws by bodyAngle plus heading, the pipe slides by recoil, and both wheel
			// bones turn by wheelSpin before the painter applies the pose.
			this.topJoints[0].pose.rotation[1] = this.bodyAngle + this.heading;
			this.topJoints[1].pose.translation[0] = recoil;
			this.wheelJoints[0].pose.rotation[2] = wheelSpin;
			if (unitType == 8) {
				this.wheelJoints[1].pose.rotation[0] = wheelSpin;
				gtankPainter.applyPose();
			} else {
				this.wheelJoints[1].pose.rotation[2] = wheelSpin;
				hummerPainter.applyPose();
			}
			Engine.tmpMatrix2.setRotationY(this.heading);
			break;
		case 8:
			topJoints[0].pose.rotation[1] = bodyAngle + this.heading;
			topJoints[1].pose.translation[0] = recoil;
			for (int i = 0; i < 7; i++)
				wheelJoints[i].pose.rotation[2] = wheelSpin;
			btankPainter.applyPose();
			Engine.tmpMatrix2.setRotationY(this.heading);
			break;
		case 10:
			// Only recoil and the two wheels are posed for category 10; topJoints[0] keeps
			// whatever pose it has.
			this.topJoints[1].pose.translation[0] = recoil;
			
			wheelJoints[0].pose.rotation[1] = wheelSpin;
			wheelJoints[1].pose.rotation[2] = wheelSpin;
			this.heading = bodyAngle;
			cobraBody.applyPose();
			
			Engine.tmpMatrix2.setRotationY(this.heading);
			break;
		default:
			break;
		}

		// transform becomes scale times rotation times translation, using the rotation left in
		// tmpMatrix2 by the switch above.
		Mat4 mat = Engine.tmpMatrix3;
		mat.setTranslation(position.x, position.y, position.z);
		
		Mat4 scaleMatrix = Engine.tmpMatrix;
		scaleMatrix.setScale(scale, scale, scale);
		Mat4 rotation = Engine.tmpMatrix2;
		
		Mat4 temp = Engine.projMatrix;
		scaleMatrix.multiply(rotation, temp);

		temp.multiply(mat, transform);

		// set model animator parameters
		if (animator != null)
			animator.update(Engine.deltaTime);

		// draw model
		model.setTextures(GameEngine.textureSlots);
		model.draw(transform);
		
		// draw weapons and shadows
		switch (SwitchMaps.categoryOf(unitType)) {
		case 1:
			Mat4 gunWorld = Engine.tmpMatrix4;
			gunMatrix.multiply(soldierHand.worldMatrix, gunWorld);
			gunBody.draw(gunWorld);
			soldierShadowTex.lightColor[0] = tint;
			soldierShadow.draw(transform);
			break;
		case 2:
			Mat4 autoGunWorld = Engine.tmpMatrix4;
			autoGunMatrix.multiply(soldierHand.worldMatrix, autoGunWorld);
			autoGunBody.draw(autoGunWorld);
			soldierShadowTex.lightColor[0] = tint;
			soldierShadow.draw(transform);
			break;
		case 3:
			Mat4 sniperWorld = Engine.tmpMatrix4;
			sniperMatrix.multiply(soldierHand.worldMatrix, sniperWorld);
			sniperBody.draw(sniperWorld);
			soldierShadowTex.lightColor[0] = tint;
			soldierShadow.draw(transform);
			break;
		case 5:
			Mat4 rpgWorld = Engine.tmpMatrix4;
			rpgMatrix.multiply(soldierHand.worldMatrix, rpgWorld);
			rpgBody.draw(rpgWorld);
			soldierShadowTex.lightColor[0] = tint;
			soldierShadow.draw(transform);
			break;
		case 11:
			Mat4 weaponWorld = Engine.tmpMatrix4;
			robotWeaponMatrix.multiply(robotJoint.worldMatrix, weaponWorld);
			robotWeapon.draw(weaponWorld);
			robotShadowTex.lightColor[0] = tint;
			robotShadow.draw(transform);
			break;
		// Vehicle shadows draw with the shared shadow texture and no tint.
		case 7:
			gtankShadow.draw(transform);
			break;
		case 8:
			tankShadow.draw(transform);
			break;
		case 6:
			hummerShadow.draw(transform);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves x toward the target angle by a step that grows with the gap and the unit's scale, and
	 * snaps to the target on overshoot; e.g. target 5, x 1, scale 0.5, deltaTime 0.1 gives delta
	 * 2, speed 2 and result 1.4.
	 */
	public final float smoothValue(float angle, float x) {
		// Half the gap, at least 1, so small gaps still close at a minimum rate.
		float delta = Math.abs(angle - x) / 2.0f;
		if (delta < 1) {
			delta = 1;
		}
		float speed = this.unitInfo.scale * delta + 1.0f;
		if (angle > x) {
			float next = Engine.deltaTime * speed * delta + x;
			// Overshoot returns the target itself, e.g. x 4.9 toward 5 would step to 5.05 and
			// instead returns 5; equal inputs also return the target.
			if (!(next > angle)) {
				return next;
			}
		} else {
			float next = x - Engine.deltaTime * speed * delta;
			if (!(next < angle)) {
				return next;
			}
		}

		return angle;
	}
}
