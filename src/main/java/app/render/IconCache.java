/*
 * Builds 512×512 unit icons and keeps them as textures so that a request seen before reuses its
 * texture instead of being painted again. getCachedSprite turns a unit's count into a level from 1
 * to 16 and packs the item data into a key and the unit into a seed. It then searches entries for
 * a match and, on a miss, calls paintIcon. paintIcon layers a military background chosen by level,
 * an overlay chosen by kind, and up to two card icons. The source bitmaps are decoded once into
 * static fields and shared by every later paint. releaseAll frees the cached textures but keeps
 * those bitmaps.
 */
package app.render;

import android.graphics.Bitmap;
import app.graphics.Engine;
import app.graphics.Painter;
import app.graphics.Texture;
import app.graphics.SwitchMaps;
import com.novinsheed.mpa3.R;

import java.util.ArrayList;

public abstract class IconCache {
    /**
     * Raw list of CacheEntry objects, searched linearly and appended on every miss; nothing is
     * removed except by releaseAll.
     */
    public static final ArrayList entries = new ArrayList();
    /**
     * Lazily filled per level, index level - 1. It must be assigned an array of at least 16 slots
     * before the first paintIcon call.
     */
    public static Bitmap[] militaryIcons;
    public static Bitmap soldiersTex;
    public static Bitmap mineTex;
    public static Bitmap hummerTex;
    public static Bitmap gtankTex;
    public static Bitmap darkenerTex;
    public static Bitmap railTex;
    public static Bitmap wheelTex;
    public static Bitmap missileTex;
    public static Bitmap cobraTex;
    public static Bitmap robotTex;

