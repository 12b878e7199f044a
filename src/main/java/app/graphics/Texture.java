/*
 * Manages one or more GL textures and, optionally, their decoded bitmaps. These are filled from a
 * given bitmap, an empty allocation or a stream in a custom container. The container holds a magic
 * header, a frame delay and a frame count, then length-prefixed image blobs whose first bytes pass
 * through unscramble before BitmapFactory decodes them. textureCount acts as the loaded guard:
 * each instance loader refuses while it is positive, so release or reset must come before a
 * reload. keepBitmaps decides whether the bitmaps stay in frames for getBitmap and refreshTexture.
 */
package app.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Texture
{
  /**
   * Shared by every decode and changed each time, with inMutable differing between decodeBitmap
   * and loadFromStream, so decodes must not run at the same time.
   */
  public static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
  /**
   * The most bytes of a blob that unscramble changes.
   */
  public static final int clampLimit = 100;
  public boolean keepBitmaps = false;
  public Bitmap[] frames = null;
  public int shownFrame = 0;
  public int handle = -1;
  public int textureCount = 0;
  public int[] glTextures = null;
  public float timeAccum = 0;
  public float frameDelay = 0.041F;
  public int lastFrameCount = 0;

  public static void uploadBitmap(int textureId, Bitmap bmp)
  {
    // Uses linear filtering and repeat wrapping. The binding is reset to 0 afterwards so later GL
    // calls leave this texture alone.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  public static Bitmap decodeBitmap(InputStream in)
  {
    try
    {
      // Bytes 0 to 14 must match the 15-character magic; byte 15 is not checked. The second
      // 16-byte block then overwrites header: its first int must be at most 1, a float sits at
      // offset 8 and the frame count at offset 12.
      byte[] header = new byte[20];
      in.read(header, 0, 16);
      int i = 0;
      while (true)
      {
        if (i >= 15)
        {
          in.read(header, 0, 16);
          if (Engine.readInt32(header, 0) <= 1)
            break;
          in.close();
          return null;
        }
        if ("IS Texture File".charAt(i) != header[i])
        {
          in.close();
          return null;
        }
        i++;
      }
      ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder());
      ((Buffer) bb).position(8);
      bb.getFloat();
      int format = Engine.readInt32(header, 12);
      BitmapFactory.Options opts = decodeOptions;
      opts.inScaled = false;
      opts.inMutable = true;
      opts.inSampleSize = 1;
      // Only single-image streams decode here; any other count returns null without reading
      // further.
      if (format == 1)
      {
        in.read(header, 0, 4);
        int size = Engine.readInt32(header, 0);
        byte[] imgData = new byte[size];
        in.read(imgData, 0, size);
        in.close();
        unscramble(imgData, size);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, size, opts);
        in.close();
        return bitmap;
      }
      in.close();
    }
    catch (IOException e)
    {
    }
    return null;
  }

  public static void unscramble(byte[] data, int length)
  {
    // Only the first min(length, 100) bytes change, and byte arithmetic wraps, so byte 20 loses
    // 400 mod 256, which is 144.
    if (length >= clampLimit)
      length = clampLimit;
    for (int i = 0; i < length; i++)
      data[i] -= (i * i);
  }

  public final void release()
  {
    if (this.textureCount > 0)
      GLES20.glDeleteTextures(this.textureCount, this.glTextures, 0);
    // recycleFrames loops up to textureCount, so it must run before textureCount is cleared.
    if (this.frames != null)
      recycleFrames();
    this.shownFrame = 0;
    this.textureCount = 0;
    this.glTextures = null;
    this.timeAccum = 0;
    this.frameDelay = 0.041F;
    this.lastFrameCount = 0;
  }

  public final void allocateTexture(int width, int height)
  {
    // Creates one empty RGBA texture with clamp-to-edge wrapping, usable as a framebuffer colour
    // attachment. It does nothing when a texture is already loaded, and it leaves textureCount at
    // 0 when GL gives no id.
    if (this.textureCount > 0)
      return;
    this.glTextures = new int[1];
    GLES20.glGenTextures(1, this.glTextures, 0);
    int handle = this.glTextures[0];
    if (handle == 0)
      return;
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    this.textureCount = 1;
  }

  public final int loadBitmap(Bitmap bmp)
  {
    // Returns -10 when already loaded, -8 when GL gives no id and 1 on success. The bitmap goes
    // into frames only with keepBitmaps and is never recycled here.
    if (this.textureCount > 0)
      return -10;
    this.glTextures = new int[1];
    GLES20.glGenTextures(1, this.glTextures, 0);
    int handle = this.glTextures[0];
    if (handle == 0)
      return -8;
    if (this.keepBitmaps)
    {
      this.frames = new Bitmap[1];
      this.frames[0] = bmp;
    }
    uploadBitmap(handle, bmp);
    this.frameDelay = 0.0F;
    this.textureCount = 1;
    return 1;
  }

  public final int loadFromStream(InputStream in)
  {
    // Codes: -10 already loaded, -3 magic mismatch, -14 first int of the second block above 1, -8
    // no GL id or undecodable image, -2 read failure or missing resource, 1 success.
    if (this.textureCount > 0)
      return -10;
    try
    {
      byte[] header = new byte[20];
      in.read(header, 0, 16);
      int i = 0;
      while (true)
      {
        if (i >= 15)
        {
          in.read(header, 0, 16);
          if (Engine.readInt32(header, 0) <= 1)
            break;
          in.close();
          return -14;
        }
        if ("IS Texture File".charAt(i) != header[i])
        {
          in.close();
          return -3;
        }
        i++;
      }
      ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder());
      ((Buffer) bb).position(8);
      this.frameDelay = bb.getFloat();
      int format = Engine.readInt32(header, 12);
      // textureCount is set before allocation so the error paths can delete that many ids. A count
      // of 0 allocates nothing and returns 1 with textureCount still 0.
      this.textureCount = format;
      BitmapFactory.Options opts = decodeOptions;
      opts.inScaled = false;
      opts.inMutable = false;
      opts.inSampleSize = 1;
      if (format != 1)
      {
        this.glTextures = new int[format];
        GLES20.glGenTextures(format, this.glTextures, 0);
        i = 0;
        int size = 20;
        while (i < this.textureCount)
        {
          if (this.glTextures[i] == 0)
          {
            GLES20.glDeleteTextures(this.textureCount, this.glTextures, 0);
            this.textureCount = 0;
            in.close();
            return -8;
          }
          i++;
        }
        this.frames = new Bitmap[this.textureCount];
        for (i = 0; i < this.textureCount; i++)
        {
          in.read(header, 0, 4);
          int dataSize = Engine.readInt32(header, 0);
          // header grows only when a blob exceeds its current size, which is 20 at first, and it
          // is reused for later frames. Blobs of 5000 and then 3000 bytes allocate once.
          if (dataSize > size)
          {
            header = new byte[dataSize];
            size = dataSize;
          }
          in.read(header, 0, dataSize);
          unscramble(header, dataSize);
          this.frames[i] = BitmapFactory.decodeByteArray(header, 0, dataSize, opts);
          if (this.frames[i] == null)
          {
            GLES20.glDeleteTextures(this.textureCount, this.glTextures, 0);
            in.close();
            this.glTextures = null;
            this.textureCount = 0;
            return -8;
          }
          uploadBitmap(this.glTextures[i], this.frames[i]);
        }
        // GL keeps its own copy after upload, so the bitmaps are released unless keepBitmaps asks
        // to keep them.
        if (!keepBitmaps)
          recycleFrames();
      }
      else
      {
        this.glTextures = new int[1];
        GLES20.glGenTextures(1, this.glTextures, 0);
        if (this.glTextures[0] == 0)
        {
          this.textureCount = 0;
          in.close();
          return -8;
        }
        in.read(header, 0, 4);
        int size = Engine.readInt32(header, 0);
        byte[] imgData = new byte[size];
        in.read(imgData, 0, size);
        in.close();
        unscramble(imgData, size);
        this.frames = new Bitmap[1];
        this.frames[0] = BitmapFactory.decodeByteArray(imgData, 0, size, opts);
        if (this.frames[0] == null)
        {
          GLES20.glDeleteTextures(1, this.glTextures, 0);
          this.glTextures = null;
          this.textureCount = 0;
          return -8;
        }
        uploadBitmap(this.glTextures[0], this.frames[0]);
        if (!keepBitmaps)
          recycleFrames();
      }
      in.close();
      return 1;
    }
    catch (IOException e)
    {
      return -2;
    }
    catch (Resources.NotFoundException e)
    {
      return -2;
    }
  }

  public final Bitmap getBitmap()
  {
    // Returns only the first frame, and only while bitmaps are kept and a texture is loaded.
    if (keepBitmaps && this.textureCount > 0)
      return this.frames[0];
    return null;
  }

  /**
   * Forgets the ids without calling glDeleteTextures or touching frames, which lets the loaders
   * accept a new load.
   */
  public final void reset()
  {
    this.textureCount = 0;
    this.glTextures = null;
  }

  public final void recycleFrames()
  {
    if (this.frames == null)
      return;
    for (int i = 0; i < this.textureCount; i++)
    {
      this.frames[i].recycle();
      this.frames[i] = null;
    }
    this.frames = null;
  }

  public final void attachToFramebuffer()
  {
    // Attaches level 0 of the first texture to colour attachment 0 of the bound framebuffer. A
    // texture must have been allocated or loaded first.
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.glTextures[0], 0);
  }

  public final void refreshTexture()
  {
    // Re-uploads the kept bitmap so edits to it reach GL. Textures without kept bitmaps, or with
    // several frames, are left alone.
    if (this.keepBitmaps && this.textureCount == 1)
    {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.glTextures[0]);
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.frames[0], 0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
  }
}
