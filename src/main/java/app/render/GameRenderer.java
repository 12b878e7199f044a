package app.render;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.billing.BillingClient;
import app.graphics.Camera;
import app.graphics.Engine;
import app.graphics.EffectQuad;
import app.graphics.GameFlow;
import app.graphics.Light;
import app.graphics.Mat4;
import app.graphics.Painter;
import app.graphics.RenderState;
import app.graphics.Renderable;
import app.graphics.Renderer;
import app.graphics.Shader;
import app.graphics.ShaderProgram;
import app.graphics.Sprite;
import app.graphics.SpriteBatch;
import app.graphics.Texture;
import app.graphics.TextureLoader;
import app.graphics.SwitchMaps;
import app.graphics.Vec3;
import app.iab.BillingConnection;
import app.iab.BillingHandler;
import app.iab.BillingServiceConnection;

import com.novinsheed.mpa3.R;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every member is static, so the renderer instance that GLSurfaceView calls holds no state of its
 * own; a second instance would share every field, render targets and programs included.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Starts at 1 and is set to 2 by the first-time branch of onSurfaceCreated. onDrawFrame passes
     * it through SwitchMaps.toIndex and draws only on indices 1, 3 and 4, while index 2 runs the
     * setup and request step and returns without drawing. drawScene, drawLayers and several event
     * cases test the raw value 5 for battle-only work, and the event cases move it between 2, 3
     * and 4.
     */
    public static int gameState = 1;
    /**
     * Set from the surface size in onSurfaceChanged and cast to int for every screen viewport and
     * for the sceneBuffer and depth renderbuffer sizes, so a new size only takes effect once
     * onSurfaceChanged has run.
     */
    public static float screenWidth;
    public static float screenHeight;
    /**
     * False until the first onSurfaceCreated completes its first-time branch. Once true, later
     * calls release the old GL program and shader objects, re-link the existing ShaderProgram
     * objects instead of creating new ones, and take the rebuild branch at the end of
     * onSurfaceCreated.
     */
    public static boolean assetsLoaded;
    /**
     * Set to true by onDrawFrame's index-2 branch after its one-time setup of sounds, scene, dust
     * mesh, UI textures and the main light; this file only ever sets it to true. onSurfaceCreated
     * reads it together with assetsLoaded to choose between first-time UI building and the rebuild
     * branch.
     */
    public static boolean sceneBuilt;
    /**
     * Set by onSurfaceCreated when a context is rebuilt and cleared by the next onSurfaceChanged
     * right after it calls sceneBuffer.reset(), so the screen-sized texture is reset once per
     * rebuild, matching what createRenderTargets(true) does for the other targets.
     */
    public static boolean contextRecreated;

    public static float downX;
    public static float downY;
    public static boolean touchDown = false;
    public static boolean touchDownPrev = false;

    public static Texture barTexture;
    public static Texture barSelectedTexture;
    public static Texture hpBackTexture;

    /**
     * The nine programs are created once, on the first onSurfaceCreated, and re-linked in place on
     * every later call, so Renderers and sprites that stored a reference keep a working program
     * after the GL context is lost. Several share compiled shaders: charShader reuses
     * normalShader's fragment shader, and highlightShader, fadeShader and finalShader reuse
     * noLightShader's vertex shader.
     */
    public static ShaderProgram noLightShader;
    public static ShaderProgram normalShader;
    public static ShaderProgram charShader;
    public static ShaderProgram landShader;
    public static ShaderProgram lineShader;
    public static ShaderProgram fourTexShader;
    public static ShaderProgram highlightShader;
    public static ShaderProgram fadeShader;
    public static ShaderProgram finalShader;

    /**
     * Set by drawScene each frame and copied into Engine.renderContext.alpha just before
     * compositeSprite is drawn. Outside gameState 5 it is 0.7 + 0.2 × sin(orbitPhase), so it
     * swings between 0.5 and 0.9; in gameState 5 it is fixed at 0.5 while CardRenderer.phase is
     * non-zero and 0.3 otherwise.
     */
    public static float alphaLevel;
    /**
     * Uniform locations read from fourTexShader right after each link. They belong to the program
     * object of the current context, which is why onSurfaceCreated looks them up again on every
     * call instead of keeping the first values.
     */
    public static int paramBase;
    public static int colorUniform;
    public static int uvUniform;

    /**
     * One light shared by the whole scene. The static block only gives it four-entry arrays and
     * two vectors; onDrawFrame's one-time setup fills its colours and direction and registers it
     * as Engine.renderContext's only light, and captureIcon later rewrites its rotation.
     */
    public static final Light mainLight;

    static {
        Light joint = new Light();
        joint.times = new float[4];
        joint.values = new float[4];
        joint.weights = new float[4];
        joint.position = new Vec3();
        joint.rotation = new Vec3();
        mainLight = joint;
    }

    /**
     * Created in the first onSurfaceCreated and also stored in Engine.renderContext.camera, so
     * both names refer to one camera. Indices 3 and 4 of onDrawFrame re-orbit it every frame from
     * cameraTarget, cameraYaw, cameraPitch and zoom; captureIcon borrows it to frame icons.
     */
    public static Camera camera;
    public static Vec3 cameraTarget;
    /**
     * Orbit parameters passed unchanged to camera.orbit by onSurfaceCreated and by onDrawFrame's
     * indices 3 and 4; zoom fills the same fourth argument that captureIcon sets to 1.9 or 1.7.
     */
    public static float zoom = 17.0F;
    public static float cameraYaw = 0.0F;
    public static float cameraPitch = -0.2F;

    public static boolean multiTouch = false;
    public static boolean prevMultiTouch = false;
    /**
     * Accumulates Engine.smoothedDelta in drawScene whenever gameState is not 5 and serves as the
     * phase of alphaLevel's sine; it keeps its value while a battle runs, so the pulse resumes
     * where it stopped.
     */
    public static float orbitPhase = 0.0F;

    public static final float[] touchX = new float[2];
    public static final float[] touchY = new float[2];
    public static final float[] prevTouchX = new float[2];
    public static final float[] prevTouchY = new float[2];

    /**
     * Starts true and becomes false when a framebuffer creation returns -1, either shadowFbo in
     * createRenderTargets or sceneFbo in onSurfaceChanged. Once false, captureIcon returns null,
     * createRenderTargets and the framebuffer part of onSurfaceChanged do nothing, and drawScene
     * draws straight to the screen; this file never sets it back to true.
     */
    public static boolean fboReady = true;
    /**
     * Framebuffer and 16-bit depth renderbuffer for the screen-sized pass, 0 until first made.
     * onSurfaceChanged deletes both and builds new ones at each resize; captureIcon also attaches
     * depthRenderbuffer to the icon framebuffers it creates.
     */
    public static int sceneFbo = 0;
    public static int depthRenderbuffer = 0;
    /**
     * Framebuffer made in createRenderTargets with shadowBuffer and no depth renderbuffer.
     * drawScene binds it for the composite and blur passes and swaps shadowBuffer and
     * reflectBuffer in as its colour target. largeIconFbo and smallIconFbo are made lazily by
     * captureIcon.
     */
    public static int shadowFbo;
    public static int largeIconFbo;
    public static int smallIconFbo;

    /**
     * Shared quad batch with an orthographic scale of 1.0, created once by createRenderTargets and
     * given to both blur sprites, which draw into the 512-pixel square targets rather than the
     * screen.
     */
    public static SpriteBatch spriteBatch = null;
    /**
     * Offscreen colour targets: sceneBuffer is screen-sized and reallocated by onSurfaceChanged,
     * shadowBuffer and reflectBuffer are 512 by 512 and reallocated by createRenderTargets, and
     * the icon buffers are made by captureIcon on demand. The scene, shadow and reflect buffers
     * keep their Texture object across rebuilds, so the Renderers that hold them stay valid.
     */
    public static Texture sceneBuffer = null;
    public static Texture shadowBuffer = null;
    public static Texture reflectBuffer = null;
    public static Texture largeIconBuffer = null;
    public static Texture smallIconBuffer = null;
    /**
     * compositeSprite draws reflectBuffer through highlightShader, the blur sprites copy one 512
     * buffer into the other through fadeShader, and finalSprite draws sceneBuffer with
     * shadowBuffer bound as its second texture through finalShader. onSurfaceChanged builds
     * compositeSprite and finalSprite; createRenderTargets builds the blur pair.
     */
    public static Sprite compositeSprite = null;
    public static Sprite shadowBlurSprite = null;
    public static Sprite reflectBlurSprite;
    public static Sprite finalSprite;

    /**
     * Holds EventType values. onDrawFrame drains the list from the front each frame. The UI and
     * network threads add to it while the GL thread drains it, so every call is synchronized.
     */
    public static final List eventQueue = Collections.synchronizedList(new ArrayList<>());

    /**
     * Its target is the ArrayList of EffectQuad objects that drawLayers billboards, and its canvas
     * is a single Renderer with noLightShader and no texture. drawLayers copies each quad's
     * weights into that Renderer's lightColor and swaps the quad's texture into slot 0 just before
     * drawing it, so between draws the Renderer holds only the last quad's values.
     */
    public static Painter effectPainter;
    /**
     * Width over height, set by onSurfaceChanged. onDrawFrame skips the whole frame, events
     * included, while this is below 1.0; a 1080 by 1920 surface, for example, gives 0.5625 and
     * nothing runs until a landscape size arrives. The starting value 1.0 lets frames run before
     * the first onSurfaceChanged.
     */
    public static float aspectRatio = 1.0F;
    /**
     * Recomputed by onSurfaceChanged as width / 1000 × 0.002, so a 1920-pixel-wide surface gives
     * 0.00384 and a 1000-pixel one 0.002; the starting 0.005 holds only until the first resize.
     */
    public static float clickScale = 0.005F;
    // Screen width in pixels at which particle sizes are used as given; Effects.drawParticles scales them by
    // screenWidth / referenceWidth.
    public static float referenceWidth = 1000.0F;

    /**
     * Returns a Renderer, not a Sprite: the given program with tex in texture slot 0 and all four
     * lightColor entries set to 1.0. tex may be null, as for effectPainter's canvas, whose slot 0
     * drawLayers fills per quad. Callers wrap the result with CardRenderer.addStaticSprite or keep
     * it as a material.
     */
    public static Renderer createSprite(Texture tex, ShaderProgram shader) {
        Renderer m = new Renderer();
        m.program = shader;
        m.put(0, tex);
        float[] diff = m.lightColor;
        diff[0] = 1.0F;
        diff[1] = 1.0F;
        diff[2] = 1.0F;
        diff[3] = 1.0F;
        return m;
    }

    /**
     * Renders one unit offscreen at 256 (large) or 128 pixels and reads it back as an ARGB bitmap.
     * This changes the shared camera's view (until the next orbit) and the main light's direction.
     */
    public static Bitmap captureIcon(app.render.Sprite unitInfo, boolean large) {
        // Without working framebuffers no icon can be rendered, so callers get null instead of a
        // bitmap and must handle that.
        if (!fboReady) {
            return null;
        }

        int fbo;
        Texture tex;
        int sz;

        // Each size keeps its own texture and framebuffer, created with the shared
        // depthRenderbuffer on first use and reused by later captures until createRenderTargets
        // drops the texture. A null texture is what triggers re-creation, so the stored
        // framebuffer id is only used while its texture is set.
        if (large) {
            sz = 256;
            if (largeIconBuffer == null) {
                largeIconBuffer = new Texture();
                largeIconBuffer.allocateTexture(256, 256);
                largeIconFbo = Engine.createFramebuffer(depthRenderbuffer, largeIconBuffer);
            }
            tex = largeIconBuffer;
            fbo = largeIconFbo;
        } else {
            sz = 128;
            if (smallIconBuffer == null) {
                smallIconBuffer = new Texture();
                smallIconBuffer.allocateTexture(128, 128);
                smallIconFbo = Engine.createFramebuffer(depthRenderbuffer, smallIconBuffer);
            }
            tex = smallIconBuffer;
            fbo = smallIconFbo;
        }

        // The UnitView is built here for this capture alone, with the current profile's state id
        // and the given unitInfo; its unitType picks the pose set in the switch below.
        UnitView view = new UnitView();
        view.init(true, 0.0F, 0.0F, GameEngine.current.state.id, 0, unitInfo);

        // Default pitch for the orbit below; only the kind whose toIndex is 7 keeps it, since the
        // pitch block further down assigns every other kind.
        float angle = -0.1F;
        // Each unit type gets its own scale, offset and pose; the cases are toIndex(type) = type
        // - 1, the same category numbers UnitView switches on. Cases 1, 2, 3, 5 and 11 restart the
        // animator on a fixed clip and time, so every capture of a type shows the same frame. Case
        // 9 turns the model by about π and 3π/2. UnitView's clip fields each hold the file of the
        // next createFromResource line: gunIdleClip holds sol_idlegun, autoWalkClip sol_walkauto,
        // sniperShotClip sol_shotsniper, rpgShotClip sol_shotrpg, robotIdlingClip robot_idle.
        switch (SwitchMaps.toIndex(view.unitType)) {
            case 1:
                view.scale = 0.012F;
                view.animator.reset();
                view.animator.addKeyframe(UnitView.gunIdleClip);
                view.animator.setTime(1.0F);
                view.bodyAngle = -0.4F;
                break;
            case 2:
                view.scale = 0.012F;
                view.animator.reset();
                view.animator.addKeyframe(UnitView.autoWalkClip);
                view.animator.setTime(0.0F);
                view.bodyAngle = 0.55F;
                break;
            case 3:
                view.scale = 0.012F;
                view.animator.reset();
                view.animator.addKeyframe(UnitView.sniperShotClip);
                view.animator.setTime(0.0F);
                view.bodyAngle = 0.5F;
                break;
            case 4:
                view.scale = 0.11F;
                view.position.y += 1.6F;
                view.heading = 1.2F;
                break;
            case 5:
                view.scale = 0.012F;
                view.animator.reset();
                view.animator.addKeyframe(UnitView.rpgShotClip);
                view.animator.setTime(0.0F);
                view.bodyAngle = -0.3F;
                break;
            case 6:
                view.scale = 0.023F;
                view.position.x = -0.15F;
                view.position.y += 1.47F;
                view.position.z = 0.1F;
                view.heading = 0.6F;
                view.bodyAngle = 0.8F;
                break;
            case 7:
                view.scale = 0.023F;
                view.position.x = -0.15F;
                view.position.y += 1.38F;
                view.position.z = 0.1F;
                view.heading = 0.6F;
                view.bodyAngle = 0.8F;
                break;
            case 8:
                view.scale = 0.15F;
                view.position.x = -0.1F;
                view.position.y += 1.4F;
                view.position.z = 0.2F;
                view.heading = 0.7F;
                view.bodyAngle = 0.8F;
                break;
            case 9:
                view.scale = 0.12F;
                view.bodyAngle = 3.1416F;
                view.heading = 4.7124F;
                view.position.y += 1.7F;
                break;
            case 10:
                view.scale = 0.016F;
                view.position.x = -0.15F;
                view.position.y += 1.24F;
                view.position.z = 0.4F;
                view.bodyAngle = 0.55F;
                break;
            case 11:
                view.scale = 0.01F;
                view.animator.reset();
                view.animator.addKeyframe(UnitView.robotIdlingClip);
                view.animator.setTime(0.2F);
                view.position.y -= 0.1F;
                view.position.x = -0.1F;
                view.bodyAngle = 0.7F;
                break;
            default:
                break;
        }

        // Blending is off so each pixel's alpha comes from the model alone and the background
        // keeps the clear colour's zero alpha; culling is off because flipping the camera's up
        // axis mirrors the image, which reverses triangle winding.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // The framebuffer is bound before tex is attached, the same order drawScene uses; the unit
        // is then rendered into tex and read back from this framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        tex.attachToFramebuffer();

        // The camera pitch depends on toIndex(unitInfo.kind) = kind - 1: -0.2 for kind 7, 0.0
        // for kinds 9 and 12, and 0.3 for anything else. Kind 8 keeps the starting -0.1.
        int kind = SwitchMaps.toIndex(unitInfo.kind);
        // The result only sets the orbit pitch; the icon's yaw stays 0 for every kind.
        if (kind != 6) {
            if (kind != 7) {
                if (kind != 8 && kind != 11) {
                    angle = 0.3F;
                } else {
                    angle = 0.0F;
                }
            }
        } else {
            angle = -0.2F;
        }

        // Engine.scratchVec is shared scratch space that orbit consumes at once. The camera
        // circles a point 1.7 units up with yaw 0, with the fourth argument, the one zoom fills
        // elsewhere, at 1.9 for the 256-pixel icon and 1.7 for the 128-pixel one.
        Vec3 v = Engine.scratchVec;
        v.set(0.0F, 1.7F, 0.0F);

        if (large) {
            camera.orbit(v, 0.0F, angle, 1.9F);
        } else {
            camera.orbit(v, 0.0F, angle, 1.7F);
        }

        // The square target needs aspect 1.0; the first and last arguments match the screen
        // projection set in onSurfaceChanged, so only the aspect differs while the icon renders.
        camera.projectionMatrix.setPerspective(0.7F, 1.0F, 50.0F);
        // Flip the up axis so the read-back image comes out upright
        camera.axis.y = -camera.axis.y;
        camera.updateViewMatrix();

        // This writes the shared main light's direction from the icon camera, flattened to y = 0
        // and normalized. renderContext draws with that light.
        Vec3 up = mainLight.rotation;
        camera.getDirection(up);
        up.y = 0.0F;
        up.normalize();

        // The viewport must match the icon size; the screen-sized viewport left by drawScene would
        // otherwise draw mostly outside the 256 or 128 pixel texture.
        GLES20.glViewport(0, 0, sz, sz);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // updateMatrices is also the per-entity call drawLayers uses to draw units, so this is the
        // step that renders the posed unit into tex before the read-back.
        view.updateMatrices();

        // For the 256-pixel icon this is 65,536 pixels and a 262,144-byte RGBA buffer; for 128
        // pixels it is 16,384 pixels and 65,536 bytes.
        int pixelCount = sz * sz;
        byte[] raw = new byte[pixelCount * 4];
        int[] pixels = new int[pixelCount];

        Buffer bb = ByteBuffer.wrap(raw);
        bb.position(0);
        // glReadPixels fills raw from the bound framebuffer starting at the bottom row, while
        // Bitmap.createBitmap takes the top row first; the flipped up axis makes the two agree.
        // GL_RGBA with GL_UNSIGNED_BYTE gives four bytes per pixel in R, G, B, A order.
        GLES20.glReadPixels(0, 0, sz, sz, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
        // The shared camera gets the screen's projection back (the next orbit restores its axis),
        // so 3-D units in the menus are not drawn with the icon's square aspect.
        camera.projectionMatrix.setPerspective(0.7F, aspectRatio, 50.0F);

        // RGBA bytes to ARGB ints
        for (int i = 0; i < pixelCount; i++) {
            // Each byte is masked with 0xFF because Java bytes are signed: without it a byte such
            // as 0xC8 would widen to 0xFFFFFFC8 and flood the higher channels. For example the
            // bytes 0x10, 0x20, 0x30, 0xFF become the int 0xFF102030.
            int ri = i * 4;
            int r = raw[ri] & 0xFF;
            int g = raw[ri + 1] & 0xFF;
            int b = raw[ri + 2] & 0xFF;
            int a = raw[ri + 3] & 0xFF;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        // ARGB_8888 matches the packed ints built above, with alpha in the top byte.
        return Bitmap.createBitmap(pixels, sz, sz, Bitmap.Config.ARGB_8888);
    }

    public static void createRenderTargets(boolean force) {
        // Does nothing once framebuffers have failed; the targets made before the failure are left
        // as they are.
        if (!fboReady) {
            return;
        }

        // force is true only when onSurfaceCreated runs on a rebuilt context; then reset()
        // precedes release(), the same pairing onSurfaceChanged uses for sceneBuffer. Icon buffers
        // are not rebuilt here: they are set to null so the next captureIcon creates a fresh
        // texture and framebuffer.
        if (largeIconBuffer != null) {
            if (force) {
                largeIconBuffer.reset();
            }
            largeIconBuffer.release();
            largeIconBuffer = null;
        }

        if (smallIconBuffer != null) {
            if (force) {
                smallIconBuffer.reset();
            }
            smallIconBuffer.release();
            smallIconBuffer = null;
        }

        // shadowBuffer and reflectBuffer keep the same Texture object across rebuilds and are only
        // re-allocated, so the blur sprites and compositeSprite, whose Renderers hold these
        // textures, keep working without being rebuilt.
        if (shadowBuffer != null) {
            if (force) {
                shadowBuffer.reset();
            }
            shadowBuffer.release();
        } else {
            shadowBuffer = new Texture();
        }

        shadowBuffer.allocateTexture(512, 512);
        // shadowFbo has no depth attachment (renderbuffer 0), which the blur passes do not need.
        // If it comes back -1, fboReady turns false and the rest of this method, reflectBuffer
        // included, is skipped.
        shadowFbo = Engine.createFramebuffer(0, shadowBuffer);
        fboReady = shadowFbo != -1;

        if (!fboReady) {
            return;
        }

        if (reflectBuffer != null) {
            if (force) {
                reflectBuffer.reset();
            }
            reflectBuffer.release();
        } else {
            reflectBuffer = new Texture();
        }

        // reflectBuffer gets no framebuffer of its own; drawScene attaches it to sceneFbo or
        // shadowFbo whenever it writes into it.
        reflectBuffer.allocateTexture(512, 512);

        // Built once and kept across context rebuilds; only the textures and framebuffer above are
        // remade.
        if (spriteBatch == null) {
            spriteBatch = new SpriteBatch();
            spriteBatch.initQuad();
            spriteBatch.setOrtho(1.0F);
        }

        // The blur pair is always created together, so testing shadowBlurSprite covers both.
        // shadowBlurSprite samples shadowBuffer and reflectBlurSprite samples reflectBuffer, both
        // through fadeShader and both switched to spriteBatch.
        if (shadowBlurSprite == null) {
            shadowBlurSprite = CardRenderer.addStaticSprite(1.0F, -1.0F, 0.0F, 0.0F, 0.0F,
                    createSprite(shadowBuffer, fadeShader));
            shadowBlurSprite.batch = spriteBatch;

            reflectBlurSprite = CardRenderer.addStaticSprite(1.0F, -1.0F, 0.0F, 0.0F, 0.0F,
                    createSprite(reflectBuffer, fadeShader));
            reflectBlurSprite.batch = spriteBatch;
        }
    }

    public static void drawScene() {
        // Fallback without offscreen targets: one direct pass to the default framebuffer with no
        // reflect, blur or composite pass, using the viewport onSurfaceChanged set for this case.
        if (!fboReady) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glEnable(GLES20.GL_BLEND);
            drawLayers();
            return;
        }

        // alphaLevel for the composite pass: 0.5 or 0.3 in battle, otherwise a pulse driven by
        // orbitPhase. For example orbitPhase π/2 gives 0.7 + 0.2 = 0.9, and 3π/2 gives 0.5.
        if (gameState == 5) {
            if (CardRenderer.phase != 0) {
                alphaLevel = 0.5F;
            } else {
                alphaLevel = 0.3F;
            }
        } else {
            orbitPhase += Engine.smoothedDelta;
            alphaLevel = 0.7F + (float) (Math.sin(orbitPhase) * 0.2);
        }

        // Pass 1: the full scene from drawLayers into the screen-sized sceneBuffer, with blending
        // on and sceneFbo's depth renderbuffer cleared first.
        GLES20.glViewport(0, 0, (int) screenWidth, (int) screenHeight);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sceneFbo);
        sceneBuffer.attachToFramebuffer();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        drawLayers();

        // Pass 2: sceneFbo stays bound and only its colour attachment changes to reflectBuffer, so
        // the depth renderbuffer is reused and cleared again; the 512-pixel viewport matches
        // reflectBuffer. Projectiles and CardRenderer's sprite list are drawn into it.
        GLES20.glViewport(0, 0, 512, 512);
        reflectBuffer.attachToFramebuffer();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The view matrix is refreshed, and in battle updateMarkers runs again here; drawLayers
        // already called it once during pass 1.
        camera.updateViewMatrix();

        if (gameState == 5) {
            GameFlow.updateMarkers();
        }

        updateSprites();

        ArrayList spriteList = CardRenderer.spriteList;
        int cnt = spriteList.size();

        // Sprites are drawn in list order, and unlike the same list in drawLayers this loop does
        // not test visible.
        for (int i = 0; i < cnt; i++) {
            Sprite m = (Sprite) spriteList.get(i);
            // The test is true when bit 0x100000 of flagBits is clear. In that case lightColor
            // entries 1 to 3 are zeroed for this pass and restored after the draw. The restore
            // test below must match this one, because lightColor belongs to the sprite's Renderer
            // and is reused by later draws. Entry 0 is left alone.
            boolean noLight = (m.flagBits & 0x100000) == 0;

            // The saved values are written back only under the same flag test, so the zero
            // defaults of the other branch never reach lightColor.
            float savedR = 0.0F;
            float savedG;
            float savedB;

            if (noLight) {
                float[] color = m.shader.lightColor;
                savedR = color[1];
                savedG = color[2];
                savedB = color[3];

                color[1] = 0.0F;
                color[2] = 0.0F;
                color[3] = 0.0F;
            } else {
                savedG = 0.0F;
                savedB = 0.0F;
            }

            // A SpriteBatch can serve several sprites, so its shader and projection are set from
            // this sprite right before each draw.
            SpriteBatch batch = m.batch;
            batch.shader = m.shader;
            batch.projection = m.transform;
            batch.draw();

            if ((m.flagBits & 0x100000) == 0) {
                float[] color = m.shader.lightColor;
                color[1] = savedR;
                color[2] = savedG;
                color[3] = savedB;
            }
        }

        // Pass 3: blending off, so each draw overwrites its target. compositeSprite draws
        // reflectBuffer through highlightShader into shadowBuffer with renderContext.alpha set to
        // alphaLevel; the viewport is still 512 by 512 from pass 2, matching both buffers.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, shadowFbo);
        shadowBuffer.attachToFramebuffer();

        Engine.renderContext.alpha = alphaLevel;
        CardRenderer.drawSprite(compositeSprite);
        // Ping-pong blur between the two offscreen buffers
        reflectBuffer.attachToFramebuffer();
        // Each pair reads one buffer and writes the other: shadowBlurSprite samples shadowBuffer
        // into reflectBuffer, then reflectBlurSprite samples reflectBuffer back into shadowBuffer.
        // Four pairs make eight passes and end in shadowBuffer, which finalSprite reads, and no
        // buffer is sampled while it is the attached target.
        CardRenderer.drawSprite(shadowBlurSprite);
        shadowBuffer.attachToFramebuffer();
        CardRenderer.drawSprite(reflectBlurSprite);
        reflectBuffer.attachToFramebuffer();
        CardRenderer.drawSprite(shadowBlurSprite);
        shadowBuffer.attachToFramebuffer();
        CardRenderer.drawSprite(reflectBlurSprite);
        reflectBuffer.attachToFramebuffer();
        CardRenderer.drawSprite(shadowBlurSprite);
        shadowBuffer.attachToFramebuffer();
        CardRenderer.drawSprite(reflectBlurSprite);
        reflectBuffer.attachToFramebuffer();
        CardRenderer.drawSprite(shadowBlurSprite);
        shadowBuffer.attachToFramebuffer();
        CardRenderer.drawSprite(reflectBlurSprite);
        // Final pass: back to the screen at full size. finalSprite draws sceneBuffer with
        // shadowBuffer as its second texture, and blending is still off from pass 3, so its pixels
        // replace what the clear left.
        GLES20.glViewport(0, 0, (int) screenWidth, (int) screenHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        CardRenderer.drawSprite(finalSprite);
    }

    public static void updateSprites() {
        // The count is read once; the loop relies on the list not changing while the projectiles
        // draw.
        int cnt = GameEngine.activeItems.size();

        for (int i = 0; i < cnt; i++) {
            Projectile proj = (Projectile) GameEngine.activeItems.get(i);
            int kind = proj.kind;
            Vec3 v = proj.startPos;
            Mat4 transform = proj.motion;

            // Kind 2 gets a pure translation to startPos. Other kinds combine a rotation about x
            // by pitch and about y by angle with the translation into proj.motion.
            // Engine.viewMatrix, tmpMatrix, projMatrix and tmpMatrix2 serve as scratch here, so
            // their earlier contents are gone after this method.
            if (kind == 2) {
                transform.setTranslation(v.x, v.y, v.z);
            } else {
                Mat4 translationM = Engine.viewMatrix;
                translationM.setTranslation(v.x, v.y, v.z);
                Mat4 pitchM = Engine.tmpMatrix;
                pitchM.setRotationX(proj.pitch);
                Mat4 yawM = Engine.projMatrix;
                yawM.setRotationY(proj.angle);
                Mat4 rotationM = Engine.tmpMatrix2;
                pitchM.multiply(yawM, rotationM);
                rotationM.multiply(translationM, transform);
            }

            // proj.motion keeps the matrix just built, so each projectile holds its latest world
            // transform after the draw.
            proj.model.draw(transform);
        }
    }

    /**
     * Draws one layer of the scene into whatever target is bound. In state 5 this covers the land
     * and both camps first. It then draws units, projectiles, effects, particles and sprites, and
     * last the network indicator and the tutorial hand cursor (handCursor).
     */
    public static void drawLayers() {
        // Culling stays on for land, camps and units and is switched off before effect quads,
        // scorch marks, particles and sprites are drawn.
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        if (gameState == 5) {
            camera.updateViewMatrix();

            // Painter.palette receives the inverse of the view matrix, the base every effect quad
            // below copies so that it faces the camera. It is refreshed only in gameState 5 and
            // only while effects exist; at other times quads use the last stored inverse.
            if (!((ArrayList) effectPainter.target).isEmpty()) {
                Mat4 view = camera.viewMatrix;
                Mat4 inv = Painter.palette;
                Matrix.invertM(inv.values, 0, view.values, 0);
            }

            // Land is drawn at identity. The camp scene is then drawn twice, once per side: the
            // side's tween is updated with deltaTime, and each of the scene's draw calls gets that
            // side's marker Renderer through pieceMaterials, so that array must hold at least
            // countDrawCalls() entries.
            GameFlow.landScene.draw(GameFlow.identityMatrix);
            GameFlow.leftTween.update(Engine.deltaTime);
            int sz = GameFlow.campScene.countDrawCalls();

            for (int i = 0; i < sz; i++) {
                GameFlow.pieceMaterials[i] = GameFlow.leftMarker;
            }

            GameFlow.campScene.setTextures(GameFlow.pieceMaterials);
            GameFlow.campScene.draw(GameFlow.leftMarkerNode);

            GameFlow.rightTween.update(Engine.deltaTime);
            sz = GameFlow.campScene.countDrawCalls();

            for (int i = 0; i < sz; i++) {
                GameFlow.pieceMaterials[i] = GameFlow.rightMarker;
            }

            GameFlow.campScene.setTextures(GameFlow.pieceMaterials);
            GameFlow.campScene.draw(GameFlow.rightMarkerNode);
            // Shadow meshes go on top of both camps with depth writes off, so they are depth
            // tested but do not hide anything drawn after them.
            GLES20.glDepthMask(false);
            GameFlow.shadowScene.draw(GameFlow.leftMarkerNode);
            GameFlow.shadowScene.draw(GameFlow.rightMarkerNode);
            GLES20.glDepthMask(true);

            GameFlow.updateMarkers();
        }

        // Units draw through updateMatrices in list order, then projectiles through updateSprites.
        int unitCnt = GameEngine.entities.size();

        for (int i = 0; i < unitCnt; i++) {
            ((UnitView) GameEngine.entities.get(i)).updateMatrices();
        }

        updateSprites();
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Effect quads draw in two passes with depth writes off: first those with count 5, then
        // all others, so later quads cover the count-5 ones where they overlap.
        int effectCnt = ((ArrayList) effectPainter.target).size();
        if (effectCnt > 0) {
            GLES20.glDepthMask(false);

            for (int i = 0; i < effectCnt; i++) {
                EffectQuad frame = (EffectQuad) ((ArrayList) effectPainter.target).get(i);

                // A count-5 quad is placed through two billboards: one at its linked quad's start,
                // frame.next.start, scaled 1.4 by 0.22, and one at its own start scaled by
                // frame.end's x and y. Both products feed quadM, so the draw depends on both
                // positions.
                if (frame.count == 5) {
                    Mat4 billboardM = Engine.viewMatrix;
                    billboardM.copyFrom(Painter.palette);
                    Vec3 v = frame.next.start;

                    float[] values = billboardM.values;
                    // Entries 3, 7 and 11 of the copy take v's coordinates while the rest of the
                    // inverse view is kept.
                    values[3] = v.x;
                    values[7] = v.y;
                    values[11] = v.z;
                    Mat4 scaleM = Engine.tmpMatrix;
                    scaleM.setScale(1.4F, 0.22F, 1.0F);
                    Mat4 baseM = GameEngine.scratchMatrix;
                    scaleM.multiply(billboardM, baseM);

                    Painter p = effectPainter;
                    Mat4 rotM = Engine.projMatrix;
                    // A z rotation of 0 is the identity, so rotM times scaleM equals scaleM here.
                    rotM.setRotationZ(0.0F);

                    v = frame.start;
                    billboardM.setTranslation(v.x, v.y, v.z);
                    v = frame.end;
                    scaleM.setScale(v.x, v.y, 1.0F);
                    Mat4 quadM = Engine.tmpMatrix3;
                    rotM.multiply(scaleM, quadM);

                    Mat4 stepM = Engine.tmpMatrix2;
                    quadM.multiply(billboardM, stepM);
                    stepM.multiply(baseM, quadM);

                    // The shared Renderer gets this quad's four weights as lightColor and its
                    // texture in slot 0, and Painter.unitQuad is pointed at it before the draw;
                    // the next quad overwrites all three.
                    Renderer mat = (Renderer) p.canvas;
                    float[] diff = mat.lightColor;
                    float[] weights = frame.weights;
                    diff[0] = weights[0];
                    diff[1] = weights[1];
                    diff[2] = weights[2];
                    diff[3] = weights[3];

                    mat.replace(0, frame.texture);
                    Renderable mesh = Painter.unitQuad;
                    mesh.meshRenderer = (Renderer) p.canvas;
                    mesh.draw(quadM);
                }
            }

            // Second pass: one billboard at frame.start scaled by frame.end's x and y, with the
            // same per-quad colour and texture swap as above.
            for (int i = 0; i < effectCnt; i++) {
                EffectQuad frame = (EffectQuad) ((ArrayList) effectPainter.target).get(i);

                if (frame.count != 5) {
                    Painter p = effectPainter;
                    Mat4 billboardM = Engine.viewMatrix;
                    billboardM.copyFrom(Painter.palette);
                    Mat4 rotM = Engine.projMatrix;
                    rotM.setRotationZ(0.0F);

                    Vec3 vec = frame.start;

                    float[] values = billboardM.values;
                    values[3] = vec.x;
                    values[7] = vec.y;
                    values[11] = vec.z;
                    Mat4 scaleM = Engine.tmpMatrix;
                    vec = frame.end;
                    scaleM.setScale(vec.x, vec.y, 1.0F);
                    Mat4 stepM = Engine.tmpMatrix2;
                    rotM.multiply(scaleM, stepM);
                    Mat4 quadM = Engine.tmpMatrix3;
                    stepM.multiply(billboardM, quadM);

                    Renderer mat = (Renderer) p.canvas;
                    float[] diff = mat.lightColor;
                    float[] weights = frame.weights;
                    diff[0] = weights[0];
                    diff[1] = weights[1];
                    diff[2] = weights[2];
                    diff[3] = weights[3];

                    mat.replace(0, frame.texture);
                    Renderable mesh = Painter.unitQuad;
                    mesh.meshRenderer = (Renderer) p.canvas;
                    mesh.draw(quadM);
                }
            }

            GLES20.glDepthMask(true);
        }

        // Scorch marks walk the pool backwards so remove(i) cannot skip the entry after a removed
        // one. t.depth counts down by deltaTime after each draw; at 1.0 or below it is copied into
        // lightColor[0], and below 0 the mark is removed. For example depth 1.3 with deltaTime 0.5
        // gives 0.8, then 0.3, then -0.2, when the mark leaves the pool.
        ArrayList effects = Effects.pool;

        for (int i = effects.size() - 1; i >= 0; i--) {
            Transform t = (Transform) effects.get(i);

            // GameEngine.textureSlots is a shared array; only slot 0 is set per mark, so the other
            // slots keep whatever an earlier user left there.
            Renderer[] matSet = GameEngine.textureSlots;
            matSet[0] = t.sprite;
            Effects.scorchModel.setTextures(matSet);
            Effects.scorchModel.draw(t.position);

            float d = t.depth - Engine.deltaTime;
            t.depth = d;

            if (d <= 1.0F) {
                t.sprite.lightColor[0] = d;
                if (d < 0.0F) {
                    effects.remove(i);
                }
            }
        }

        // Particles from both Effects lists draw with depth writes off, after the scorch marks and
        // before the banner and UI sprites.
        GLES20.glDepthMask(false);
        Effects.drawParticles(Effects.active);
        Effects.drawParticles(Effects.queue);
        GLES20.glDepthMask(true);

        // The banner draws only while visible, with depth writes off, so it does not hide later
        // sprites by depth.
        if (CardRenderer.bannerSprite.visible) {
            GLES20.glDepthMask(false);
            Sprite banner = CardRenderer.bannerSprite;
            SpriteBatch batch = banner.batch;
            batch.shader = banner.shader;
            batch.projection = banner.transform;
            batch.draw();
            GLES20.glDepthMask(true);
        }

        ArrayList spriteList = CardRenderer.spriteList;
        int spriteCnt = spriteList.size();

        // Only visible sprites draw, in list order, so later entries cover earlier ones.
        for (int i = 0; i < spriteCnt; i++) {
            Sprite m = (Sprite) spriteList.get(i);
            if (m.visible) {
                SpriteBatch batch = m.batch;
                batch.shader = m.shader;
                batch.projection = m.transform;
                batch.draw();
            }
        }

        // Show the network indicator once a request has been pending for over three seconds
        if (ServerProtocol.busy && ServerProtocol.currentClock() - ServerProtocol.requestStartTime > 3000L) {
            CardRenderer.drawSprite(CardRenderer.netSprite);
        }

        // The hand cursor goes last, above every other layer; null means no cursor is shown.
        Sprite bg = CardRenderer.handCursor;
        if (bg != null) {
            CardRenderer.drawSprite(bg);
        }
    }

    @Override
    public final void onDrawFrame(GL10 unused) {
        // Frames with aspectRatio below 1.0 do nothing at all: events stay queued, nothing is
        // drawn and Engine.updateDeltaTime is not called.
        if (!(aspectRatio < 1.0F)) {
            List actions = eventQueue;
            // Actions are removed from the front, so the queue is handled first-in, first-out
            // (a tap's DOWN before its UP), and each action is gone from the list before it runs.
            // A continue inside an inner switch also moves on to the next action here.
            for (int ai = actions.size() - 1; ai > -1; ai--) {
                // The loop count comes from the size when the loop starts, so actions that other
                // threads add meanwhile wait for the next frame. ordinal() ties each case number
                // to EventType's declaration order, so reordering that enum changes which case
                // runs.
                switch (((EventType) actions.remove(0)).ordinal()) {
                    // Drag start, only in battle with phase 0: findDeployableId gives -1 or a card
                    // id from 7000 up, and subtracting 7000 indexes CardRenderer.activeItems; id
                    // 7002, for example, picks item 2. An index at or past the list end is
                    // ignored. The spawned unit becomes playerEntity.
                    case 0:
                        if (CardRenderer.phase == 0 && gameState == 5) {
                            int unit = CardRenderer.findDeployableId();
                            if (unit == -1) {
                                break;
                            }
                            unit -= 7000;
                            ArrayList items = CardRenderer.activeItems;
                            if (unit >= items.size()) {
                                break;
                            }
                            app.render.Sprite info = ((Effect) items.get(unit)).item;
                            // playerEnergy is cut down to an int before the comparison. With 4.9
                            // the limit is 4, so a unit costing 5 is refused.
                            if (info.cost <= (int) GameEngine.playerEnergy && GameEngine.running) {
                                (GameEngine.playerEntity = GameEngine.spawnEntity(
                                        GameEngine.current.state.id == GameEngine.leftSide.id, 0.0F, 0.0F,
                                        GameEngine.current.state.id, 0, info)).resetAnimation(0);
                                GameEngine.playerEntity.updateHitPosition();
                                // The tutorial's hand cursor over the cards goes while a unit is
                                // dragged (UiRenderer.update shows it again once none is).
                                UiRenderer.clearHandCursor();
                            }
                        }
                        break;
                    // Drop: the dragged playerEntity is taken out of GameEngine.entities by
                    // identity, first match only, then either discarded when isPlacementClear
                    // fails or sent as a pending deploy with its name, x, z and packed state.
                    case 1:
                        if (gameState == 5) {
                            UnitView unitMatch = GameEngine.playerEntity;
                            if (unitMatch == null) {
                                break;
                            }
                            ArrayList unitList = GameEngine.entities;
                            int listSize = unitList.size();
                            for (int i = 0; i < listSize; i++) {
                                if (unitList.get(i) == unitMatch) {
                                    unitList.remove(i);
                                    break;
                                }
                            }
                            if (!GameEngine.isPlacementClear()) {
                                GameEngine.playerEntity = null;
                            } else {
                                UnitView placed = GameEngine.playerEntity;
                                app.render.Sprite info = placed.unitInfo;
                                String name = info.name;
                                Vec3 position = placed.position;
                                // tickTimer moves forward only when tryStorePending returns true.
                                // playerEntity is cleared either way.
                                if (ServerProtocol.tryStorePending(name, position.x, position.z,
                                        GameEngine.packState(info))) {
                                    GameEngine.tickTimer = GameFlow.requestInterval + 0.1F;
                                }
                                GameEngine.playerEntity = null;
                            }
                        }
                        break;
                    case 2:
                        CardRenderer.processInput();
                        break;
                    // phase -1 ignores the action. With phase above 0, the pressed button,
                    // flag-8192 sprites and items are released only for phase 36 in battle, or
                    // outside battle only when no sprite is pending. With phase 0 or other values
                    // below it, toIndex 3 runs the pending action, toIndex 4 shows screen 36, and
                    // other states ignore it.
                    case 3: {
                        int phase = CardRenderer.phase;
                        if (phase == -1) {
                            break;
                        }
                        if (phase > 0) {
                            if (gameState == 5 ? phase != 36 : CardRenderer.hasPendingSprite()) {
                                break;
                            }
                            CardRenderer.pressedButtonId = 0;
                            CardRenderer.removeFlagged(8192);
                            CardRenderer.releaseItems();
                            break;
                        }
                        int state = SwitchMaps.toIndex(gameState);
                        if (state != 3) {
                            if (state != 4) {
                                break;
                            }
                            CardRenderer.showScreen(36);
                            break;
                        }
                        CardRenderer.handlePendingAction();
                        break;
                    }
                    case 4: {
                        // busy is cleared first, which hides the network indicator and lets events
                        // 8 and 9 send again.
                        ServerProtocol.busy = false;
                        // For any request type except 1, the first failure with failureCount 0 sets
                        // it to 1 and sends the same request again. Only a later failure reaches
                        // the dialog below.
                        if (ServerProtocol.lastRequestType != 1) {
                            int retries = ServerProtocol.failureCount;
                            if (retries == 0) {
                                ServerProtocol.failureCount = retries + 1;
                                ServerProtocol.requestWithCooldown(ServerProtocol.lastRequestType);
                                break;
                            }
                        }
                        // Dialog buttons for the failed request: every listed type uses
                        // frameTexture for retry, and the codes default to 503 for retry and 500
                        // for close with cancelButton. For example type 2 gives 502 and 500, type
                        // 14 gives 509 and 501, and types 1, 16 and 29 to 31 drop the close
                        // button. Unlisted types, such as 4, 7, 8 or 22, continue without any
                        // dialog.
                        Renderer closeButton = CardRenderer.cancelButton;
                        int requestType = ServerProtocol.lastRequestType;
                        int closeCode = 500;
                        int retryCode = 503;
                        Renderer retryButton;
                        switch (requestType) {
                            case 1:
                            case 16:
                            case 29:
                            case 30:
                            case 31:
                                retryButton = CardRenderer.frameTexture;
                                retryCode = 503;
                                closeCode = 501;
                                closeButton = null;
                                break;
                            case 2:
                                retryButton = CardRenderer.frameTexture;
                                retryCode = 502;
                                break;
                            case 3:
                            case 5:
                            case 9:
                            case 13:
                            case 15:
                            case 20:
                            case 21:
                            case 23:
                            case 24:
                            case 26:
                            case 27:
                            case 28:
                            case 32:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                            case 38:
                                retryButton = CardRenderer.frameTexture;
                                closeCode = 501;
                                break;
                            case 6:
                                retryButton = CardRenderer.frameTexture;
                                break;
                            case 14:
                                retryButton = CardRenderer.frameTexture;
                                retryCode = 509;
                                closeCode = 501;
                                break;
                            case 17:
                            case 19:
                            case 25:
                            case 39:
                            case 40:
                                retryButton = CardRenderer.frameTexture;
                                closeCode = 517;
                                break;
                            case 18:
                            case 33:
                                retryButton = CardRenderer.frameTexture;
                                closeCode = 515;
                                break;
                            default:
                                continue;
                        }
                        // With connectionMode other than 0 the close button is dropped for every
                        // request type, leaving only retry.
                        if (GameFlow.connectionMode != 0) {
                            closeButton = null;
                            closeCode = 0;
                        }
                        CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.connection_error),
                                Engine.activity.getString(R.string.connection_error_msg), 1.0F, 90, 0,
                                retryButton, retryCode, closeButton, closeCode, null, 0);
                        break;
                    }
                    case 5:
                        GameEngine.current.saveProfile();
                        GameEngine.current.dirty = true;
                        break;
                    case 6: {
                        // busy is cleared before dispatch. Only request types 2, 3 and 6 break out
                        // of this inner switch to the gameState = 3 line after it; every other
                        // type ends with continue and leaves gameState unchanged.
                        ServerProtocol.busy = false;
                        int requestType = ServerProtocol.lastRequestType;
                        switch (requestType) {
                            case 1:
                                // A successful type 1 request is followed by request 31, whose own
                                // success starts a round and the match.
                                ServerProtocol.requestWithCooldown(31);
                                continue;
                            case 2:
                            case 6:
                                break;
                            case 3:
                                GameFlow.resetTutorial();
                                break;
                            case 4: {
                                // Screen 24 appears only on the reply where flags has the bit with
                                // value 2 set while previousFlags still has it clear;
                                // previousFlags then takes the whole flags value, so later replies
                                // with that bit still set do not show it again.
                                ProfileData profile = GameEngine.current;
                                if ((profile.previousFlags & 2) == 0) {
                                    int flags = profile.flags;
                                    if ((flags & 2) > 0) {
                                        profile.previousFlags = flags;
                                        UnitStats playerState = GameEngine.playerState;
                                        playerState.reload = 0;
                                        ProfileData current = GameEngine.current;
                                        playerState.range = current.rank;
                                        playerState.level = current.width;
                                        CardRenderer.showScreen(24);
                                    }
                                }
                                CardRenderer.refreshMineLabels(true, false);
                                CardRenderer.refreshMineLabels(false, false);
                                continue;
                            }
                            case 5:
                                CardRenderer.removeFlagged(1);
                                CardRenderer.buildMenu(32);
                                continue;
                            case 7:
                                CardRenderer.refreshMineLabels(false, true);
                                CardRenderer.refreshMineLabels(true, true);
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.caution),
                                        Engine.activity.getString(R.string.purchase_success), 0.95F, 90, 0,
                                        CardRenderer.actionButton, 501, null, 0, null, 0);
                                continue;
                            case 8:
                                // The consume task runs on the UI thread and only when
                                // purchaseData is set; the button reset, label refresh and success
                                // dialog run either way.
                                if (GameFlow.purchaseData != null) {
                                    ConsumeTask task = new ConsumeTask();
                                    Engine.activity.runOnUiThread(task);
                                }
                                CardRenderer.pressedButtonId = 0;
                                CardRenderer.removeFlagged(8192);
                                CardRenderer.refreshMineLabels(true, true);
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.caution),
                                        Engine.activity.getString(R.string.purchase_success), 0.95F, 90, 0,
                                        CardRenderer.actionButton, 501, null, 0, null, 0);
                                continue;
                            case 9:
                                CardRenderer.showScreen(40);
                                // Bit 0 of currentType chooses which label set is refreshed: clear
                                // passes true, set passes false.
                                CardRenderer.refreshMineLabels((ServerProtocol.currentType & 1) == 0, true);
                                continue;
                            case 10: {
                                // A one-element array lets buildResultPanel hand back a boolean;
                                // whichever case runs below reads it right after the call.
                                boolean[] claimed = new boolean[1];
                                Sprite panel;
                                // claimMaskA packs six 5-bit fields at bits 0, 5, 10, 15, 20 and 25,
                                // and alpha packs four at bits 0, 5, 10 and 15. Each is masked and
                                // then shifted down. For example, claimMaskA 0xC43 gives 3, 2 and 3
                                // for the first three fields. The top mask stops at bit 29, so the
                                // sign bit is never read and the signed shift always gives a value
                                // from 0 to 31.
                                switch (ServerProtocol.upgradeType) {
                                    // Upgrade type n looks up panel type -(29 + n) and, when
                                    // buildResultPanel leaves claimed[0] false, sets item state
                                    // 1039 + n; type 3, for example, uses panel -32 and item 1042.
                                    // Each call passes a progress value, five thresholds and that
                                    // type's 5-bit claim field.
                                    case 1:
                                        panel = CardRenderer.findActorByType(-30);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.sp);
                                            String text = Engine.activity.getString(R.string.ach01);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.level - 1, 10, 50, 100, 200, 300,
                                                    profile.claimMaskA & 0x1f, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1040);
                                            }
                                        }
                                        break;
                                    case 2:
                                        panel = CardRenderer.findActorByType(-31);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.trn_participation);
                                            String text = Engine.activity.getString(R.string.ach02);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.tournamentsPlayed, 3, 10, 30, 100, 300,
                                                    (profile.claimMaskA & 0x3e0) >> 5, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1041);
                                            }
                                        }
                                        break;
                                    case 3:
                                        panel = CardRenderer.findActorByType(-32);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.trn_wins);
                                            String text = Engine.activity.getString(R.string.ach03);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.tournamentsWon, 10, 50, 200, 1000, 5000,
                                                    (profile.claimMaskA & 0x7c00) >> 10, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1042);
                                            }
                                        }
                                        break;
                                    case 4:
                                        panel = CardRenderer.findActorByType(-33);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.make_forces);
                                            String text = Engine.activity.getString(R.string.ach04);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.madeForces, 100, 1000, 10000, 100000, 1000000,
                                                    (0xf8000 & profile.claimMaskA) >> 15, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1043);
                                            }
                                        }
                                        break;
                                    case 5:
                                        panel = CardRenderer.findActorByType(-34);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.destroying_enemy);
                                            String text = Engine.activity.getString(R.string.ach05);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.destroyedEnemies, 100, 1000, 10000, 100000, 1000000,
                                                    (profile.claimMaskA & 0x1f00000) >> 20, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1044);
                                            }
                                        }
                                        break;
                                    case 6:
                                        panel = CardRenderer.findActorByType(-35);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.wall_info);
                                            String text = Engine.activity.getString(R.string.ach06);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.wallLevelReached, 5, 10, 20, 40, 80,
                                                    (profile.claimMaskA & 0x3e000000) >> 25, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1045);
                                            }
                                        }
                                        break;
                                    case 7:
                                        panel = CardRenderer.findActorByType(-36);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.arsenal_capacity);
                                            String text = Engine.activity.getString(R.string.ach07);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.arsenalCapacityReached, 5, 10, 20, 30, 40,
                                                    profile.alpha & 0x1f, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1046);
                                            }
                                        }
                                        break;
                                    case 8:
                                        panel = CardRenderer.findActorByType(-37);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.bu_capacity);
                                            String text = Engine.activity.getString(R.string.ach08);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.battleCapacityReached, 5, 10, 15, 20, 25,
                                                    (profile.alpha & 0x3e0) >> 5, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1047);
                                            }
                                        }
                                        break;
                                    case 9:
                                        panel = CardRenderer.findActorByType(-38);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.upgrade_forces);
                                            String text = Engine.activity.getString(R.string.ach09);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.upgradedForces, 10, 30, 100, 300, 500,
                                                    (profile.alpha & 0x7c00) >> 10, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1048);
                                            }
                                        }
                                        break;
                                    case 10:
                                        panel = CardRenderer.findActorByType(-39);
                                        if (panel != null) {
                                            Renderer shader = panel.shader;
                                            String title = Engine.activity.getString(R.string.sell_forces);
                                            String text = Engine.activity.getString(R.string.ach10);
                                            ProfileData profile = GameEngine.current;
                                            CardRenderer.buildResultPanel(shader, title, text,
                                                    profile.state.soldForces, 10, 100, 1000, 10000, 100000,
                                                    (0xf8000 & profile.alpha) >> 15, claimed);
                                            if (!claimed[0]) {
                                                CardRenderer.setItemState(1049);
                                            }
                                        }
                                        break;
                                    default:
                                        panel = null;
                                        break;
                                }
                                // A positive currentType adds a badge sprite built for that value,
                                // placed left of the panel by 0.3 of its width scale and 0.5 lower
                                // in z. No panel, including the default case, means no badge.
                                if (panel != null) {
                                    int reward = ServerProtocol.currentType;
                                    if (reward > 0) {
                                        Vec3 pos = panel.position;
                                        Sprite badge = CardRenderer.addSprite(0.4F, 0.1F,
                                                pos.x - panel.scaleX * 0.3F, pos.y, pos.z - 0.5F, 1048576, -10,
                                                CardRenderer.buildBadge(reward, 50, 2), true);
                                        badge.alpha = badge.position.y + 0.1F;
                                    }
                                }
                                CardRenderer.refreshMineLabels(true, true);
                                continue;
                            }
                            case 11:
                                CardRenderer.refreshMineCard(false);
                                CardRenderer.refreshMineLabels(false, true);
                                continue;
                            case 12:
                                CardRenderer.refreshMineCard(true);
                                CardRenderer.refreshMineLabels(true, true);
                                continue;
                            case 13:
                                CardRenderer.refreshMineCard(false);
                                CardRenderer.refreshMineLabels(false, true);
                                CardRenderer.refreshMineLabels(true, true);
                                // Item state 3 is set only once xp has reached levelThreshold;
                                // item state 1 and lastSearchTime are set on every such reply.
                                if (GameEngine.current.xp >= GameFlow.levelThreshold) {
                                    CardRenderer.setItemState(3);
                                }
                                CardRenderer.setItemState(1);
                                CardRenderer.lastSearchTime = ServerProtocol.currentClock();
                                continue;
                            case 14:
                                CardRenderer.removeFlagged(2);
                                CardRenderer.buildMenu(1);
                                CardRenderer.refreshMineLabels(true, true);
                                continue;
                            case 15:
                                // Upgrade type 4 refreshes the false label set and every other
                                // type the true one; maxLevel is reset to 0 afterwards.
                                CardRenderer.refreshMineLabels(ServerProtocol.upgradeType != 4, true);
                                CardRenderer.refreshCapacityLabel(ServerProtocol.upgradeType);
                                CardRenderer.maxLevel = 0;
                                continue;
                            case 16:
                                CardRenderer.refreshMineLabels(false, false);
                                // Request 31 follows only while currentMenu is 0.
                                if (CardRenderer.currentMenu == 0) {
                                    ServerProtocol.requestWithCooldown(31);
                                }
                                continue;
                            case 17:
                            case 19:
                            case 23:
                            case 24:
                            case 25:
                            case 39:
                            case 40:
                                CardRenderer.handleState(-1);
                                continue;
                            case 18:
                            case 33: {
                                int phase = CardRenderer.phase;
                                int maxLevel = CardRenderer.maxLevel;
                                // The screen is redrawn only when the current phase equals
                                // maxLevel.
                                if (phase == maxLevel) {
                                    CardRenderer.drawScreen(maxLevel);
                                }
                                continue;
                            }
                            case 21: {
                                // Feature bit 8 picks the label set. The follow-up label needs
                                // selectedPlayer, which cases 26 and 27 set when they remove an
                                // entry; upgrade type 1 writes label 1 with follow_complete, any
                                // other type label 2 with request_sent.
                                CardRenderer.refreshMineLabels((GameFlow.featureFlags & 8) > 0, true);
                                if (CardRenderer.selectedPlayer == null) {
                                    continue;
                                }
                                if (ServerProtocol.upgradeType == 1) {
                                    StringBuilder builder = new StringBuilder();
                                    TextUtils.appendResource(Engine.activity, R.string.follow_complete, builder, " ");
                                    CardRenderer.addOrUpdateLabel(1, 4.0F,
                                            builder.append(CardRenderer.selectedPlayer.name).toString(), -16711936);
                                    continue;
                                }
                                StringBuilder builder = new StringBuilder();
                                TextUtils.appendResource(Engine.activity, R.string.request_sent, builder, " ");
                                CardRenderer.addOrUpdateLabel(2, 4.0F,
                                        builder.append(CardRenderer.selectedPlayer.name).toString(), -256);
                                continue;
                            }
                            case 22: {
                                // Menu 1 redraws the profile card on a freshly loaded 512 by 256
                                // background that is recycled right after; menu 16 redraws the
                                // player name into a 512 by 64 text texture and sets item state
                                // 27; other menus do nothing.
                                int menu = CardRenderer.currentMenu;
                                if (menu != 1) {
                                    if (menu != 16) {
                                        continue;
                                    }
                                    Sprite nameSprite = CardRenderer.findActorByType(-11);
                                    if (nameSprite != null) {
                                        CardRenderer.renderTextTexture(nameSprite.shader, null,
                                                GameEngine.current.state.name, 512, 64, -2236963, 44,
                                                Paint.Align.CENTER);
                                    }
                                    CardRenderer.setItemState(27);
                                    continue;
                                }
                                Sprite card = CardRenderer.findActorByType(-12);
                                if (card != null) {
                                    Painter ticketBitmap = CardRenderer.loadRawImage(R.raw.tex_bg_512_256);
                                    CardRenderer.drawProfileCard(card.shader, ticketBitmap);
                                    ticketBitmap.recycleBitmap();
                                }
                                continue;
                            }
                            case 26:
                            case 27: {
                                // The index is looked up first; -1 or a null list ends the case.
                                // accepted is 1 only for request 27 and decides whether a
                                // completion label is shown.
                                int index = GameEngine.indexOfById(ServerProtocol.currentType,
                                        GameEngine.listForType(ServerProtocol.upgradeType));
                                int listType = ServerProtocol.upgradeType;
                                int accepted;
                                if (ServerProtocol.lastRequestType == 27) {
                                    accepted = 1;
                                } else {
                                    accepted = 0;
                                }
                                if (index == -1) {
                                    continue;
                                }
                                ArrayList list = GameEngine.listForType(listType);
                                if (list == null) {
                                    continue;
                                }
                                // The removed entry is kept in selectedPlayer, so the labels below
                                // and case 21 can show its name.
                                CardRenderer.selectedPlayer = (BackgroundState) list.remove(index);
                                // For example, removing index 1 while sprites 4001 to 4004 exist:
                                // 4001 starts fading, the sprites found for 4002, 4003 and 4004
                                // are redrawn from list entries 1, 2 and 3, which now hold the
                                // former entries 2, 3 and 4, and the lookup for 4005 ends the
                                // loop.
                                Sprite removed = CardRenderer.findActorByType(index + 4000);
                                if (removed != null) {
                                    removed.fadeState = 2;
                                    // If the removed card was the first or last visible one, that
                                    // marker moves to its neighbour by actorId ± 1. Otherwise
                                    // autoScroll is set.
                                    if (removed == CardRenderer.firstItem) {
                                        CardRenderer.firstItem = CardRenderer.findActorByType(removed.actorId + 1);
                                    } else if (removed == CardRenderer.lastItem) {
                                        CardRenderer.lastItem = CardRenderer.findActorByType(removed.actorId - 1);
                                    } else {
                                        CardRenderer.autoScroll = true;
                                    }
                                    // Shift the following cards up by one
                                    while (true) {
                                        int next = index + 1;
                                        Sprite following = CardRenderer.findActorByType(index + 4001);
                                        if (following == null) {
                                            break;
                                        }
                                        // Sprite types stay fixed at 4000 + position. After the
                                        // removal, list.get(index) is the entry that used to
                                        // follow, so each later sprite is redrawn with its
                                        // successor's data and its actorId drops by one. The
                                        // loop stops at the first position with no sprite.
                                        following.actorId--;
                                        CardRenderer.buildCardTexture(following.shader,
                                                (BackgroundState) list.get(index), next, 3);
                                        index = next;
                                    }
                                    // This runs only when a card sprite was found. Each list type
                                    // refreshes its own counter card and, once the list is empty
                                    // and its screen is showing, redraws that screen: type 1 uses
                                    // -13 and phase 12, type 2 -14 and 13, type 3 -15 and 16, type
                                    // 4 -14 and 14, type 5 -15 and 15. Types 4 and 5 also set item
                                    // state -17 or -18 when their request list is empty and show a
                                    // label on accept.
                                    if (listType != 1) {
                                        if (listType != 2) {
                                            if (listType != 3) {
                                                if (listType != 4) {
                                                    if (listType != 5) {
                                                        continue;
                                                    }
                                                    CardRenderer.refreshCounterCard(-15);
                                                    if (list.isEmpty() && CardRenderer.phase == 15) {
                                                        CardRenderer.drawScreen(15);
                                                    }
                                                    if (ServerProtocol.friendRequestList.isEmpty()) {
                                                        CardRenderer.setItemState(-18);
                                                    }
                                                    if (accepted != 0) {
                                                        StringBuilder builder = new StringBuilder();
                                                        TextUtils.appendResource(Engine.activity,
                                                                R.string.friend_complete, builder, " ");
                                                        CardRenderer.addOrUpdateLabel(3, 4.0F,
                                                                builder.append(CardRenderer.selectedPlayer.name)
                                                                        .toString(),
                                                                -16711936);
                                                    }
                                                    continue;
                                                }
                                                CardRenderer.refreshCounterCard(-14);
                                                if (list.isEmpty() && CardRenderer.phase == 14) {
                                                    CardRenderer.drawScreen(14);
                                                }
                                                if (ServerProtocol.followRequestList.isEmpty()) {
                                                    CardRenderer.setItemState(-17);
                                                }
                                                if (accepted != 0) {
                                                    StringBuilder builder = new StringBuilder();
                                                    TextUtils.appendResource(Engine.activity,
                                                            R.string.follow_complete, builder, " ");
                                                    CardRenderer.addOrUpdateLabel(1, 4.0F,
                                                            builder.append(CardRenderer.selectedPlayer.name).toString(),
                                                            -16711936);
                                                }
                                                continue;
                                            }
                                            CardRenderer.refreshCounterCard(-15);
                                            if (list.isEmpty() && CardRenderer.phase == 16) {
                                                CardRenderer.drawScreen(16);
                                            }
                                            continue;
                                        }
                                        CardRenderer.refreshCounterCard(-14);
                                        if (list.isEmpty() && CardRenderer.phase == 13) {
                                            CardRenderer.drawScreen(13);
                                        }
                                    } else {
                                        CardRenderer.refreshCounterCard(-13);
                                        if (list.isEmpty() && CardRenderer.phase == 12) {
                                            CardRenderer.drawScreen(12);
                                        }
                                    }
                                }
                                continue;
                            }
                            case 28:
                                CardRenderer.syncOnlineList();
                                continue;
                            case 30:
                                // Type 30 rebuilds menu 8 unless menu 512 is current, then falls
                                // through to type 29's report dialog.
                                if (CardRenderer.currentMenu != 512) {
                                    CardRenderer.buildMenu(8);
                                }
                            case 29:
                                // Each set bit of currentType from 1 to 8 adds one report line
                                // after the header; currentType 5, for example, adds reports 1 and
                                // 3. With currentType 0 or below no dialog appears.
                                if (ServerProtocol.currentType > 0) {
                                    String title = Engine.activity.getString(R.string.error);
                                    String message = Engine.activity.getString(R.string.bo_report_header);
                                    if ((ServerProtocol.currentType & 1) > 0) {
                                        StringBuilder builder = new StringBuilder().append(message).append("  ");
                                        message = TextUtils.resourceToString(Engine.activity, R.string.bo_report_1,
                                                builder);
                                    }
                                    if ((ServerProtocol.currentType & 2) > 0) {
                                        StringBuilder builder = new StringBuilder().append(message).append("  ");
                                        message = TextUtils.resourceToString(Engine.activity, R.string.bo_report_2,
                                                builder);
                                    }
                                    if ((ServerProtocol.currentType & 4) > 0) {
                                        StringBuilder builder = new StringBuilder().append(message).append("  ");
                                        message = TextUtils.resourceToString(Engine.activity, R.string.bo_report_3,
                                                builder);
                                    }
                                    if ((ServerProtocol.currentType & 8) > 0) {
                                        StringBuilder builder = new StringBuilder().append(message).append("  ");
                                        message = TextUtils.resourceToString(Engine.activity, R.string.bo_report_4,
                                                builder);
                                    }
                                    float height = 70;
                                    CardRenderer.drawPurchaseDialog(title, message, 1.1F, height, 0,
                                            CardRenderer.actionButton, 501, null, 0, null, 0);
                                }
                                continue;
                            case 31:
                                // Final step of the chain a successful request 1 starts: a round
                                // with arguments true and false, then the match.
                                GameEngine.startRound(true, false);
                                GameEngine.startMatch();
                                continue;
                            case 32:
                            case 38:
                                // startRound runs only from gameState 2, with its first argument
                                // true for request 32 and false for 38; startMatch runs in every
                                // state.
                                if (gameState == 2) {
                                    GameEngine.startRound(requestType == 32, true);
                                }
                                GameEngine.startMatch();
                                continue;
                            case 34: {
                                // Redraws the stats card for the selected cached item. When a unit
                                // is on show, entities[0] gets the card copied into its unitInfo
                                // and a fresh icon from IconCache for the side it faces.
                                Sprite statsSprite = CardRenderer.findActorByType(-25);
                                if (statsSprite != null) {
                                    SpriteTemplate card = (SpriteTemplate) GameEngine.cachedItems.get(CardRenderer.selectedIndex);
                                    CardRenderer.drawStatsCard(statsSprite.shader, card);
                                    ArrayList entities = GameEngine.entities;
                                    if (!entities.isEmpty()) {
                                        UnitView view = (UnitView) entities.get(0);
                                        card.copyTo(view.unitInfo);
                                        view.material.replace(0, IconCache.getCachedSprite(
                                                view.facingRight ? GameEngine.leftSide : GameEngine.rightSide,
                                                view.unitInfo));
                                    }
                                    // Item state 55 is set when the card's count is below 4.
                                    if (card.count < 4) {
                                        CardRenderer.setItemState(55);
                                    }
                                }
                                CardRenderer.refreshMineLabels(true, true);
                                CardRenderer.maxLevel = 0;
                                continue;
                            }
                            case 35:
                                CardRenderer.refreshMineLabels(true, true);
                                CardRenderer.handlePendingAction();
                                continue;
                            case 37:
                                // With altType 1 the reply only changes menus: from gameState 2 it
                                // moves to 4 and menu 1, otherwise it drops flag-256 sprites and
                                // builds menu 8. Any other altType falls through to case 36, which
                                // starts a round.
                                if (ServerProtocol.altType == 1) {
                                    if (gameState == 2) {
                                        gameState = 4;
                                        CardRenderer.buildMenu(1);
                                        continue;
                                    }
                                    CardRenderer.removeFlagged(256);
                                    CardRenderer.buildMenu(8);
                                    continue;
                                }
                            case 36:
                                CardRenderer.removeFlagged(256);
                                GameEngine.startRound(false, false);
                                GameEngine.startMatch();
                                continue;
                            default:
                                continue;
                        }
                        // Reached only from request types 2, 3 and 6. On the next frame gameState
                        // 3 leads to the branch that reads currentType and sends the follow-up
                        // request or opens a menu.
                        gameState = 3;
                        break;
                    }
                    case 7:
                        // busy is cleared and the tutorial reset before any dialog. Every branch
                        // ends with continue, so gameState stays as it was; codes 1, 3 and 4 also
                        // reset the game first. An index with no case, such as 2, shows nothing.
                        ServerProtocol.busy = false;
                        GameFlow.resetTutorial();
                        switch (SwitchMaps.toIndex(ServerProtocol.situationCode)) {
                            case 1:
                                GameEngine.resetGame();
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.caution),
                                        Engine.activity.getString(R.string.update_game), 1.0F, 90, 0,
                                        CardRenderer.actionButton, 518, CardRenderer.cancelButton, 500, null, 0);
                                continue;
                            case 3:
                                GameEngine.resetGame();
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.caution),
                                        Engine.activity.getString(R.string.maintenance_msg), 1.0F, 90, 0,
                                        CardRenderer.frameTexture, 519, CardRenderer.cancelButton, 500, null, 0);
                                continue;
                            case 4: {
                                GameEngine.resetGame();
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.caution),
                                        Engine.activity.getString(R.string.banned_comment), 1.2F, 90, 0,
                                        CardRenderer.cancelButton, 500,
                                        UiRenderer.renderButtonTexture(null, CardRenderer.backgroundPainter,
                                                Engine.activity.getString(R.string.terms), 44, 1),
                                        513,
                                        UiRenderer.renderButtonTexture(null, CardRenderer.backgroundPainter,
                                                Engine.activity.getString(R.string.contact), 44, 1),
                                        514);
                                // Both buttons own the textures just made for them, so they are
                                // released when the dialog is removed.
                                Sprite termsButton = CardRenderer.findActorByType(513);
                                if (termsButton != null) {
                                    termsButton.dirty = true;
                                }
                                Sprite contactButton = CardRenderer.findActorByType(514);
                                if (contactButton != null) {
                                    contactButton.dirty = true;
                                }
                                continue;
                            }
                            case 5:
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.error),
                                        Engine.activity.getString(R.string.not_found), 1.0F, 90, 0,
                                        CardRenderer.actionButton, 505, null, 0, null, 0);
                                continue;
                            case 6:
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.error),
                                        Engine.activity.getString(R.string.sync_error), 1.0F, 90, 0,
                                        CardRenderer.actionButton, 504, null, 0, null, 0);
                                continue;
                            case 7:
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.error),
                                        Engine.activity.getString(R.string.two), 1.0F, 90, 0,
                                        CardRenderer.actionButton, 512, null, 0, null, 0);
                                continue;
                            case 8:
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.error),
                                        Engine.activity.getString(R.string.trn_time), 1.0F, 90, 0,
                                        CardRenderer.actionButton, 511, null, 0, null, 0);
                                continue;
                            case 9:
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.error),
                                        Engine.activity.getString(R.string.pvp_not_found), 1.0F, 90, 0,
                                        CardRenderer.actionButton, 504, null, 0, null, 0);
                                continue;
                            case 10:
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.error),
                                        Engine.activity.getString(R.string.gift_not_found), 1.0F, 90, 0,
                                        CardRenderer.actionButton, 501, null, 0, null, 0);
                                continue;
                            case 11:
                                CardRenderer.drawPurchaseDialog(Engine.activity.getString(R.string.error),
                                        Engine.activity.getString(R.string.gift_consumed), 1.0F, 90, 0,
                                        CardRenderer.actionButton, 501, null, 0, null, 0);
                                continue;
                            case 12: {
                                // Consumes only when purchaseData is set, and the consume runs on
                                // the UI thread.
                                if (GameFlow.purchaseData == null) {
                                    continue;
                                }
                                ConsumeTask task = new ConsumeTask();
                                Engine.activity.runOnUiThread(task);
                                continue;
                            }
                            default:
                                continue;
                        }
                    case 8:
                        // Events 8 and 9 send their request only when none is pending; otherwise
                        // the action is dropped, not re-queued.
                        if (!ServerProtocol.busy) {
                            ServerProtocol.requestWithCooldown(22);
                        }
                        break;
                    case 9:
                        if (!ServerProtocol.busy) {
                            ServerProtocol.requestWithCooldown(9);
                        }
                        break;
                    case 10:
                        // Resets the game, returns to gameState 2 and sends request 3, whose
                        // success reply in case 6 breaks out to gameState 3.
                        GameEngine.resetGame();
                        gameState = 2;
                        ServerProtocol.requestWithCooldown(3);
                        break;
                    default:
                        break;
                }
            }
            // Runs on every frame that passed the aspect check, before the state dispatch, so
            // clockServer holds the wall-clock time of the latest frame and frameCount counts
            // those frames.
            ServerProtocol.clockServer = System.currentTimeMillis();
            Engine.frameCount++;
            int state = SwitchMaps.toIndex(gameState);
            // Drawing states update their logic, then call drawScene, then Engine.updateDeltaTime,
            // so each frame animates with the delta measured at the end of the previous one.
            if (state == 1) {
                CardRenderer.update();
                drawScene();
                Engine.updateDeltaTime();
                return;
            }
            if (state == 2) {
                // One-time setup, guarded by sceneBuilt: sounds when enabled, the scene, the dust
                // particle mesh, UI textures, the icon array and the main light.
                if (!sceneBuilt) {
                    if (GameFlow.soundEnabled) {
                        GameFlow.loadSounds();
                    }
                    GameFlow.initScene();
                    // The dust mesh has 48 vertices of 4 floats, a 3-float position and a 1-float
                    // index, matching fourTexShader's 16-byte stride: 48 × 4 × 4 = 768 bytes.
                    Renderable dust = new Renderable();
                    Effects.texture = dust;
                    dust.drawMode = 0;
                    dust.floatsPerVertex = 4;
                    dust.count = 48;
                    float[] pos = {0.0F, 0.0F, 0.0F, 0.0F};
                    dust.vertexData = ByteBuffer.allocateDirect(768).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    // Each particle vertex carries its index in the fourth slot
                    for (int idx = 0; idx < 48; idx++) {
                        // put(pos, 0, 4) is a relative put that writes four zeros and advances the
                        // position by 4, while the indexed put at 4 × idx + 3 overwrites the
                        // fourth slot without moving it; after 48 vertices the position is 192,
                        // which is why it is reset to 0 afterwards.
                        dust.vertexData.put(pos, 0, dust.floatsPerVertex);
                        dust.vertexData.put(dust.floatsPerVertex * idx + 3, idx);
                    }
                    ((Buffer) dust.vertexData).position(0);
                    // The dust mesh draws through fourTexShader with tex_dust in slot 0 of its own
                    // Renderer.
                    Texture dustTex = TextureLoader.loadFromResource(R.raw.tex_dust, false);
                    Effects.texture.meshRenderer = new Renderer();
                    Renderer m = Effects.texture.meshRenderer;
                    m.program = fourTexShader;
                    m.put(0, dustTex);
                    UiRenderer.loadTextures();
                    CardRenderer.setBannerTexture(2);
                    // Sixteen military icon slots, all null at this point.
                    IconCache.militaryIcons = new Bitmap[16];
                    for (int id = 0; id < 16; id++) {
                        IconCache.militaryIcons[id] = null;
                    }
                    // Light direction (1, -4, 0) normalized: its length is √17 ≈ 4.123, giving
                    // about (0.2425, -0.9701, 0), steeply downward with a small lean along x.
                    Vec3 targetDir = Engine.lightVec;
                    targetDir.set(1.0F, -4.0F, 0.0F);
                    targetDir.normalize();
                    Light light = mainLight;
                    float x = targetDir.x;
                    float y = targetDir.y;
                    float z = targetDir.z;
                    light.lightType = 3;

                    // After this block weights and times both hold 1, 0.92, 0.86 and 0.6, and
                    // values ends with 1 in all four entries once the later writes run.
                    float[] diff = light.weights;
                    diff[0] = 1.0F;
                    diff[1] = 0.92F;
                    diff[2] = 0.86F;
                    diff[3] = 0.6F;

                    float[] amb = light.times;
                    amb[0] = 1.0F;
                    amb[1] = 0.92F;
                    amb[2] = 0.86F;
                    amb[3] = 0.6F;

                    float[] spec = light.values;
                    spec[0] = 1.0F;
                    spec[1] = 0.0F;
                    spec[2] = 0.0F;
                    spec[3] = 0.0F;

                    Vec3 dir = light.rotation;
                    dir.x = x;
                    dir.y = y;
                    dir.z = z;
                    diff[1] = 0.92F;
                    diff[2] = 0.86F;
                    diff[3] = 0.6F;
                    spec[3] = 1.0F;
                    spec[2] = 1.0F;
                    spec[1] = 1.0F;
                    RenderState st = Engine.renderContext;
                    // renderContext.sceneLights holds this one joint. captureIcon later overwrites the
                    // joint's rotation with the icon camera's flattened direction.
                    st.lightCount = 1;
                    (st.sceneLights = new Light[1])[0] = light;
                }
                // This runs once each time gameState 3 is entered (replies to 2, 3 and 6). For
                // battle types 1, 2 and 3 it sends the battle check and sets gameState back to 2,
                // whose loading screen waits for the reply. Nothing is drawn on this frame and
                // Engine.updateDeltaTime is not called.
                int battleType = ServerProtocol.currentType;
                // Type 1 requests 32 with compact false, types 2 and 3 request 37 with compact
                // true, and all three first reset playerState's kind, reload and scale. Type 4
                // opens menu 8 with classFilter 248 and starts tutorial 1; any other type opens
                // menu 1 and sends request 23 when the last request was not type 1 and feature bit
                // 4 is set. Both set gameState to 4.
                if (battleType != 1) {
                    if (battleType != 2 && battleType != 3) {
                        if (battleType != 4) {
                            gameState = 4;
                            CardRenderer.buildMenu(1);
                            if (ServerProtocol.lastRequestType != 1 && (GameFlow.featureFlags & 4) > 0) {
                                ServerProtocol.requestWithCooldown(23);
                            }
                        } else {
                            gameState = 4;
                            CardRenderer.compact = false;
                            CardRenderer.classFilter = 248;
                            CardRenderer.buildMenu(8);
                            GameFlow.startTutorial(1);
                            GameFlow.advanceTutorial();
                        }
                    } else {
                        CardRenderer.compact = true;
                        UnitStats playerState = GameEngine.playerState;
                        playerState.kind = 0;
                        playerState.reload = 0;
                        playerState.scale = 0.0F;
                        ServerProtocol.requestWithCooldown(37);
                        gameState = 2;
                    }
                } else {
                    CardRenderer.compact = false;
                    UnitStats playerState = GameEngine.playerState;
                    playerState.kind = 0;
                    playerState.reload = 0;
                    playerState.scale = 0.0F;
                    ServerProtocol.requestWithCooldown(32);
                    gameState = 2;
                }
                // Set on every pass through this branch; only the first pass changes it.
                sceneBuilt = true;
                return;
            }
            // Index 3 orbits the camera and updates CardRenderer before drawing; index 4 does the
            // same with GameEngine.updateFrame instead. Any other index leaves the method with
            // nothing drawn and no delta update.
            if (state == 3) {
                camera.orbit(cameraTarget, cameraYaw, cameraPitch, zoom);
                CardRenderer.update();
                drawScene();
                Engine.updateDeltaTime();
                return;
            }
            if (state == 4) {
                camera.orbit(cameraTarget, cameraYaw, cameraPitch, zoom);
                GameEngine.updateFrame();
                drawScene();
                Engine.updateDeltaTime();
                return;
            }
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 unused, int w, int h) {
        // w and h are the new surface size in pixels; 1920 by 1080, for example, gives aspectRatio
        // about 1.778.
        screenHeight = h;
        screenWidth = w;
        aspectRatio = (float) w / (float) h;

        // sceneLayer exists only after the first onSurfaceCreated, which GLSurfaceView runs before
        // this callback.
        CardRenderer.sceneLayer.setOrtho(aspectRatio);

        // With framebuffers working, each resize deletes the old scene framebuffer and depth
        // renderbuffer (0 means none yet) and builds both again at the new size, so no GL object
        // from an earlier size is left behind.
        if (fboReady) {
            if (sceneFbo != 0) {
                int[] ids = new int[]{sceneFbo};
                GLES20.glDeleteFramebuffers(1, ids, 0);
            }

            if (depthRenderbuffer != 0) {
                int[] ids = new int[]{depthRenderbuffer};
                GLES20.glDeleteRenderbuffers(1, ids, 0);
            }

            // sceneBuffer keeps the same Texture object, so finalSprite's Renderer, which holds
            // it, sees the new size without being rebuilt.
            if (sceneBuffer != null) {
                if (contextRecreated) {
                    sceneBuffer.reset();
                    // Only the first resize after the rebuild finds the names gone.
                    contextRecreated = false;
                }
                sceneBuffer.release();
            } else {
                sceneBuffer = new Texture();
            }

            sceneBuffer.allocateTexture((int) screenWidth, (int) screenHeight);
            int width = (int) screenWidth;
            int height = (int) screenHeight;

            // A 16-bit depth renderbuffer at screen size, bound only long enough to allocate it;
            // it becomes sceneFbo's depth attachment.
            int[] rbuf = new int[1];
            GLES20.glGenRenderbuffers(1, rbuf, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rbuf[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

            depthRenderbuffer = rbuf[0];
            sceneFbo = Engine.createFramebuffer(depthRenderbuffer, sceneBuffer);
            // A failed framebuffer turns fboReady false, skips the sprites below and leads to the
            // plain viewport call further down.
            fboReady = sceneFbo != -1;

            if (fboReady) {
                // Both composite sprites are built once, and reflectBuffer and shadowBuffer must
                // already exist from createRenderTargets; later resizes only stretch them to the
                // new aspect. finalSprite's slot 1 takes shadowBuffer, matching finalShader's
                // sampler 1.
                if (compositeSprite == null) {
                    compositeSprite = CardRenderer.addStaticSprite(aspectRatio, -1.0F, 0.0F, 0.0F, 0.0F,
                            createSprite(reflectBuffer, highlightShader));

                    finalSprite = CardRenderer.addStaticSprite(aspectRatio, -1.0F, 0.0F, 0.0F, 0.0F,
                            createSprite(sceneBuffer, finalShader));
                    Renderer m = finalSprite.shader;
                    m.put(1, shadowBuffer);
                } else {
                    compositeSprite.scaleX = aspectRatio;
                    compositeSprite.updateTransform();
                    finalSprite.scaleX = aspectRatio;
                    finalSprite.updateTransform();
                }
            }
        }

        // Only the fallback path sets the viewport here; on the framebuffer path drawScene sets
        // its own viewports every frame.
        if (!fboReady) {
            GLES20.glViewport(0, 0, w, h);
        }

        // The camera projection follows the new aspect, with the same first and last arguments
        // captureIcon restores.
        camera.projectionMatrix.setPerspective(0.7F, aspectRatio, 50.0F);
        clickScale = ((float) w / 1000.0F) * 0.002F;
        CardRenderer.setBannerTexture(0);
    }

    @Override
    public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // A new context starts with default GL state, so clear colour, depth, blend function and
        // cull face are set on every call. Clearing depth to 1.0 pairs with GL_LESS, and GL_FRONT
        // culls front faces rather than back ones whenever drawLayers enables culling.
        GLES20.glClearColor(0.0F, 0.0F, 0.2F, 0.0F);
        GLES20.glClearDepthf(1.0F);

        boolean wasInitialized = assetsLoaded;

        // While assetsLoaded is false, an empty Renderer is inserted at index 0 of
        // TextureLoader.bitmapTextures, ahead of anything added later.
        if (!wasInitialized) {
            ArrayList bitmapTextures = TextureLoader.bitmapTextures;
            Renderer texMat = new Renderer();
            TextureLoader.bitmapTextures.add(0, texMat);
        }

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glCullFace(GLES20.GL_FRONT);
        // Frame timing restarts from now on every new context.
        Engine.lastFrameTime = System.currentTimeMillis();

        // Billing setup runs on each new context until GameFlow.billingReady is true. The client
        // is created once; a BillingConnection is then built from its handler, vendor id, vendor
        // name and public key, wired to a Painter whose canvas is the client and whose target is a
        // RenderTarget listener, and bound as a service.
        if (!GameFlow.billingReady) {
            if (GameFlow.billingClient == null) {
                GameFlow.billingClient = new BillingClient(Engine.activity);
            }

            GameFlow.billingClient.startSetup();
            BillingClient mgr = GameFlow.billingClient;
            RenderTarget listener = new RenderTarget();
            mgr.startSetup();

            // mgr.helper must still be null here; if it is already set, IllegalStateException is
            // thrown from the GL thread.
            if (mgr.helper != null) {
                throw new IllegalStateException("IAB helper is already set up.");
            }
            BillingHandler mainHandler = mgr.handler;
            BillingConnection helper = new BillingConnection(mainHandler, mgr.getVendorId(),
                    mgr.getVendorName(), mgr.publicKey);

            helper.setupDone = false;
            helper.pendingOperation = "";
            Painter p = new Painter();
            p.canvas = mgr;
            p.target = listener;
            mgr.helper = helper;
            Context ctx = mgr.context;
            helper.serviceConnection = new BillingServiceConnection(helper, p);
            Intent intent = new Intent(helper.serviceAction);
            intent.setPackage(helper.servicePackage);
            // The intent names an explicit package, and the service is bound only when the package
            // manager reports a match. p.connect() runs in each other outcome: no service found,
            // bindService returning false, or bindService throwing.
            List<ResolveInfo> availableServices = ctx.getPackageManager().queryIntentServices(intent, 0);

            if (availableServices != null && !availableServices.isEmpty()) {
                try {
                    if (!ctx.bindService(intent, helper.serviceConnection, Context.BIND_AUTO_CREATE)) {
                        p.connect();
                    }
                } catch (Exception e) {
                    p.connect();
                }
            } else {
                p.connect();
            }
        }

        // On a rebuilt context the old program and shader objects are released before re-linking.
        // Shared shaders are released once: noLightShader's release covers the vertex shader that
        // highlightShader, fadeShader and finalShader reuse, and normalShader's covers the
        // fragment shader charShader reuses.
        if (assetsLoaded) {
            noLightShader.release();
            noLightShader.vertexShader.release();
            noLightShader.fragmentShader.release();

            normalShader.release();
            normalShader.vertexShader.release();
            normalShader.fragmentShader.release();

            charShader.release();
            charShader.vertexShader.release();

            landShader.release();
            landShader.vertexShader.release();
            landShader.fragmentShader.release();

            lineShader.release();
            lineShader.vertexShader.release();
            lineShader.fragmentShader.release();

            fourTexShader.release();
            fourTexShader.vertexShader.release();
            fourTexShader.fragmentShader.release();

            highlightShader.release();
            highlightShader.fragmentShader.release();

            fadeShader.release();
            fadeShader.fragmentShader.release();

            finalShader.release();
            finalShader.fragmentShader.release();
        }

        // Normal-lit meshes use 32-byte vertices, 8 floats: a 3-float position, a 3-float normal
        // and 2 texture coordinates at float offsets 0, 3 and 6.
        String vsNormal = Engine.readRawText(R.raw.vs_normal);
        String psNormal = Engine.readRawText(R.raw.ps_normal);
        Shader vs1 = new Shader();
        vs1.compileVertex(vsNormal);
        Shader ps1 = new Shader();
        ps1.compileFragment(psNormal);

        // The program object is created only once and re-linked on later calls, so Renderers that
        // hold normalShader stay valid; the same pattern repeats for every program below.
        if (!assetsLoaded) {
            normalShader = new ShaderProgram();
        }

        normalShader.link(vs1, ps1);
        normalShader.addUniform(1, "u_mWorld");
        normalShader.addUniform(5, "u_mVxP");
        normalShader.addUniform(8, "u_vLightDir");
        normalShader.addUniform(10, "u_vDLDiffuseColor");
        normalShader.addUniform(11, "u_vDLAmbientColor");
        normalShader.addUniform(12, "u_vDLSpecularColor");
        normalShader.addUniform(20, "u_vEye");
        normalShader.addAttribute("a_Position", 0, 3, 32);
        normalShader.addAttribute("a_Normal", 3, 3, 32);
        normalShader.addAttribute("a_TextureCoordinates", 6, 2, 32);
        normalShader.addSampler(0, "u_TextureUnit");

        String vsChar = Engine.readRawText(R.raw.vs_char);
        Shader vs2 = new Shader();
        vs2.compileVertex(vsChar);

        if (!assetsLoaded) {
            charShader = new ShaderProgram();
        }

        // Skinned characters reuse normalShader's compiled fragment shader ps1 with their own
        // vertex shader. Their vertex is 56 bytes, 14 floats: position, blend weights, blend
        // indices and normal at 3 floats each, then 2 texture coordinates. matrixCache holds 800
        // floats, the 200 four-float vectors matrixVec4Count gives.
        charShader.link(vs2, ps1);
        ShaderProgram shP = charShader;
        shP.enabled = false;
        shP.addUniform(5, "u_mVxP");
        charShader.addUniform(6, "u_mBlendMatrices");
        shP = charShader;
        shP.matrixCache = new float[800];
        shP.matrixVec4Count = 200;
        charShader.addUniform(8, "u_vLightDir");
        charShader.addUniform(10, "u_vDLDiffuseColor");
        charShader.addUniform(11, "u_vDLAmbientColor");
        charShader.addUniform(12, "u_vDLSpecularColor");
        charShader.addUniform(20, "u_vEye");
        charShader.addAttribute("a_Position", 0, 3, 56);
        charShader.addAttribute("a_BWeights", 3, 3, 56);
        charShader.addAttribute("a_BIndices", 6, 3, 56);
        charShader.addAttribute("a_Normal", 9, 3, 56);
        charShader.addAttribute("a_TextureCoordinates", 12, 2, 56);
        charShader.addSampler(0, "u_TextureUnit");

        String vsLand = Engine.readRawText(R.raw.vs_land);
        String psLand = Engine.readRawText(R.raw.ps_land);
        Shader vs3 = new Shader();
        vs3.compileVertex(vsLand);
        Shader ps2 = new Shader();
        ps2.compileFragment(psLand);

        if (!assetsLoaded) {
            landShader = new ShaderProgram();
        }

        // Land vertices are 64 bytes, 16 floats: 3 position, 4 blend weights, 4 blend indices, 3
        // normal and 2 texture coordinates; four samplers take texture units 0 to 3.
        landShader.link(vs3, ps2);
        landShader.addUniform(4, "u_mTransformation");
        landShader.addUniform(8, "u_vLightDir");
        landShader.addUniform(10, "u_vDLDiffuseColor");
        landShader.addUniform(11, "u_vDLAmbientColor");
        landShader.addAttribute("a_Position", 0, 3, 64);
        landShader.addAttribute("a_BWeights", 3, 4, 64);
        landShader.addAttribute("a_BIndices", 7, 4, 64);
        landShader.addAttribute("a_Normal", 11, 3, 64);
        landShader.addAttribute("a_TextureCoordinates", 14, 2, 64);
        landShader.addSampler(0, "u_TextureUnit1");
        landShader.addSampler(1, "u_TextureUnit2");
        landShader.addSampler(2, "u_TextureUnit3");
        landShader.addSampler(3, "u_TextureUnit4");

        String vsLine = Engine.readRawText(R.raw.vs_line);
        String psLine = Engine.readRawText(R.raw.ps_line);
        Shader vs4 = new Shader();
        vs4.compileVertex(vsLine);
        Shader ps3 = new Shader();
        ps3.compileFragment(psLine);

        if (!assetsLoaded) {
            lineShader = new ShaderProgram();
        }

        // Lines carry only a 3-float position, 12 bytes, and take their colour from u_Color.
        lineShader.link(vs4, ps3);
        lineShader.addUniform(4, "u_mTransformation");
        lineShader.addAttribute("a_Position", 0, 3, 12);
        lineShader.addUniform(19, "u_Color");

        String vs4Tex = Engine.readRawText(R.raw.vs_4tex_ps);
        String ps4Tex = Engine.readRawText(R.raw.ps_4tex_ps);
        Shader vs5 = new Shader();
        vs5.compileVertex(vs4Tex);
        Shader ps4 = new Shader();
        ps4.compileFragment(ps4Tex);

        if (!assetsLoaded) {
            fourTexShader = new ShaderProgram();
        }

        // Particle vertices are 16 bytes, a 3-float position and a 1-float index, the layout of
        // the dust mesh built in onDrawFrame. u_vPos, u_vColor and u_vUV are fetched as raw
        // locations into paramBase, colorUniform and uvUniform rather than through addUniform.
        fourTexShader.link(vs5, ps4);
        fourTexShader.addUniform(5, "u_mVxP");
        paramBase = fourTexShader.getUniformLocation("u_vPos");
        colorUniform = fourTexShader.getUniformLocation("u_vColor");
        uvUniform = fourTexShader.getUniformLocation("u_vUV");
        fourTexShader.addAttribute("a_Position", 0, 3, 16);
        fourTexShader.addAttribute("a_Index", 3, 1, 16);
        fourTexShader.addSampler(0, "u_TextureUnit");

        String vsNoLight = Engine.readRawText(R.raw.vs_nolight);
        String psNoLight = Engine.readRawText(R.raw.ps_nolight);
        Shader vs6 = new Shader();
        vs6.compileVertex(vsNoLight);
        Shader ps5 = new Shader();
        ps5.compileFragment(psNoLight);

        if (!assetsLoaded) {
            noLightShader = new ShaderProgram();
        }

        // Unlit textured quads use 20-byte vertices, a 3-float position and 2 texture coordinates,
        // the same 5-float layout as Painter.unitQuad.
        noLightShader.link(vs6, ps5);
        noLightShader.addUniform(4, "u_mTransformation");
        noLightShader.addAttribute("a_Position", 0, 3, 20);
        noLightShader.addAttribute("a_TextureCoordinates", 3, 2, 20);
        noLightShader.addUniform(19, "u_Color");
        noLightShader.addSampler(0, "u_TextureUnit");

        String highlightPs = Engine.readRawText(R.raw.ps_filter_highlight);
        Shader ps6 = new Shader();
        ps6.compileFragment(highlightPs);

        if (!assetsLoaded) {
            highlightShader = new ShaderProgram();
        }

        // The highlight, fade and final programs all reuse vs6, noLightShader's vertex shader,
        // with the same 20-byte layout, for the full-screen sprites drawScene draws;
        // highlightShader adds u_threshold for compositeSprite's pass.
        highlightShader.link(vs6, ps6);
        highlightShader.addUniform(4, "u_mTransformation");
        highlightShader.addUniform(23, "u_threshold");
        highlightShader.addAttribute("a_Position", 0, 3, 20);
        highlightShader.addAttribute("a_TextureCoordinates", 3, 2, 20);
        highlightShader.addSampler(0, "u_TextureUnit");

        String fadePs = Engine.readRawText(R.raw.ps_fade);
        Shader ps7 = new Shader();
        ps7.compileFragment(fadePs);

        if (!assetsLoaded) {
            fadeShader = new ShaderProgram();
        }

        fadeShader.link(vs6, ps7);
        fadeShader.addUniform(4, "u_mTransformation");
        fadeShader.addAttribute("a_Position", 0, 3, 20);
        fadeShader.addAttribute("a_TextureCoordinates", 3, 2, 20);
        fadeShader.addSampler(0, "u_TextureUnit");

        String finalPs = Engine.readRawText(R.raw.ps_final);
        Shader ps8 = new Shader();
        ps8.compileFragment(finalPs);

        if (!assetsLoaded) {
            finalShader = new ShaderProgram();
        }

        finalShader.link(vs6, ps8);
        finalShader.addUniform(4, "u_mTransformation");
        finalShader.addAttribute("a_Position", 0, 3, 20);
        finalShader.addAttribute("a_TextureCoordinates", 3, 2, 20);
        finalShader.addSampler(0, "u_TextureUnit");
        // u_EffectUnit on unit 1 receives shadowBuffer, which onSurfaceChanged places in slot 1 of
        // finalSprite's Renderer.
        finalShader.addSampler(1, "u_EffectUnit");

        // First-time UI build, run only when neither the assets nor the scene exist yet; every
        // other call takes the rebuild branch below.
        if (!sceneBuilt && !assetsLoaded) {
            contextRecreated = false;

            CardRenderer.sceneLayer = new SpriteBatch();
            CardRenderer.sceneLayer.initQuad();
            CardRenderer.sceneLayer.setOrtho(aspectRatio);

            // Painter.paint gets the font from the app's assets, with bitmap filtering and
            // anti-aliasing on.
            Typeface font = Typeface.createFromAsset(Engine.activity.getAssets(), "mpa_font.ttf");
            Painter.paint = new Paint();
            Painter.paint.setFilterBitmap(true);
            Painter.paint.setAntiAlias(true);
            Painter.paint.setTypeface(font);

            Texture bgTex = TextureLoader.loadFromResource(R.raw.tex_bg_menu, true);
            CardRenderer.backgroundScene = createSprite(bgTex, noLightShader);

            // dialogCanvas is a 1024 by 1024 bitmap, and dialogTexture is built from that bitmap
            // right after.
            CardRenderer.dialogCanvas = new Painter(2);
            CardRenderer.dialogCanvas.createBitmap(1024, 1024);

            Texture labelTex = TextureLoader.createFromBitmap((Bitmap) CardRenderer.dialogCanvas.target);
            CardRenderer.dialogTexture = createSprite(labelTex, noLightShader);
            CardRenderer.sideBarImage = CardRenderer.loadImage(R.raw.img_menu_light);

            Texture netTex = TextureLoader.loadFromResource(R.raw.tex_net, false);
            // netSprite is the indicator drawLayers shows once a request has been pending over
            // three seconds, created as a 0.13 by 0.13 static sprite.
            CardRenderer.netSprite = CardRenderer.addStaticSprite(0.13F, 0.13F, 0.0F, 0.0F, -14.0F,
                    createSprite(netTex, noLightShader));

            CardRenderer.buttonFrame = CardRenderer.loadImage(R.raw.img_bgbtn_red);
            CardRenderer.backgroundPainter = CardRenderer.loadImage(R.raw.img_bgbtn_normal);

            Painter greenBtn = CardRenderer.loadImage(R.raw.img_bgbtn_green);

            // Four button textures come from three backgrounds. greenBtn is used only for
            // actionButton and recycled right after; buttonFrame and backgroundPainter are kept,
            // and onDrawFrame's banned dialog builds more buttons from backgroundPainter.
            CardRenderer.actionButton = UiRenderer.renderButtonTexture(null, greenBtn,
                    Engine.activity.getString(R.string.accept), 50, 1);

            CardRenderer.cancelButton = UiRenderer.renderButtonTexture(null, CardRenderer.buttonFrame,
                    Engine.activity.getString(R.string.close), 50, 1);

            CardRenderer.backButtonWidget = UiRenderer.renderButtonTexture(null, CardRenderer.backgroundPainter,
                    Engine.activity.getString(R.string.return_), 50, 1);

            CardRenderer.frameTexture = UiRenderer.renderButtonTexture(null, CardRenderer.backgroundPainter,
                    Engine.activity.getString(R.string.again), 50, 1);

            greenBtn.recycleBitmap();
            barTexture = TextureLoader.loadFromResource(R.raw.tex_bar, true);
            barSelectedTexture = TextureLoader.loadFromResource(R.raw.tex_bar_s, true);
            hpBackTexture = TextureLoader.loadFromResource(R.raw.tex_hpback, true);

            // unitQuad is a 1 by 1 quad centred on the origin: 4 vertices of 5 floats (x, y, z, u,
            // v) drawn as a triangle strip, 4 × 5 × 4 = 80 bytes. Texture v is 0 on the top edge
            // at y 0.5 and 1 on the bottom. palette, which drawLayers fills with the inverse view,
            // is created with it.
            if (Painter.unitQuad == null) {
                Renderable quad = new Renderable();
                Painter.unitQuad = quad;
                quad.drawMode = GLES20.GL_TRIANGLE_STRIP;
                quad.floatsPerVertex = 5;
                quad.count = 4;

                float[] verts = new float[]{
                        -0.5F, 0.5F, 0.0F, 0.0F, 0.0F,
                        0.5F, 0.5F, 0.0F, 1.0F, 0.0F,
                        -0.5F, -0.5F, 0.0F, 0.0F, 1.0F,
                        0.5F, -0.5F, 0.0F, 1.0F, 1.0F
                };

                (quad.vertexData = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer())
                        .put(verts);
                ((Buffer) quad.vertexData).position(0);

                Painter.palette = new Mat4();
            }

            // effectPainter starts with an empty quad list and a shared Renderer with no texture;
            // drawLayers fills slot 0 per quad.
            Painter effects = new Painter();
            effects.target = new ArrayList<>();
            effectPainter = effects;
            effects.canvas = createSprite(null, noLightShader);
            // createRenderTargets runs here, before the first onSurfaceChanged, so shadowBuffer
            // and reflectBuffer exist when compositeSprite and finalSprite are built there.
            createRenderTargets(false);

            // The eye and target set below are replaced at once by orbit from cameraTarget (0, 3,
            // 0), yaw, pitch and zoom, and onSurfaceChanged replaces the aspect 1.0 projection
            // with the real aspect.
            cameraTarget = new Vec3(0.0F, 3.0F, 0.0F);
            Camera cam = new Camera();
            cam.axis = new Vec3(0.0F, 1.0F, 0.0F);
            cam.eye = new Vec3(0.0F, 1.0F, 0.0F);
            cam.target = new Vec3(0.0F, 1.0F, 1.0F);
            (cam.viewMatrix = new Mat4()).setIdentity();
            (cam.projectionMatrix = new Mat4()).setPerspective(1.0F, 1.0F, 100.0F);
            camera = cam;
            cam.orbit(cameraTarget, cameraYaw, cameraPitch, zoom);
            Engine.renderContext.camera = camera;
            CardRenderer.setBannerTexture(1);
            // gameState 2 and assetsLoaded together mark the end of the first load.
            gameState = 2;
            assetsLoaded = true;
        } else {
            // Rebuilt context: contextRecreated makes the next onSurfaceChanged reset sceneBuffer,
            // createRenderTargets(true) remakes the 512-pixel targets, and each texture the loader
            // tracks with a resource or kept bitmaps gets new GL names.
            contextRecreated = true;
            createRenderTargets(true);
            Engine.renderContext.flags = -1;
            ArrayList texList = TextureLoader.loadedTextures;
            int texCount = texList.size();

            // Re-create GL textures that keep their bitmaps in memory
            for (int i = 0; i < texCount; i++) {
                Texture texture = (Texture) texList.get(i);
                int count = texture.textureCount;

                // Textures that keep their bitmaps get new names from glGenTextures; if any
                // returned name is 0, all of them are deleted and nothing is uploaded, otherwise
                // each frame bitmap is uploaded into its new name.
                if (count != 0 && texture.keepBitmaps) {
                    GLES20.glGenTextures(count, texture.glTextures, 0);

                    int j = 0;
                    while (true) {
                        int total = texture.textureCount;
                        if (j >= total) {
                            for (int k = 0; k < texture.textureCount; k++) {
                                Texture.uploadBitmap(texture.glTextures[k], texture.frames[k]);
                            }
                            break;
                        }
                        int[] ids = texture.glTextures;
                        if (ids[j] == 0) {
                            GLES20.glDeleteTextures(total, ids, 0);
                            break;
                        }
                        j++;
                    }
                }
            }

            texList = TextureLoader.loadedTextures;
            texCount = texList.size();

            // Reload the remaining textures from their raw resources
            for (int i = 0; i < texCount; i++) {
                Texture texture = (Texture) texList.get(i);

                // Textures without kept bitmaps are reloaded from their raw resource id. A handle
                // of -1 means no resource, so such a texture is skipped, as is one with no GL
                // textures.
                if (texture.textureCount != 0 && texture.handle != -1 && !texture.keepBitmaps) {
                    texture.reset();
                    texture.release();

                    InputStream is = Engine.activity.getResources().openRawResource(texture.handle);
                    if (is != null) {
                        texture.loadFromStream(is);
                    }
                }
            }

            ArrayList iconList = IconCache.entries;
            int iconCount = iconList.size();

            // Cached icons are repainted from their stored kind, level, key and seed, uploaded
            // with keepBitmaps false and the painted bitmap recycled, so each later rebuild has to
            // repaint them again, which this loop does.
            for (int i = 0; i < iconCount; i++) {
                CacheEntry ce = (CacheEntry) iconList.get(i);
                ce.icon.reset();
                ce.icon.release();

                Painter p = IconCache.paintIcon(ce.kind, ce.level, ce.key, ce.seed);

                Texture icon = ce.icon;
                icon.keepBitmaps = false;
                icon.loadBitmap((Bitmap) p.target);
                p.recycleBitmap();
            }

            // In battle the two camp marker materials get fresh layers, built from mapInfo's level
            // for the left side and its score for the right.
            if (gameState == 5) {
                Renderer leftMat = GameFlow.leftMarker;
                PlayerStats info = ServerProtocol.mapInfo;
                leftMat.replace(0, GameFlow.buildCampLayer(info.level, GameEngine.leftSide));
                GameFlow.rightMarker.replace(0, GameFlow.buildCampLayer(info.score, GameEngine.rightSide));
            }
        }
    }
}
