/*
 * Loads the packaged resources with the game's own classes under Robolectric, with no activity and
 * no GL context. The name prompt layout is inflated, and every raw resource named tex_ or img_ is
 * decoded. Unit models are loaded with a Painter, so that named joints can be found and a walk
 * clip bound. A shared helper builds the Slot each model load takes.
 */
package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.graphics.AnimationClip;
import app.graphics.BoneBinding;
import app.graphics.ModelLoader;
import app.graphics.Painter;
import app.graphics.Slot;
import app.graphics.Texture;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources load through the game's own loaders: layout, textures, images, models and clips. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call opens a new stream; the texture checks read the same resource twice, so each read
     * needs its own stream.
     */
    private InputStream raw(int id) {
        return context.getResources().openRawResource(id);
    }

    /**
     * Builds the Slot that ModelLoader.load takes: weights goes into index, and animated is true
     * only when a Painter is passed as child.
     */
    private static Slot settings(Painter bones, int weights) {
        Slot slot = new Slot();
        slot.index = weights;
        slot.animated = bones != null;
        slot.child = bones;
        slot.withNormals = true;
        return slot;
    }

    @Test
    public void namePromptLayoutHasTheViewsTheDialogLooksUp() {
        View view = LayoutInflater.from(context).inflate(R.layout.get_name_prompt, null);
        // The EditText is the one GameHarness.type fills, so both ids must resolve to these widget
        // types.
        assertTrue(view.findViewById(R.id.userInput) instanceof EditText);
        assertTrue(view.findViewById(R.id.textView) instanceof TextView);
    }

    @Test
    public void everyTextureAndImageDecodes() throws Exception {
        BitmapFactory.Options plain = new BitmapFactory.Options();
        // Turning inScaled off keeps images at their stored pixel size instead of scaling them to
        // the screen density.
        plain.inScaled = false;
        // Resources are found by reflection over the R.raw fields, so a new tex_ or img_ file is
        // checked with no change here.
        for (Field field : R.raw.class.getFields()) {
            String name = field.getName();
            int id = field.getInt(null);
            if (name.startsWith("tex_")) {
                Texture texture = new Texture();
                texture.keepBitmaps = true;
                // The resource name is the failure message, so a failure names the file;
                // loadFromStream must return 1.
                assertEquals(name, 1, texture.loadFromStream(raw(id)));
                assertNotNull(name, Texture.decodeBitmap(raw(id)));
            } else if (name.startsWith("img_")) {
                assertNotNull(name, BitmapFactory.decodeResource(context.getResources(), id, plain));
            }
        }
        // GL uploads need power-of-two sizes; Canvas sources are drawn at the size the code uses.
        Texture pause = new Texture();
        pause.keepBitmaps = true;
        pause.loadFromStream(raw(R.raw.tex_pause));
        assertEquals(128, pause.getBitmap().getWidth());
        Bitmap button = BitmapFactory.decodeResource(context.getResources(), R.raw.img_bgbtn_green, plain);
        assertEquals(256, button.getWidth());
        assertEquals(64, button.getHeight());
    }

    @Test
    public void unitModelsCarryTheJointsTheCodeLooksUpAndClipsBindToThem() {
        Painter soldierBones = new Painter(0);
        ModelLoader soldier = new ModelLoader();
        soldier.load(raw(R.raw.soldier), settings(soldierBones, 3));
        assertNotNull(soldier.findNode("QuickRigCharacter_RightHand"));
        assertEquals(1, soldier.countDrawCalls());
        AnimationClip walk = new AnimationClip();
        walk.load(raw(R.raw.sol_walkgun));
        assertEquals(2, walk.keyframeCount);
        // Applying the clip to the soldier's bones must give its first track a bone.
        soldierBones.applyClip(walk);
        assertNotNull(((BoneBinding) walk.tracks.get(0)).bone);

        // Each row holds a model name followed by the joints it must contain; the name appears
        // only in failure messages, which is why the inner loop starts at 1.
        String[][] joints = {{"cobra", "joint2", "joint3", "joint4", "joint5"}, {"gtank", "top", "pipe", "front", "rear"},
                {"btank01", "top", "pipe", "w01", "w02", "w03", "w04", "w05", "w06", "w07"},
                {"hummer", "joint2", "joint3", "wfront", "wback"}};
        int[] ids = {R.raw.cobra, R.raw.gtank, R.raw.btank01, R.raw.hummer};
        for (int m = 0; m < ids.length; m++) {
            Painter bones = new Painter(0);
            new ModelLoader().load(raw(ids[m]), settings(bones, 3));
            for (int j = 1; j < joints[m].length; j++) {
                assertNotNull(joints[m][0] + " " + joints[m][j], bones.findBone(joints[m][j]));
            }
        }
        ModelLoader robot = new ModelLoader();
        robot.load(raw(R.raw.robot), settings(new Painter(0), 3));
        assertNotNull(robot.findNode("j23"));
        ModelLoader land = new ModelLoader();
        land.load(raw(R.raw.land), settings(new Painter(0), 4));
        assertEquals(1, land.countDrawCalls());
        ModelLoader shadow = new ModelLoader();
        // The shadow loads with no Painter, so it is not animated, and it must still give one draw
        // call.
        shadow.load(raw(R.raw.sol_shadow), settings(null, 3));
        assertEquals(1, shadow.countDrawCalls());
    }
}
