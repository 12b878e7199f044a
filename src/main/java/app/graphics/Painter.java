/*
 * Holds two untyped slots, target and canvas, that each method casts to the type it needs, so an
 * instance only works with the methods that match how its slots were filled. In bitmap mode,
 * target is a Bitmap and canvas a Canvas on it, and the draw methods use the shared static paint.
 * In skeleton mode, target is a list of BoneTrack and canvas a list of applied clips; applyClip
 * ties clip curves to bone poses, and applyPose turns each visible bone's pose into its transform
 * before restoring the rest pose. In particle mode, target collects EffectQuad entries. connect
 * reads a BillingClient from canvas and a RenderTarget from target to start a store connection.
 */
package app.graphics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import app.billing.BillingClient;
import app.billing.PendingCallback;
import app.broadcast.BillingRequest;
import app.broadcast.ResponseListener;
import app.render.RenderTarget;
import ir.myket.billingclient.util.IABReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class Painter {
    public static Renderable unitQuad;
    public static Mat4 palette;
    /**
     * Static and shared by every instance and every static helper, and it must be assigned before
     * any draw or style call. Style, color, stroke width and text settings left by one call carry
     * into later draws.
     */
    public static Paint paint;
    /**
     * A Canvas over target in bitmap mode, a list of AnimationClip in skeleton mode, or a
     * BillingClient for connect.
     */
    public Object canvas;
    /**
     * A Bitmap, a list of BoneTrack, a list of EffectQuad, or a RenderTarget, depending on which
     * methods use this instance.
     */
    public Object target;

    /**
     * Mode 2 leaves both slots null, ready for createBitmap or setBitmap.
     */
    public Painter() {
        this(2);
    }

    /**
     * Any mode other than 2 gives two empty ArrayLists, which addParticle, findBone, applyClip and
     * applyPose cast and use.
     */
    public Painter(int mode) {
        switch (mode) {
            case 2:
                this.target = null;
                this.canvas = null;
                return;
            default:
                this.target = new ArrayList();
                this.canvas = new ArrayList();
                return;
        }
    }

    /**
     * Shifts newAngle by one full turn (about 6.2832) when it lies more than half a turn (about
     * 3.1416) from currentAngle, so a blend between them takes the short way. For example, current
     * 3.0 and new -3.0 differ by 6.0, so the method returns 3.2832. Only one shift is applied, so
     * angles more than one and a half turns apart stay more than half a turn apart.
     */
    public static float nearestAngle(float currentAngle, float newAngle) {
        if (currentAngle - newAngle > 3.1416f) {
            return 6.2832f + newAngle;
        }
        if (newAngle - currentAngle > 3.1416f) {
            return newAngle - 6.2832f;
        }
        return newAngle;
    }

    /**
     * Sets alignment, fake bold, size in pixels and horizontal skew on the shared paint. The paint
     * style is not changed.
     */
    public static void setTextStyle(float sizePx, boolean isBold, float skewX, Paint.Align value) {
        paint.setTextAlign(value);
        paint.setFakeBoldText(isBold);
        paint.setTextSize(sizePx);
        paint.setTextSkewX(skewX);
    }

    /**
     * These three helpers set fixed ARGB colors on the shared paint and leave every other paint
     * setting as it was.
     */
    public static void setGreenColor() {
        paint.setColor(-13785600);
    }

    public static void setGrayColor() {
        paint.setColor(-5001950);
    }

    public static void setRedColor() {
        paint.setColor(-740278);
    }

    public static void setDefaultColor() {
        // Uses palette entry 16.
        paint.setColor(paletteColor(16));
    }

    public static void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Maps indices 1 through 26 to fixed ARGB ints. Any other index, including 0 and negative
     * values, returns 0.
     */
    public static int paletteColor(int index) {
        switch (index) {
            case 1:
                return -16777216;
            case 2:
                return -1;
            case 3:
                return -65536;
            case 4:
                return -7667712;
            case 5:
                return -833757;
            case 6:
                return -1408910;
            case 7:
                return -16726784;
            case 8:
                return -6632142;
            case 9:
                return -16744448;
            case 10:
                return -8355840;
            case 11:
                return -16776961;
            case 12:
                return -16744449;
            case 13:
                return -16777056;
            case 14:
                return -6306839;
            case 15:
                return -1118720;
            case 16:
                return -671997;
            case 17:
                return -16181;
            case 18:
                return -23296;
            case 19:
                return -10403759;
            case 20:
                return -2260259;
            case 21:
                return -7077677;
            case 22:
                return -8388480;
            case 23:
                return -6927616;
            case 24:
                return -4689101;
            case 25:
                return -3241658;
            case 26:
                return -4144960;
            default:
                return 0;
        }
    }

    /**
     * Needs target to be a list, so the instance must come from a constructor mode other than 2.
     * The new quad starts at (x, 0, 0), ends at (1, 1, 1), has all four weights set to 1, a
     * duration of 4 and zero elapsed time. It is appended to target and also returned, so the
     * caller can adjust it.
     */
    public EffectQuad addParticle(float x, int count, Texture texture) {
        EffectQuad frame = new EffectQuad();
        frame.start = new Vec3();
        frame.end = new Vec3(1.0f, 1.0f, 1.0f);
        frame.weights = new float[4];
        frame.weights[3] = 1.0f;
        frame.weights[2] = 1.0f;
        frame.weights[1] = 1.0f;
        frame.weights[0] = 1.0f;
        frame.texture = null;
        frame.start.set(x, 0.0f, 0.0f);
        frame.duration = 4.0f;
        frame.elapsed = 0.0f;
        frame.count = count;
        frame.texture = texture;
        frame.next = null;
        ((ArrayList) this.target).add(frame);
        return frame;
    }

    /**
     * eraseColor(0) sets every pixel to fully transparent. target must be a Bitmap.
     */
    public void clearBitmap() {
        ((Bitmap) this.target).eraseColor(0);
    }

    /**
     * Replaces both slots. An earlier bitmap is freed only if recycleBitmap is called first.
     */
    public void createBitmap(int width, int height) {
        this.target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas((Bitmap) this.target);
    }

    /**
     * A null source rect draws the whole bitmap scaled into the destination. Right and bottom are
     * computed as left + width and top + height.
     */
    public void drawScaledBitmap(Bitmap bitmap, int left, int top, int width, int height) {
        Rect rect = new Rect();
        rect.left = left;
        rect.right = left + width;
        rect.top = top;
        rect.bottom = top + height;
        ((Canvas) this.canvas).drawBitmap(bitmap, null, rect, paint);
    }

    /**
     * Stretches the source region into the destination rect. For example, source 16,0,16,16 drawn
     * into destination 0,0,32,32 copies a 16×16 tile at double size.
     */
    public void drawBitmapRegion(Bitmap bitmap, int srcLeft, int srcTop, int srcWidth, int srcHeight, int dstLeft, int dstTop, int dstWidth, int dstHeight) {
        Rect rect = new Rect();
        Rect rect2 = new Rect();
        rect.left = dstLeft;
        rect.right = dstLeft + dstWidth;
        rect.top = dstTop;
        rect.bottom = dstTop + dstHeight;
        rect2.left = srcLeft;
        rect2.right = srcLeft + srcWidth;
        rect2.top = srcTop;
        rect2.bottom = srcTop + srcHeight;
        ((Canvas) this.canvas).drawBitmap(bitmap, rect2, rect, paint);
    }

    /**
     * Draws the stroke first and then the fill on top, so the fill covers the inner half of the
     * outline. Afterwards the paint stays in FILL style with fillColor and the given stroke width.
     */
    public void drawOutlinedText(String text, float x, float y, float strokeWidth, int strokeColor, int fillColor) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        ((Canvas) this.canvas).drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        ((Canvas) this.canvas).drawText(text, x, y, paint);
    }

    /**
     * rx and ry are the corner radii. The fill uses the paint's current color.
     */
    public void drawFilledRoundRect(float x, float y, float width, float height, float rx, float ry) {
        RectF rectF = new RectF(x, y, x + width, y + height);
        paint.setStyle(Paint.Style.FILL);
        ((Canvas) this.canvas).drawRoundRect(rectF, rx, ry, paint);
    }

    /**
     * Uses the paint's current color, size, alignment and skew.
     */
    public void drawFilledText(String text, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        ((Canvas) this.canvas).drawText(text, x, y, paint);
    }

    /**
     * LightingColorFilter(tint, 0) multiplies each RGB channel by the tint's channel over 255 and
     * adds nothing, so a tint with red 0x80 roughly halves the red.
     */
    public void drawTintedBitmap(Bitmap bitmap, int left, int top, int width, int height, int tint) {
        Rect rect = new Rect();
        rect.left = left;
        rect.right = left + width;
        rect.top = top;
        rect.bottom = top + height;
        LightingColorFilter lightingColorFilter = new LightingColorFilter(tint, 0);
        paint.setColorFilter(lightingColorFilter);
        ((Canvas) this.canvas).drawBitmap(bitmap, null, rect, paint);
        // Clearing the filter keeps later draws on the shared paint untinted.
        paint.setColorFilter(null);
    }

    /**
     * Same as drawBitmapRegion, with the multiply tint applied only to this draw.
     */
    public void drawTintedBitmapRegion(Bitmap bitmap, int srcLeft, int srcTop, int srcWidth, int srcHeight, int dstLeft, int dstTop, int dstWidth, int dstHeight, int tint) {
        Rect rect = new Rect();
        Rect rect2 = new Rect();
        rect.left = dstLeft;
        rect.right = dstLeft + dstWidth;
        rect.top = dstTop;
        rect.bottom = dstTop + dstHeight;
        rect2.left = srcLeft;
        rect2.right = srcLeft + srcWidth;
        rect2.top = srcTop;
        rect2.bottom = srcTop + srcHeight;
        LightingColorFilter lightingColorFilter = new LightingColorFilter(tint, 0);
        paint.setColorFilter(lightingColorFilter);
        ((Canvas) this.canvas).drawBitmap(bitmap, rect2, rect, paint);
        paint.setColorFilter(null);
    }

    /**
     * Does a linear scan and compares names without regard to case. The first match wins, and null
     * comes back when no bone matches.
     */
    public ModelNode findBone(String name) {
        ArrayList tracks = (ArrayList) this.target;
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            if (((BoneTrack) tracks.get(i)).bone.name.equalsIgnoreCase(name)) {
                return ((BoneTrack) tracks.get(i)).bone;
            }
        }
        return null;
    }

    /**
     * Assumes bitmap mode. Nulling both slots means a later draw needs createBitmap or setBitmap
     * first.
     */
    public void recycleBitmap() {
        if (this.target != null) {
            ((Bitmap) this.target).recycle();
            this.target = null;
            this.canvas = null;
        }
    }

    /**
     * Draws go straight into the caller's bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.target = bitmap;
        this.canvas = new Canvas((Bitmap) this.target);
    }



    /**
     * Records the clip in canvas, then gives each bone track the first binding whose boneName
     * matches without regard to case. That bone is marked visible, and each present curve gets the
     * matching pose array with index 0, 1 or 2 for x, y or z. Bones with no binding keep their
     * previous visible flag. Bindings that match no bone are left unlinked.
     */
    public void applyClip(AnimationClip animationClip) {
        ArrayList clips = (ArrayList) this.canvas;
        clips.add(animationClip);
        ArrayList tracks = (ArrayList) this.target;
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            String boneName = ((BoneTrack) tracks.get(i)).bone.name;
            ModelNode modelNode = ((BoneTrack) tracks.get(i)).bone;
            ArrayList bindings = animationClip.tracks;
            int bindingCount = bindings.size();
            int i2 = 0;
            while (true) {
                if (i2 >= bindingCount) {
                    break;
                }
                BoneBinding boneBinding = (BoneBinding) bindings.get(i2);
                if (boneBinding.boneName.equalsIgnoreCase(boneName)) {
                    boneBinding.bone = modelNode;
                    modelNode.visible = true;
                    Pose pose = modelNode.pose;
                    if (boneBinding.translateX != null) {
                        boneBinding.translateX.output = pose.translation;
                        boneBinding.translateX.index = 0;
                    }
                    if (boneBinding.translateY != null) {
                        boneBinding.translateY.output = pose.translation;
                        boneBinding.translateY.index = 1;
                    }
                    if (boneBinding.translateZ != null) {
                        boneBinding.translateZ.output = pose.translation;
                        boneBinding.translateZ.index = 2;
                    }
                    if (boneBinding.rotateX != null) {
                        boneBinding.rotateX.output = pose.rotation;
                        boneBinding.rotateX.index = 0;
                    }
                    if (boneBinding.rotateY != null) {
                        boneBinding.rotateY.output = pose.rotation;
                        boneBinding.rotateY.index = 1;
                    }
                    if (boneBinding.rotateZ != null) {
                        boneBinding.rotateZ.output = pose.rotation;
                        boneBinding.rotateZ.index = 2;
                    }
                    if (boneBinding.scaleX != null) {
                        boneBinding.scaleX.output = pose.scale;
                        boneBinding.scaleX.index = 0;
                    }
                    if (boneBinding.scaleY != null) {
                        boneBinding.scaleY.output = pose.scale;
                        boneBinding.scaleY.index = 1;
                    }
                    if (boneBinding.scaleZ != null) {
                        boneBinding.scaleZ.output = pose.scale;
                        boneBinding.scaleZ.index = 2;
                    }
                    // Stopping at the first match means later bindings for the same bone are
                    // ignored.
                    break;
                }
                i2++;
            }
        }
        clips.size();
    }

    /**
     * For each visible bone, the transform is updated from the current pose before the pose is
     * restored from restPose. Reversing this order would make the transform see the rest pose.
     * Each update starts from rest, so a channel that no curve writes keeps its rest value.
     */
    public void applyPose() {
        ArrayList tracks = (ArrayList) this.target;
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            BoneTrack boneTrack = (BoneTrack) tracks.get(i);
            if (boneTrack.bone.visible) {
                boneTrack.bone.updateTransform();
                for (int i2 = 0; i2 < 3; i2++) {
                    boneTrack.bone.pose.rotation[i2] = boneTrack.bone.restPose.rotation[i2];
                    boneTrack.bone.pose.translation[i2] = boneTrack.bone.restPose.translation[i2];
                    boneTrack.bone.pose.scale[i2] = boneTrack.bone.restPose.scale[i2];
                }
            }
        }
    }

    /**
     * Needs canvas to be a BillingClient and target a RenderTarget. If the store package is
     * missing or its version is not supported, the connection is cleared, the state is set to 3
     * and billing is turned off.
     */
    public void connect() {
        BillingClient billingClient = (BillingClient) this.canvas;
        RenderTarget renderTarget = (RenderTarget) this.target;
        PendingCallback pendingCallback = new PendingCallback(billingClient, renderTarget);
        BillingRequest billingRequest = new BillingRequest(billingClient.context, billingClient.handler, billingClient.getStorePackage(), billingClient.getStoreAction(), billingClient.signatureKey);
        Context context = billingClient.context;
        boolean connected;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(billingRequest.storePackage, 0);
            // From API 28, getLongVersionCode is used, and its value is truncated to int. Older
            // systems read versionCode.
            if (billingRequest.isSupportedVersion(Build.VERSION.SDK_INT >= 28 ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode)) {
                ResponseListener responseListener = billingRequest.listener = new ResponseListener(billingRequest);
                synchronized (IABReceiver.a) {
                    IABReceiver.b.add(responseListener);
                }
                Intent intent = billingRequest.createIntent();
                // A ping broadcast is sent only after the listener has been added, so a reply can
                // reach it.
                intent.setAction(billingRequest.getAction(".ping"));
                billingRequest.context.sendBroadcast(intent);
                // A WeakReference does not keep the callback alive. If nothing else holds it, it
                // may be collected.
                billingRequest.callbackRef = new WeakReference<>(pendingCallback);
                connected = true;
            } else {
                connected = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            connected = false;
        }
        if (connected) {
            billingClient.connection = billingRequest;
            return;
        }
        billingClient.connection = null;
        BillingClient.setConnectionState(3);
        BillingFlag.billingEnabled = false;
    }
}
