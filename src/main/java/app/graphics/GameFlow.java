/*
 * Holds the game's shared static state and the routines that act on it: billing, the camp and land
 * scene, battle and menu sounds, the tutorial script and the settings the server sends. initScene
 * builds the land, path line, camp shadow, camp model and markers. The two side timelines it
 * creates share one bone painter and are driven by playShotAnim and playCollapse, which consult
 * the per-side collapse flags. loadSounds must run before playSfx or playSoundIndex make any
 * sound, since both return at once while soundPool is null. startTutorial picks a first step that
 * advanceTutorial then walks, and launchLevelPurchase goes through launchPurchase, which needs
 * billingClient set and billingReady true.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import app.billing.BillingClient;
import app.render.BackgroundState;
import app.render.CardRenderer;
import app.render.GameEngine;
import app.render.GameRenderer;
import app.render.ProfileData;
import app.render.RenderTarget;
import app.render.ServerProtocol;
import app.render.TextUtils;
import app.render.UiRenderer;
import app.store.PurchaseData;
import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public abstract class GameFlow {

    /**
     * Used by launchPurchase, which does nothing while this is null.
     */
    public static BillingClient billingClient;
    public static PurchaseData purchaseData;
    /**
     * launchPurchase returns without calling the billing service while this is false, even if
     * billingClient is set.
     */
    public static boolean billingReady = false;

    /**
     * Created and set to identity at the end of initScene.
     */
    public static Mat4 identityMatrix;

    // ===========================================================
    // Camp animations
    // ===========================================================
    public static AnimationClip campIdleClip;
    /**
     * The three camp clips are filled in initScene and applied to the same bone painter that both
     * side timelines use.
     */
    public static AnimationClip campCollapseClip;
    public static AnimationClip campHitClip;
    /**
     * Each side's camp animation timeline. Both start on the idle clip and are retargeted by
     * playShotAnim and playCollapse.
     */
    public static Timeline leftTween;
    public static Timeline rightTween;
    /**
     * Set by playCollapse. While true, playShotAnim and playCollapse return at once for that side.
     * No method in this class clears either flag.
     */
    public static boolean leftCollapsed;
    public static boolean rightCollapsed;

    // ===========================================================
    // Scene materials and meshes
    // ===========================================================
    public static Renderer landMaterial;
    /**
     * A two-vertex line mesh built in initScene and drawn and recoloured by updateMarkers on each
     * call.
     */
    public static Renderable pathLine;
    /**
     * Sized in initScene to the camp model's draw call count. Its entries are left null here.
     */
    public static Renderer[] pieceMaterials;

    // ===========================================================
    // Audio switches
    // ===========================================================
    public static boolean musicEnabled = true;
    /**
     * Checked by playSfx and playSoundIndex. loadSounds sets it to true on every call.
     */
    public static boolean soundEnabled = true;

    // ===========================================================
    // Camp models
    // ===========================================================
    public static ModelLoader shadowScene;
    public static ModelLoader campScene;

    // ===========================================================
    // Markers
    // ===========================================================
    public static Mat4 leftMarkerNode;
    /**
     * Plain Mat4 instances created in initScene. Nothing in this class writes a transform into
     * them.
     */
    public static Mat4 rightMarkerNode;
    public static Renderer leftMarker;
    public static Renderer rightMarker;

    // ===========================================================
    // Land model
    // ===========================================================
    public static ModelLoader landScene;

    // ===========================================================
    // Tutorial System
    // ===========================================================
    public static boolean tutorialActive = false;
    /**
     * Steps are sparse numbers grouped in blocks (1-3, 10-13, 15-16, 30-32 and so on). A value
     * with no case in advanceTutorial makes that method do nothing.
     */
    public static int tutorialStep       = 0;
    public static int tutorialHighlight  = 0;

    /**
     * Set by startTutorial and cleared by resetTutorial.
     */
    public static boolean isTutorialActive() { return tutorialActive; }
    /** Actor type highlighted by the current tutorial step, or 0. */
    public static int getHighlight() { return tutorialHighlight; }

    // ===========================================================
    // Sound throttling
    // ===========================================================
    public static long lastShot1Time = 0;
    /**
     * The last play time of each throttled shot type, in ServerProtocol.currentClock units. A
     * value of 0 lets the first shot of each type through.
     */
    public static long lastShot2Time = 0;
    public static long lastShot3Time = 0;
    public static long lastShot7Time = 0;
    public static long lastShot8Time = 0;
    /**
     * The last death variant played, 1 to 4, or 0 before any. playSfx uses it to avoid playing the
     * same variant twice in a row.
     */
    public static int  lastRandomSound = 0;

    // ===========================================================
    // Layer textures
    // ===========================================================
    public static Texture landLayerA;
    /**
     * Released together by releaseLayers.
     */
    public static Texture landLayerB;
    public static Texture landLayerC;
    public static Texture landLayerD;

    // ===========================================================
    // Audio players
    // ===========================================================
    public static MediaPlayer musicPlayer = null;
    /**
     * Null until the first loadSounds call. After that it is kept, and loadSounds does not build a
     * new pool while it is set.
     */
    public static SoundPool  soundPool    = null;

    // ===========================================================
    // UI sound ids
    // ===========================================================
    public static int clickSoundId      = -1;
    /**
     * -1 means the pool's sound ids have not been loaded yet. loadSounds loads all of them only
     * while this is still -1.
     */
    public static int fadeOpenSoundId;
    public static int victorySoundId;
    public static int collapseSoundId;
    public static int failSoundId;
    public static int resultItemSoundId;
    public static int deploySoundId;
    public static int encSoundId;
    public static int defeatSoundId;
    public static int startWarSoundId;

    // ===========================================================
    // Battle sound ids
    // ===========================================================
    public static int shot01SoundId;
    public static int shot02SoundId;
    public static int shot03SoundId;
    public static int shot04SoundId;
    public static int die01SoundId;
    public static int die02SoundId;
    public static int die03SoundId;
    public static int die04SoundId;
    public static int robotSoundId;
    public static int explosionSoundId;
    public static int missileSoundId;

    // ===========================================================
    // Spare state
    // ===========================================================
    public static float volumeC0 = 0.0f, volumeD0 = 0.0f, volumeE0 = 0.0f,
                         volumeF0 = 0.0f, volumeG0 = 0.0f;
    public static long lastTimeG0 = 0L;
    // Battle music track 1..6 and when it was last checked (GameEngine.updateFrame), and the map type that picks
    // the trail colour (Effects.emitTrail).
    public static int musicTrack, trailType;
    public static long lastMusicTime;
    public static int soundSlotA0 = 0, soundSlotB0 = 0, spareIntB3 = 0,
                       pendingSoundA = 0, unusedCounterE0 = 0, reservedF2 = 0;
    public static int spareIntM0, spareIntN0, spareIntO0, spareIntP0, spareIntQ0,
                      spareIntR0, spareIntS0, spareIntT0, spareIntU0, spareIntV0,
                      spareIntW0, spareIntX0, spareIntY0, spareIntZ0;

    // ===========================================================
    // Server settings (ServerProtocol.parseSettings, in reply order)
    // ===========================================================
    public static int followPrice, friendPrice, flagChangePrice, upgradePrice, rankBase,
                      levelThreshold, goldRateFactor, storageHours, productionFactor,
                      capacityFactor, maxLevel;
    public static float sellRate;
    public static int topCounter, roundSeconds;
    public static float requestInterval, deployZone;
    public static int featureFlags;
    public static float maxEnergy, dotInterval;
    public static int priceMultiplier, currencyRate, storeMinLevel, starLimit;
    // Read by the menus but not sent by the server: the last campaign level (the level achievement's top tier is
    // 300 levels won) and the gold mine's top level (the gem mine's, starLimit, is sent).
    public static int connectionMode, levelCount = 300, ratingLimit = 5;
    public static float amountFactor = 1.0f, powerScale = 1.0f;

    /**
     * Draws the placement path line for the player's entity, recolouring it each frame by whether
     * placement is clear.
     */
    public static void updateMarkers() {
        // With no player entity nothing is drawn and the line's colour is left as it was.
        if (GameEngine.playerEntity == null) return;

        // The clear and blocked cases swap the values of colour channels 1 and 2, and channels 0
        // and 3 are left untouched. The clear case matches the colour initScene starts with.
        if (GameEngine.isPlacementClear()) {
            pathLine.meshRenderer.lightColor[2] = 1.0f;
            pathLine.meshRenderer.lightColor[1] = 0.0f;
        } else {
            pathLine.meshRenderer.lightColor[2] = 0.0f;
            pathLine.meshRenderer.lightColor[1] = 1.0f;
        }

        // For unit kind 10 the 100-unit path line (z -50..50) is scaled on z by range / 100, so
        // the line becomes exactly range long. zOffset then places its far end on the field edge
        // (fieldHalfLength). For example, fieldHalfLength 30 and range 40 give scale 0.4 and offset 10, so the
        // line spans -10..30.
        if (GameEngine.playerEntity.unitInfo.kind == 10) {
            float depth = (GameEngine.playerEntity.unitInfo.range / 100.0f);
            Engine.tmpMatrix.setScale(1.0f, 1.0f, depth);

            float zOffset = ServerProtocol.mapInfo.fieldHalfLength - (GameEngine.playerEntity.unitInfo.range / 2.0f);
            // On the right side the offset is mirrored so the line's far end sits on the opposite
            // field edge. In the example above, 10 becomes -10 and the line spans -30..10.
            if (GameEngine.current.state.id == GameEngine.rightSide.id) {
                zOffset = -zOffset;
            }
            // Engine.viewMatrix is reused as scratch for the translation at height 2.5, so its
            // earlier contents are replaced. The scale and translation are combined into
            // tmpMatrix3, which is then drawn.
            Engine.viewMatrix.setTranslation(GameEngine.playerEntity.position.x, 2.5f, zOffset);
            Engine.tmpMatrix.multiply(Engine.viewMatrix, Engine.tmpMatrix3);
        } else {
            // Other unit kinds draw the full 100-unit line unscaled, centred on z 0, just above
            // the ground at the player's x.
            Engine.tmpMatrix3.setTranslation(GameEngine.playerEntity.position.x, 0.1f, 0.0f);
        }

        pathLine.draw(Engine.tmpMatrix3);
    }

    /**
     * Switches one side's camp timeline to the hit clip. Both timelines wrap the same campBones
     * painter from initScene.
     */
    public static void playShotAnim(boolean isLeft) {

        Timeline myLeft = leftTween;
        Timeline myRight = rightTween;

        // Once a side has collapsed, that side's flag blocks its hit and idle clips.
        if (isLeft) {
            if (leftCollapsed) return;
        } else {
            if (rightCollapsed) return;
        }

        if (isLeft) {
            // While blending is set, the timeline is cleared and restarted on the hit clip.
            // Otherwise it is retargeted to the hit clip with a 0.3 transition.
            if (myLeft.blending) {
                myLeft.reset();
                myLeft.addKeyframe(campHitClip);
            } else {
                myLeft.retarget(campHitClip, 0.3F);
            }
        } else {
            if (myRight.blending) {
                myRight.reset();
                myRight.addKeyframe(campHitClip);
            } else {
                myRight.retarget(campHitClip, 0.3F);
            }
        }
    }

    /**
     * Builds a query-string suffix from the purchase's signature, raw JSON, sku and token, each
     * URL-encoded as UTF-8 (a space becomes "+"). It ends with a fixed store tag. Any Throwable,
     * including the checked UnsupportedEncodingException, is rethrown unchanged through
     * sneakyThrow rather than wrapped.
     */
    public static String buildPurchaseParams(PurchaseData p) {
        ProfileData me = GameEngine.current;
        try {
            return "&signature=" + URLEncoder.encode(p.signature, "UTF-8") +
                    "&data=" + URLEncoder.encode(p.originalJson, "UTF-8") +
                    "&sku=" + URLEncoder.encode(p.sku, "UTF-8") +
                    "&token=" + URLEncoder.encode(p.token, "UTF-8") +
                    "&store=myket";
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Launch purchase using activity context */
    public static void launchPurchase(String sku) {
        // Returns quietly when billing is not set up, so callers get no sign that nothing
        // happened.
        if (billingClient == null || !billingReady) return;
        try {
            GameActivity ctx = Engine.activity;
            // A fresh RenderTarget is handed to the billing service as the purchase listener on
            // each launch.
            RenderTarget purchaseListener = new RenderTarget();
            // checkState and checkSetup run before the flow is launched. Any Exception from them
            // or from launchPurchaseFlow is caught and dropped.
            billingClient.checkState();
            billingClient.checkSetup("launchPurchaseFlow");
            billingClient.service.launchPurchaseFlow(
                    billingClient.handle, ctx, sku, purchaseListener);
        } catch (Exception ignored) {}
    }

    /**
     * Plays a battle sound by type 1 to 8, with volume set by distance from the camera and some
     * types throttled. Other type values play nothing.
     */
    public static void playSfx(float posZ, int sfxType) {
        if (!soundEnabled || soundPool == null) return;

        // Callers pass a z position: the battlefield's long axis, along which the camera pans.
        float camZ = GameRenderer.cameraTarget.z;
        float dist = posZ - camZ;
        if (dist < 0) dist = -dist;

        // Volume is 1 within 5 units of the camera target on z and falls linearly to 0 at 25
        // units. For example, a distance of 15 gives 1 - 10/20 = 0.5. Sounds that come out below
        // 0.1, which means farther than 23 units, are dropped.
        float vol;
        if (dist < 5f) {
            vol = 1f;
        } else {
            vol = 1f - (dist - 5f) / 20f;
            if (vol < 0f) vol = 0f;
        }
        // Multiplying by 1 leaves the volume as it is, and the 0.1 cutoff applies to the value
        // computed above.
        vol *= 1f;
        if (vol < 0.1f) return;

        // Types 1, 2 and 3 are throttled to one play per 150, 200 and 250 time units, and types 7
        // and 8 to one per 400. Types 4, 5 and 6 are not throttled. A throttled call returns
        // before the timestamp is updated. For example, with lastShot1Time 900, a type 1 call at
        // 1000 is dropped because 100 < 150. A call at 1050 plays and stores 1050.
        long now = ServerProtocol.currentClock();
        switch (sfxType) {
            case 1:
                if (now - lastShot1Time < 150L) return;
                lastShot1Time = now;
                // Both channels get the same volume, with priority 1, no loop and normal rate.
                // That is below the priority 3 that playSoundIndex uses for menu sounds.
                soundPool.play(shot01SoundId, vol, vol, 1, 0, 1f);
                break;
            case 2:
                if (now - lastShot2Time < 200L) return;
                lastShot2Time = now;
                soundPool.play(shot02SoundId, vol, vol, 1, 0, 1f);
                break;
            case 3:
                if (now - lastShot3Time < 250L) return;
                lastShot3Time = now;
                soundPool.play(shot03SoundId, vol, vol, 1, 0, 1f);
                break;
            case 4:
                soundPool.play(explosionSoundId, vol, vol, 1, 0, 1f);
                break;
            case 5: {
                // The draw repeats whenever it equals the previous variant, so consecutive death
                // sounds always differ.
                int last = lastRandomSound;
                int r;
                do { r = GameEngine.randomInRange(1, 4); } while (r == last);
                lastRandomSound = r;
                switch (r) {
                    case 1:
                        soundPool.play(die01SoundId, vol, vol, 1, 0, 1f);
                        break;
                    case 2:
                        soundPool.play(die02SoundId, vol, vol, 1, 0, 1f);
                        break;
                    case 3:
                        soundPool.play(die03SoundId, vol, vol, 1, 0, 1f);
                        break;
                    case 4:
                        soundPool.play(die04SoundId, vol, vol, 1, 0, 1f);
                        break;
                }
                break;
            }
            case 6:
                soundPool.play(missileSoundId, vol, vol, 1, 0, 1f);
                break;
            case 7:
                if (now - lastShot7Time < 400L) return;
                lastShot7Time = now;
                soundPool.play(shot04SoundId, vol, vol, 1, 0, 1f);
                break;
            case 8:
                if (now - lastShot8Time < 400L) return;
                lastShot8Time = now;
                soundPool.play(robotSoundId, vol, vol, 1, 0, 1f);
                break;
        }
    }

    /**
     * Runs the current tutorial step's action and moves to the next number. Message steps chain
     * into each other. Every step that highlights an actor moves to a number with no case, for
     * example 13 to 14, so further calls do nothing until startTutorial chooses another block. For
     * example, startTutorial(2) sets step 10. Four calls then show tut04, tut05, tut06 and tut07,
     * highlight type 13 and stop at 14.
     */
    public static void advanceTutorial() {
        switch (tutorialStep) {
            case 1:
                // The advisor is shown before the first message of a block. The block's arguments
                // differ from block to block.
                UiRenderer.showAdvisor(1, 1);
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut01));
                tutorialStep++; break;

            case 2:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut02));
                tutorialStep++; break;

            case 3:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut03));
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(49), 1);
                // Stored so getHighlight reports the same actor type that was highlighted.
                tutorialHighlight = 49;
                tutorialStep++; break;

            case 15:
                UiRenderer.showAdvisor(2, 1);
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut08));
                tutorialStep++; break;

            case 16:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut09));
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(9000), 1);
                tutorialHighlight = 9000;
                tutorialStep++; break;

            case 20:
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(50), 1);
                tutorialHighlight = 50;
                tutorialStep++; break;

            case 25:
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(14), 1);
                tutorialHighlight = 14;
                tutorialStep++; break;

            case 10:
                UiRenderer.showAdvisor(2, 2);
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut04));
                tutorialStep++; break;

            case 11:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut05));
                tutorialStep++; break;

            case 12:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut06));
                tutorialStep++; break;

            case 13:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut07));
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(13), 1);
                tutorialHighlight = 13;
                tutorialStep++; break;

            case 30:
                UiRenderer.showAdvisor(2, 1);
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut10));
                tutorialStep++; break;

            case 31:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut11));
                tutorialStep++; break;

            case 32:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut12));
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(6000), 1);
                tutorialHighlight = 6000;
                tutorialStep++; break;

            case 35:
                UiRenderer.showAdvisor(2, 2);
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut14));
                tutorialStep++; break;

            case 36:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut15));
                tutorialStep++; break;

            case 37:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut16));
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(13), 1);
                tutorialHighlight = 13;
                tutorialStep++; break;

            case 40:
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(9300), 1);
                tutorialHighlight = 9300;
                tutorialStep++; break;

            case 42:
                UiRenderer.showAdvisor(2, 1);
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut17));
                tutorialStep++; break;

            case 43:
                // Steps 43 and 51 call releaseActive with true and false before highlighting.
                // Between those steps the highlights are made after releaseActive(true).
                UiRenderer.releaseActive(true);
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(52), 1);
                tutorialHighlight = 52;
                tutorialStep++; break;

            case 45:
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(1028), 1);
                tutorialHighlight = 1028;
                tutorialStep++; break;

            case 47:
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(53), 1);
                tutorialHighlight = 53;
                tutorialStep++; break;

            case 49:
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(1029), 1);
                tutorialHighlight = 1029;
                tutorialStep++; break;

            case 51:
                UiRenderer.releaseActive(false);
                UiRenderer.highlightActor(
                        UiRenderer.findActorByType(51), 1);
                tutorialHighlight = 51;
                tutorialStep++; break;

            case 55:
                UiRenderer.showAdvisor(2, 1);
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut18));
                tutorialStep++; break;

            case 56:
                UiRenderer.showChatMessage(Engine.activity.getString(R.string.tut13));
                tutorialStep++; break;

            // The last step ends the tutorial entirely, clearing the step, the highlight and the
            // UI state through resetTutorial.
            case 57:
                resetTutorial();
                break;
        }
    }

    /**
     * Clears all tutorial state and UI. After this, advanceTutorial does nothing until
     * startTutorial runs again.
     */
    public static void resetTutorial() {
        tutorialActive = false;
        tutorialStep = 0;
        tutorialHighlight = 0;
        UiRenderer.releaseActive(false);
        UiRenderer.clearHandCursor();
    }
    /**
     * Maps a stage 1 to 15 to the first step of its block and clears any highlight. It does not
     * run that step; advanceTutorial must be called. Stage 7 starts at step 3, a block of its own
     * that highlights type 49. For any other stage, tutorialActive is still set and tutorialStep
     * keeps its old value.
     */
    public static void startTutorial(int stage) {
        tutorialActive    = true;
        tutorialHighlight = 0;
        switch (stage) {
            case 1:  tutorialStep = 1;  break;
            case 2:  tutorialStep = 10; break;
            case 3:  tutorialStep = 15; break;
            case 4:  tutorialStep = 20; break;
            case 5:  tutorialStep = 25; break;
            case 6:  tutorialStep = 30; break;
            case 7:  tutorialStep = 3;  break;
            case 8:  tutorialStep = 35; break;
            case 9:  tutorialStep = 40; break;
            case 10: tutorialStep = 42; break;
            case 11: tutorialStep = 45; break;
            case 12: tutorialStep = 47; break;
            case 13: tutorialStep = 49; break;
            case 14: tutorialStep = 51; break;
            case 15: tutorialStep = 55; break;
        }
    }

    /**
     * Picks a fixed sku for profile levels 1 to 4. Any other level returns without starting a
     * purchase.
     */
    public static void launchLevelPurchase() {
        String sku;
        switch (GameEngine.current.level) {
            case 1:
                sku = "mpa3_gm_2";
                break;
            case 2:
                sku = "mpa3_gm_3";
                break;
            case 3:
                sku = "mpa3_gm_4";
                break;
            case 4:
                sku = "mpa3_gm_5";
                break;
            default:
                return;
        }
        launchPurchase(sku);
    }

    /**
     * Loads the land, the path line, the camp shadow, the camp model with its animations and the two markers.
     */
    public static void initScene() {

        // -- Land material --
        landMaterial = new Renderer();
        // Diffuse 0.4 and ambient 0.9 are set on components 1 to 3 only. Component 0 keeps its
        // default.
        landMaterial.diffuseColor[3] = 0.4f;
        landMaterial.diffuseColor[2] = 0.4f;
        landMaterial.diffuseColor[1] = 0.4f;
        landMaterial.ambientColor[3] = 0.9f;
        landMaterial.ambientColor[2] = 0.9f;
        landMaterial.ambientColor[1] = 0.9f;
        landMaterial.program = GameRenderer.landShader;

        // All four texture slots of the land material are cleared.
        landMaterial.put(0,
                null);
        landMaterial.put(1,
                null);
        landMaterial.put(2,
                null);
        landMaterial.put(3,
                null);

        // setRenderTarget sets GameEngine.drawState, which is read on the next line, so the call must
        // stay first.
        GameEngine.setRenderTarget(new Painter(0), true);
        // Index 4 is set on the shared draw state before it is used as the load options for the
        // land model.
        Slot landOptions = GameEngine.drawState;
        landOptions.index = 4;
        landScene = new ModelLoader();
        landScene.load(Engine.openResource(R.raw.land), landOptions);

        // Reorder each vertex's value/index pairs so that index k sits in slot k
        ArrayList<Node> sceneNodes = landScene.nodes;
        int nodeCount = sceneNodes.size();

        // Nodes with no mesh or no vertex buffer are skipped.
        for (int n = 0; n < nodeCount; n++) {
            Model3D part = sceneNodes.get(n).mesh;
            if (part != null && part.vertexBuffer != null) {
                int vecLen;
                // The pair count picks the byte offset of the value block inside each vertex: 12
                // bytes for 2 pairs, or the format's attribute offset for 3 and 4. Any other count
                // skips the mesh.
                switch (part.weightsPerVertex) {
                    case 2:
                        vecLen = 12;
                        break;
                    case 3:
                        vecLen = Engine.attributeOffset(part.vertexFormat, 4);
                        break;
                    case 4:
                        vecLen = Engine.attributeOffset(part.vertexFormat, 8);
                        break;
                    default:
                        continue;
                }
                float[] vertBuf = new float[part.weightsPerVertex];
                float[] colorBuf = new float[part.weightsPerVertex];
                // The byte offset becomes a float index. For example, 12 bytes is 3 floats.
                int elemOffset = vecLen / 4;

                for (int v = 0; v < part.vertexCount; v++) {
                    ((Buffer) part.vertexBuffer).position(v * part.stride + elemOffset);
                    part.vertexBuffer.get(vertBuf, 0, part.weightsPerVertex);
                    part.vertexBuffer.get(colorBuf, 0, part.weightsPerVertex);
                    // For each slot k whose index is not k, the pair holding index k is swapped
                    // into it. For example, indices [1,0] with values [a,b] become indices [0,1]
                    // with values [b,a]. If no pair holds index k, the slot stays as it is.
                    for (int ci = 0; ci < part.weightsPerVertex; ci++) {
                        if (colorBuf[ci] == ci) continue;
                        for (int cj = 0; cj < part.weightsPerVertex; cj++) {
                            if (colorBuf[cj] == ci) {
                                float tmp = vertBuf[ci];
                                float tc = colorBuf[ci];
                                vertBuf[ci] = vertBuf[cj];
                                colorBuf[ci] = colorBuf[cj];
                                vertBuf[cj] = tmp;
                                colorBuf[cj] = tc;
                                break;
                            }
                        }
                    }
                    ((Buffer) part.vertexBuffer).position(v * part.stride + elemOffset);
                    part.vertexBuffer.put(vertBuf, 0, part.weightsPerVertex);
                    part.vertexBuffer.put(colorBuf, 0, part.weightsPerVertex);
                }
            }
        }
        // The shared slot array is given to the land model with the land material in slot 0. Slot
        // 0 is then overwritten for the shadow, so setTextures must run before that reuse.
        Renderer[] texSlots = GameEngine.textureSlots;
        texSlots[0] = landMaterial;
        landScene.setTextures(texSlots);

        // -- Path line: two vertices from z = -50 to z = 50 --
        pathLine = new Renderable();
        pathLine.drawMode = GLES20.GL_LINES;
        pathLine.floatsPerVertex = 3;
        pathLine.count = 2;
        float[] lineData = new float[]{0f, 0f, -50f, 0f, 0f, 50f};
        // 4 bytes per float times 3 floats times 2 vertices gives a 24-byte direct buffer in
        // native byte order.
        pathLine.vertexData = ByteBuffer.allocateDirect(4 * pathLine.floatsPerVertex * pathLine.count).order(ByteOrder.nativeOrder()).asFloatBuffer();
        pathLine.vertexData.put(lineData, 0, pathLine.floatsPerVertex * pathLine.count);
        ((Buffer) pathLine.vertexData).position(0);
        pathLine.meshRenderer = new Renderer();
        pathLine.meshRenderer.program = GameRenderer.lineShader;
        // This starting colour is the same one updateMarkers sets when placement is clear.
        pathLine.meshRenderer.lightColor[2] = 1.0f;
        pathLine.meshRenderer.lightColor[1] = 0.0f;
        pathLine.meshRenderer.lightColor[3] = 0.0f;
        pathLine.meshRenderer.lightColor[0] = 1.0f;

        // -- Shadow matte under camp --
        shadowScene = new ModelLoader();
        // The render target is cleared before the draw state is read as options for the shadow.
        // The same options object is passed again when the camp model loads below.
        GameEngine.setRenderTarget(null, false);
        ModelLoader matte = shadowScene;
        InputStream shadowStream = Engine.openResource(R.raw.camp_shadow);
        Slot campOptions = GameEngine.drawState;
        matte.load(shadowStream, campOptions);
        // Slot 0 now holds an unlit sprite textured with the shadow image, replacing the land
        // material in the shared array.
        texSlots[0] = GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_camp_shadow, false), GameRenderer.noLightShader);
        matte.setTextures(texSlots);

        // -- Camp structure model + hit animations --
        Painter campBones = new Painter(0);
        // campBones is set as the render target before the camp model loads, and the clips below
        // are applied to it.
        GameEngine.setRenderTarget(campBones, true);
        campScene = new ModelLoader();
        campScene.load(Engine.openResource(R.raw.camp), campOptions);

        campIdleClip = new AnimationClip();
        // createFromResource loads the file into the clip it is given and returns a new one, so
        // campIdleClip holds camp_idle, campHitClip camp_hit01 and campCollapseClip camp_collapse01.
        campHitClip = TextUtils.createFromResource(R.raw.camp_idle,
                campIdleClip);
        campCollapseClip = TextUtils.createFromResource(R.raw.camp_hit01,
                campHitClip);
        campCollapseClip.load(
                Engine.openResource(R.raw.camp_collapse01));

        // All three clips are applied to the shared painter, so either side's timeline can switch
        // between them.
        campBones.applyClip(campIdleClip);
        campBones.applyClip(campHitClip);
        campBones.applyClip(campCollapseClip);

        // Both sides start on the idle clip and share campBones.
        leftTween = new Timeline(campBones);
        leftTween.addKeyframe(campIdleClip);
        rightTween = new Timeline(campBones);
        rightTween.addKeyframe(campIdleClip);

        // One material slot per camp draw call.
        int drawCalls = campScene.countDrawCalls();
        pieceMaterials = new Renderer[drawCalls];

        // -- Player position marker (left side) --
        Renderer markerMat = GameRenderer.createSprite(null, GameRenderer.charShader);
        leftMarker = markerMat;
        markerMat.diffuseColor[3] = 0.7f;
        markerMat.diffuseColor[2] = 0.7f;
        markerMat.diffuseColor[1] = 0.7f;
        markerMat.diffuseColor[0] = 0.7f;
        markerMat.ambientColor[3] = 1.0f;
        markerMat.ambientColor[2] = 1.0f;
        markerMat.ambientColor[1] = 1.0f;
        markerMat.ambientColor[0] = 1.0f;
        markerMat.fogColor[3] = 0.5f;
        markerMat.fogColor[2] = 0.5f;
        markerMat.fogColor[1] = 0.5f;
        markerMat.fogColor[0] = 0.5f;
        markerMat.shininess = 30.0f;
        leftMarkerNode = new Mat4();

        // -- Player position marker (right side) --
        Renderer markerMat2 = GameRenderer.createSprite(null, GameRenderer.charShader);
        rightMarker = markerMat2;
        markerMat2.diffuseColor[3] = 0.7f;
        markerMat2.diffuseColor[2] = 0.7f;
        markerMat2.diffuseColor[1] = 0.7f;
        markerMat2.diffuseColor[0] = 0.7f;
        markerMat2.ambientColor[3] = 1.0f;
        markerMat2.ambientColor[2] = 1.0f;
        markerMat2.ambientColor[1] = 1.0f;
        markerMat2.ambientColor[0] = 1.0f;
        markerMat2.fogColor[3] = 0.5f;
        markerMat2.fogColor[2] = 0.5f;
        markerMat2.fogColor[1] = 0.5f;
        markerMat2.fogColor[0] = 0.5f;
        markerMat2.shininess = 30.0f;
        rightMarkerNode = new Mat4();

        // -- Identity transform for the land --
        identityMatrix = new Mat4();
        identityMatrix.setIdentity();
    }

    /**
     * Stops playback if it is running, releases the player and clears the field. An exception on
     * the way still clears the field, so repeated calls do no harm.
     */
    public static void stopMusic() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.isPlaying()) musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            }
        } catch (Exception e) { musicPlayer = null; }
    }

    /**
     * Plays a menu sound at full volume with priority 3, with no distance falloff or throttling.
     * Indexes outside 1 to 10 play nothing.
     */
    public static void playSoundIndex(int si) {
        if (!soundEnabled || soundPool == null) return;
        switch (si) {
            case 1: soundPool.play(clickSoundId, 1f, 1f, 3, 0, 1f); break;
            case 2: soundPool.play(fadeOpenSoundId, 1f, 1f, 3, 0, 1f); break;
            case 3: soundPool.play(failSoundId, 1f, 1f, 3, 0, 1f); break;
            case 4: soundPool.play(resultItemSoundId, 1f, 1f, 3, 0, 1f); break;
            case 5: soundPool.play(collapseSoundId, 1f, 1f, 3, 0, 1f); break;
            case 6: soundPool.play(victorySoundId, 1f, 1f, 3, 0, 1f); break;
            case 7: soundPool.play(deploySoundId, 1f, 1f, 3, 0, 1f); break;
            case 8: soundPool.play(startWarSoundId, 1f, 1f, 3, 0, 1f); break;
            case 9: soundPool.play(defeatSoundId, 1f, 1f, 3, 0, 1f); break;
            case 10: soundPool.play(encSoundId, 1f, 1f, 3, 0, 1f); break;
        }
    }

    public static void loadSounds() {
        // Sound is turned back on and all throttle state is reset on every call, even when the
        // pool already exists.
        soundEnabled = true;
        lastShot1Time = lastShot2Time = lastShot3Time = 0;
        lastShot7Time = lastShot8Time = 0;
        lastRandomSound = 0;

        if (soundPool != null) return;

        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // The pool plays at most 10 streams at once. When it is full, lower-priority battle sounds
        // at priority 1 give way before menu sounds at priority 3.
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attr)
                .setMaxStreams(10)
                .build();

        // SoundPool.load works asynchronously, so an id returned here may not play until its
        // loading finishes.
        if (clickSoundId == -1) {
            clickSoundId = soundPool.load(Engine.activity, R.raw.snd_click, 1);
            fadeOpenSoundId = soundPool.load(Engine.activity, R.raw.snd_fade_open, 1);
            failSoundId = soundPool.load(Engine.activity, R.raw.snd_fail, 1);
            resultItemSoundId = soundPool.load(Engine.activity, R.raw.snd_result_item, 1);
            collapseSoundId = soundPool.load(Engine.activity, R.raw.snd_collapse, 1);
            victorySoundId = soundPool.load(Engine.activity, R.raw.snd_victory, 1);
            deploySoundId = soundPool.load(Engine.activity, R.raw.snd_deploy, 1);
            startWarSoundId = soundPool.load(Engine.activity, R.raw.snd_start_war, 1);
            defeatSoundId = soundPool.load(Engine.activity, R.raw.snd_defeat, 1);
            encSoundId = soundPool.load(Engine.activity, R.raw.snd_enc, 1);
            shot01SoundId = soundPool.load(Engine.activity, R.raw.snd_shot01, 1);
            shot02SoundId = soundPool.load(Engine.activity, R.raw.snd_shot02, 1);
            shot03SoundId = soundPool.load(Engine.activity, R.raw.snd_shot03, 1);
            shot04SoundId = soundPool.load(Engine.activity, R.raw.snd_shot04, 1);
            robotSoundId = soundPool.load(Engine.activity, R.raw.snd_robot, 1);
            explosionSoundId = soundPool.load(Engine.activity, R.raw.snd_exp01, 1);
            die01SoundId = soundPool.load(Engine.activity, R.raw.snd_die01, 1);
            die02SoundId = soundPool.load(Engine.activity, R.raw.snd_die02, 1);
            die03SoundId = soundPool.load(Engine.activity, R.raw.snd_die03, 1);
            die04SoundId = soundPool.load(Engine.activity, R.raw.snd_die04, 1);
            missileSoundId = soundPool.load(Engine.activity, R.raw.snd_missile, 1);
        }
    }

    /**
     * All four land layers are released, and slot 0 of each marker is released and cleared.
     */
    public static void releaseLayers() {
        TextureLoader.release(landLayerA);
        TextureLoader.release(landLayerB);
        TextureLoader.release(landLayerC);
        TextureLoader.release(landLayerD);
        // Slot 0 of each marker is released and then set to null.
        leftMarker.getFirst().release();
        leftMarker.replace(0, null);
        rightMarker.getFirst().release();
        rightMarker.replace(0, null);
    }

    /**
     * Switches one side's camp timeline to the collapse clip, caps the timeline at that clip's
     * length, marks the side collapsed and plays the collapse sound.
     */
    public static void playCollapse(boolean isLeft) {
        Timeline myLeft = leftTween;
        Timeline myRight = rightTween;

        if (isLeft) {
            if (leftCollapsed) return;
        } else {
            if (rightCollapsed) return;
        }

        // The switch uses the same blending rule as playShotAnim: a reset and restart while
        // blending is set, otherwise a 0.3 retarget.
        if (isLeft) {
            if (myLeft.blending) {
                myLeft.reset();
                myLeft.addKeyframe(campCollapseClip);
            } else {
                myLeft.retarget(campCollapseClip, 0.3F);
            }
        } else {
            if (myRight.blending) {
                myRight.reset();
                myRight.addKeyframe(campCollapseClip);
            } else {
                myRight.retarget(campCollapseClip, 0.3F);
            }
        }

        // Playback is limited to the collapse clip's length. Setting the flag afterwards makes the
        // collapse play at most once per side until the flag is cleared.
        Timeline tween = isLeft ? leftTween : rightTween;
        tween.limitFirst(campCollapseClip.maxTime);
        if (isLeft) leftCollapsed = true;
        else rightCollapsed = true;
        // Index 5 is the collapse sound. It plays only when this call actually started a collapse.
        playSoundIndex(5);
    }

    /**
     * Paints a 1024x1024 texture: a background picked by level, with a 308x308 transparent square
     * at the top right holding the card icon drawn from the given state.
     */
    public static Texture buildCampLayer(int level, BackgroundState out) {
        Painter canvas = new Painter(2);
        canvas.createBitmap(1024, 1024);

        int tex;
        // Levels up to 12 give background 1 and 13 to 23 give 2. From 24 on, level / 8 picks the
        // number: 24 to 31 give 3, 50 gives 6 and 80 to 87 give 10. From 88 on, the result falls
        // to the default, background 11.
        if (level <= 12) {
            tex = 1;
        } else if (level <= 23) {
            tex = 2;
        } else {
            tex = level / 8;
        }

        // tex is reused here, changing from the background number to the raw resource id.
        switch (tex) {
            case 1:
                tex = R.raw.tex_campl01;
                break;
            case 2:
                tex = R.raw.tex_campl02;
                break;
            case 3:
                tex = R.raw.tex_campl03;
                break;
            case 4:
                tex = R.raw.tex_campl04;
                break;
            case 5:
                tex = R.raw.tex_campl05;
                break;
            case 6:
                tex = R.raw.tex_campl06;
                break;
            case 7:
                tex = R.raw.tex_campl07;
                break;
            case 8:
                tex = R.raw.tex_campl08;
                break;
            case 9:
                tex = R.raw.tex_campl09;
                break;
            case 10:
                tex = R.raw.tex_campl10;
                break;
            default:
                tex = R.raw.tex_campl11;
        }

        InputStream is = Engine.activity.getResources().openRawResource(tex);
        Bitmap bmp = Texture.decodeBitmap(is);

        // If decoding fails the background stays blank, but the square is still cleared and the
        // icon still drawn.
        if (bmp != null) {
            canvas.drawScaledBitmap(bmp, 0, 0, 1024, 1024);
            bmp.recycle();
        }

        // The square spans x 716..1024 and y 0..308. CLEAR mode makes those pixels fully
        // transparent.
        RectF clipRect = new RectF(716.0f, 0.0f, 1024.0f, 308.0f);
        Painter.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Painter.paint.setStyle(Paint.Style.FILL);
        ((Canvas) canvas.canvas).drawRect(clipRect, Painter.paint);
        // The shared paint is reset so later draws through Painter.paint composite normally again.
        Painter.paint.setXfermode(null);

        // The icon is placed at x 716, y 0 with size 308, filling the cleared square.
        CardRenderer.drawCardIcon(canvas, out.firstLevel, out.secondLevel, out.thirdLevel, out.fourthLevel, out.fifthLevel, out.emblem, 716, 0, 308);

        Texture backdrop = new Texture();
        backdrop.keepBitmaps = false;
        // The texture is built from the painted bitmap before the painter's bitmap is recycled.
        // That order must stay.
        backdrop.loadBitmap((Bitmap) canvas.target);
        canvas.recycleBitmap();
        return backdrop;
    }

    /**
     * T is inferred as an unchecked type at each call site, so a checked Throwable passes the
     * compiler. The cast is unchecked at runtime, so the original object is thrown unchanged. The
     * method never returns; its return type only lets callers write "throw sneakyThrow(e)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
