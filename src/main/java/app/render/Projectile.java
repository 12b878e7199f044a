/*
 * Sets up a shot's flight data and picks a shared model for it. The constructor builds start and
 * end vectors from the spawn config and derives a yaw from the target's x and z, mirrored for
 * shots not fired by the current side. When the target has height, it also derives a pitch. Each
 * kind's model is loaded once into a static field on the first projectile of that kind and reused
 * by all later ones. Kinds 1 and 2 also share one bullet texture.
 */
package app.render;

import app.graphics.Engine;
import app.graphics.Mat4;
import app.graphics.ModelLoader;
import app.graphics.Renderer;
import app.graphics.TextureLoader;
import app.graphics.Vec3;
import com.novinsheed.mpa3.R;

public final class Projectile {
    public static Renderer bulletTexture;
    public static ModelLoader laserModel;
    public static ModelLoader bulletModel;
    public static ModelLoader cBulletModel;
    public long timestamp;
    public final Vec3 startPos;
    public final Vec3 endPos;
    public final Mat4 motion;
    public final float angle;
    public final float pitch;
    public final int shotId;
    public final int kind;
    public final ModelLoader model;

    public Projectile(SpawnConfig spawnConfig) {
        this.startPos = new Vec3(spawnConfig.from);
        Vec3 target = spawnConfig.to;
        this.endPos = new Vec3(target);
        this.motion = new Mat4();
        this.shotId = spawnConfig.count;
        this.kind = spawnConfig.type;
        float dX = target.x;
        float dZ = target.z;
        // Flips the heading for shots whose team differs from the current side's id, so both
        // sides' shots face the right way.
        float dirFactor = GameEngine.current.state.id == spawnConfig.team ? 1.0f : -1.0f;
        // acos gives 0..π from the z share of the XZ length. For example, a target (1, 0, 1) of
        // the own team gives acos(0.707) = 0.785, and the sign of dX keeps it positive. The same
        // target from the other team gives acos(-0.707) = 2.356, and dX × -1 < 0 makes it -2.356.
        float angle = (float) Math.acos(dZ / ((float) Math.sqrt((dZ * dZ) + (dX * dX))) * dirFactor);
        this.angle = dX * dirFactor < 0.0f ? -angle : angle;
        // Heights of 0.1 or less count as level, so nearly flat shots keep pitch 0.
        if (Math.abs(target.y) > 0.1f) {
            // The shared scratch vectors tmpVecA and tmpVecB are overwritten here, so nothing may
            // rely on their earlier contents.
            Vec3 upVec = Engine.tmpVecA;
            upVec.set(0.0f, 1.0f, 0.0f);
            Vec3 dirVec = Engine.tmpVecB;
            dirVec.copy(target);
            dirVec.normalize();
            // The dot product with (0, 1, 0) is the normalized y. Subtracting π/2 makes level 0
            // and upward negative: (0, 1, 1) gives 0.785 - 1.571 = -0.785.
            this.pitch = ((float) Math.acos((upVec.z * dirVec.z) + ((upVec.y * dirVec.y) + (upVec.x * dirVec.x)))) - 1.5708f;
        } else {
            this.pitch = 0.0f;
        }
        // Kind 1 uses the c_bullet model, kind 2 the a_bullet model and kind 3 the laser model.
        // Any other kind gets a null model.
        switch (this.kind) {
            case 1:
                if (cBulletModel == null) {
                    GameEngine.setRenderTarget(null, false);
                    if (bulletTexture == null) {
                        bulletTexture = GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_bullet, false), GameRenderer.noLightShader);
                    }
                    cBulletModel = new ModelLoader();
                    cBulletModel.load(Engine.openResource(R.raw.c_bullet), GameEngine.drawState);
                    // Slot 0 of the shared textureSlots array is overwritten before setTextures
                    // reads it.
                    GameEngine.textureSlots[0] = bulletTexture;
                    cBulletModel.setTextures(GameEngine.textureSlots);
                }
                this.model = cBulletModel;
                return;
            case 2:
                if (bulletModel == null) {
                    GameEngine.setRenderTarget(null, false);
                    if (bulletTexture == null) {
                        bulletTexture = GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_bullet, false), GameRenderer.noLightShader);
                    }
                    bulletModel = new ModelLoader();
                    bulletModel.load(Engine.openResource(R.raw.a_bullet), GameEngine.drawState);
                    GameEngine.textureSlots[0] = bulletTexture;
                    bulletModel.setTextures(GameEngine.textureSlots);
                }
                this.model = bulletModel;
                return;
            case 3:
                if (laserModel == null) {
                    GameEngine.setRenderTarget(null, false);
                    laserModel = new ModelLoader();
                    laserModel.load(Engine.openResource(R.raw.laser), GameEngine.drawState);
                    // The laser texture goes straight into slot 0 without a static field. It is
                    // created once, because this block runs only while laserModel is null.
                    GameEngine.textureSlots[0] = GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_laser, false), GameRenderer.noLightShader);
                    laserModel.setTextures(GameEngine.textureSlots);
                }
                this.model = laserModel;
                return;
            default:
                this.model = null;
                return;
        }
    }
}
