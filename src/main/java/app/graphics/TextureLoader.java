package app.graphics;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;

// TextureLoader: handles loading and managing textures (bitmaps and from resources)
public abstract class TextureLoader {
    public static final ArrayList bitmapTextures = new ArrayList();

    // list of loaded textures
    public static final ArrayList loadedTextures = new ArrayList();

    // load a texture from a resource id and register it
    public static Texture loadFromResource(int id, boolean flip) {
        ArrayList arrayList = loadedTextures;
        arrayList.size();

        // create new texture
        Texture texture = new Texture();
        // The flip argument only sets keepBitmaps.
        texture.keepBitmaps = flip;
        texture.handle = id;

        // load texture from input stream
        InputStream inputStream = Engine.activity.getResources().openRawResource(id);
        // On failure nothing is registered and null is returned.
        if (inputStream == null || texture.loadFromStream(inputStream) < 1) {
            return null;
        }

        arrayList.add(texture);
        return texture;
    }

    // load and register a texture from a bitmap
    public static Texture createFromBitmap(Bitmap bitmap) {
        Texture texture = new Texture();
        // Bitmap-created textures always keep their bitmaps.
        texture.keepBitmaps = true;
        if (texture.loadBitmap(bitmap) < 1) {
            return null;
        }
        loadedTextures.add(texture);
        return texture;
    }

    // release a texture object and remove it from the loaded textures list
    public static void release(Texture texture) {
        ArrayList arrayList = loadedTextures;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            // Matches by identity and handles only the first occurrence. A texture that is not in
            // the list is neither released nor removed.
            if (texture == arrayList.get(i)) {
                texture.release();
                arrayList.remove(i);
                return;
            }
        }
    }
}