    /**
     * Releases every cached entry's texture so the GPU copies go away. The decoded static bitmaps
     * are left in place for the next paint.
     */
    public static void releaseAll() {
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            ((CacheEntry) entries.get(i)).icon.release();
        }
        // Emptying the list forces the next getCachedSprite call for any key to paint a new icon.
        entries.clear();
    }

    /**
     * Returns a painter holding the finished 512×512 bitmap. The caller owns the painter and must
     * recycle its bitmap. The level must lie in 1..16, otherwise indexing militaryIcons fails.
     */
    public static Painter paintIcon(int kind, int level, long key, long seed) {
        Painter painter = new Painter(2);
        int[] keyFields = new int[6];
        int[] seedFields = new int[6];
        GameEngine.unpackFields(key, keyFields);
        GameEngine.unpackFields(seed, seedFields);
        painter.createBitmap(512, 512);
        painter.clearBitmap();
        // Each level's background is decoded only the first time that level is painted, then kept
        // for all later icons.
        if (militaryIcons[level - 1] == null) {
            Bitmap bitmap = null;
            switch (level) {
                case 1: {
                    int resId = R.raw.tex_military01;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 2: {
                    int resId = R.raw.tex_military02;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 3: {
                    int resId = R.raw.tex_military03;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 4: {
                    int resId = R.raw.tex_military04;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 5: {
                    int resId = R.raw.tex_military05;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 6: {
                    int resId = R.raw.tex_military06;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 7: {
                    int resId = R.raw.tex_military07;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 8: {
                    int resId = R.raw.tex_military08;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 9: {
                    int resId = R.raw.tex_military09;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 10: {
                    int resId = R.raw.tex_military10;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 11: {
                    int resId = R.raw.tex_military11;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 12: {
                    int resId = R.raw.tex_military12;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 13: {
                    int resId = R.raw.tex_military13;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 14: {
                    int resId = R.raw.tex_military14;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 15: {
                    int resId = R.raw.tex_military15;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
                case 16: {
                    int resId = R.raw.tex_military16;
                    bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId));
                    break;
                }
            }
            // A level outside 1..16 never reaches here, because the militaryIcons lookup above
            // fails first.
            militaryIcons[level - 1] = bitmap;
        }
        // The background fills the left 358 px of the full 512 px height. The overlays below are
        // drawn on top of it along the bottom edge.
        painter.drawScaledBitmap(militaryIcons[level - 1], 0, 0, 358, 512);
        // The overlay is chosen by the category of the kind. Category 8 stacks three bitmaps, and
        // any category not listed draws no overlay.
        switch (SwitchMaps.category(kind)) {
            case 1:
            case 2:
            case 3:
            case 5: {
                if (soldiersTex == null) {
                    soldiersTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_soldiers));
                }
                painter.drawScaledBitmap(soldiersTex, 0, 334, 512, 178);
                break;
            }
            case 4: {
                if (mineTex == null) {
                    mineTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_mine));
                }
                painter.drawScaledBitmap(mineTex, 0, 375, 349, 137);
                break;
            }
            case 6: {
                if (hummerTex == null) {
                    hummerTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_hummer));
                }
                painter.drawScaledBitmap(hummerTex, 0, 332, 512, 180);
                break;
            }
            case 7: {
                if (gtankTex == null) {
                    gtankTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_gtank));
                }
                painter.drawScaledBitmap(gtankTex, 0, 360, 512, 152);
                break;
            }
            case 8: {
                if (darkenerTex == null) {
                    darkenerTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_darkener));
                }
                if (railTex == null) {
                    railTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_rail));
                }
                if (wheelTex == null) {
                    wheelTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_wheel01));
                }
                // Drawn in order: the darkener band first, then the rail below it, then the wheel
                // in the bottom-right 174 px square over both.
                painter.drawScaledBitmap(darkenerTex, 0, 384, 400, 74);
                painter.drawScaledBitmap(railTex, 0, 460, 450, 52);
                painter.drawScaledBitmap(wheelTex, 338, 338, 174, 174);
                break;
            }
            case 9: {
                if (missileTex == null) {
                    missileTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_missile));
                }
                painter.drawScaledBitmap(missileTex, 310, 431, 202, 81);
                break;
            }
            case 10: {
                if (cobraTex == null) {
                    cobraTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_cobra));
                }
                painter.drawScaledBitmap(cobraTex, 0, 429, 512, 83);
                break;
            }
            case 11: {
                if (robotTex == null) {
                    robotTex = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_robot));
                }
                painter.drawScaledBitmap(robotTex, 0, 400, 293, 112);
            }
        }
        // Kind 5 gets no card icons, so its image depends only on kind and level. This is why
        // getCachedSprite matches kind 5 on level alone.
        if (kind != 5) {
            CardRenderer.drawCardIcon(painter, keyFields[0], keyFields[1], keyFields[2], keyFields[3], keyFields[4], keyFields[5], 364, 180, 146);
            // The seed icon is drawn only when its first unpacked field is positive. It differs
            // from the key icon only in the 18 argument, which the key icon passes as 180.
            if (seedFields[0] > 0) {
                CardRenderer.drawCardIcon(painter, seedFields[0], seedFields[1], seedFields[2], seedFields[3], seedFields[4], seedFields[5], 364, 18, 146);
            }
        }
        return painter;
    }

    /**
     * Returns the cached texture for this item and unit, painting and caching a new one on a miss.
     * Repeated calls with equal inputs return the same Texture instance.
     */
    public static Texture getCachedSprite(BackgroundState itemData, Sprite state) {
        // Maps count to a level. For example, count 10 gives 1, 45 gives 4, 51 gives 5 (51 / 10),
        // 73 gives 7, and 200 gives 20, which the clamp below caps at 16.
        int level = state.count <= 14 ? 1 : state.count <= 27 ? 2 : state.count <= 39 ? 3 : state.count <= 50 ? 4 : state.count / 10;
        // The cap keeps the level inside the 16 background slots that paintIcon can index.
        if (level > 16) {
            level = 16;
        }
        // The key packs the six item fields and the seed packs the unit state. Outside kind 5,
        // both must match exactly for a hit.
        long key = GameEngine.packFields(itemData.firstLevel, itemData.secondLevel, itemData.thirdLevel, itemData.fourthLevel, itemData.fifthLevel, itemData.emblem);
        long seed = GameEngine.packState(state);
        int size = entries.size();
        // A linear scan, so the lookup cost grows with the number of distinct icons cached since
        // the last releaseAll.
        for (int i = 0; i < size; ++i) {
            CacheEntry cacheEntry = (CacheEntry) entries.get(i);
            // Kind 5 matches on level alone; kinds 2, 3, 4 and 6 share one icon
            if (state.kind == 5 && state.kind == cacheEntry.kind ? level == cacheEntry.level : ((state.kind == 2 || state.kind == 4 || state.kind == 3 || state.kind == 6) && (cacheEntry.kind == 2 || cacheEntry.kind == 4 || cacheEntry.kind == 3 || cacheEntry.kind == 6) || state.kind == cacheEntry.kind) && level == cacheEntry.level && key == cacheEntry.key && seed == cacheEntry.seed) {
                return cacheEntry.icon;
            }
        }
        CacheEntry cacheEntry = new CacheEntry();
        Painter painter = IconCache.paintIcon(state.kind, level, key, seed);
        cacheEntry.icon = new Texture();
        cacheEntry.icon.keepBitmaps = false;
        // The bitmap must be uploaded before recycling, because loadBitmap reads painter.target.
        // Reversing the order would hand it a recycled bitmap.
        cacheEntry.icon.loadBitmap((Bitmap) painter.target);
        painter.recycleBitmap();
        cacheEntry.kind = state.kind;
        cacheEntry.level = level;
        cacheEntry.key = key;
        cacheEntry.seed = seed;
        // The entry stores the unit's own kind, so a later request with another kind from the
        // 2/3/4/6 group reuses this icon.
        entries.add(cacheEntry);
        return cacheEntry.icon;
    }
}
