/*
 * Shared static state for the graphics package: one render-state object, scratch matrices and
 * vectors, the host activity and the per-frame time step. It also has helpers for framebuffers,
 * interleaved vertex offsets, little-endian ints and raw resources. The resource helpers
 * dereference activity, so it must be assigned before they run. The scratch objects are single
 * shared instances, so code that fills them must not run at the same time.
 */
package app.graphics;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.novinsheed.mpa3.GameActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class Engine
{
  public static final RenderState renderContext = new RenderState();
  /**
   * ModelNode.updateTransform overwrites viewMatrix, projMatrix and tmpMatrix through tmpMatrix3
   * as scratch, so none of them keeps a value across that call.
   */
  public static final Mat4 viewMatrix = new Mat4();
  public static final Mat4 projMatrix = new Mat4();
  public static final Mat4 tmpMatrix = new Mat4();
  public static final Mat4 tmpMatrix2 = new Mat4();
  public static final Mat4 tmpMatrix3 = new Mat4();
  public static final Mat4 tmpMatrix4 = new Mat4();
  public static final Vec3 tmpVecA = new Vec3();
  public static final Vec3 tmpVecB = new Vec3();
  public static final Vec3 tmpVecC = new Vec3();
  public static final Vec3 tmpVecD = new Vec3();
  public static final Vec3 scratchVec = new Vec3();
  public static final Vec3 lightVec = new Vec3();
  public static GameActivity activity;
  /**
   * Because this starts at 0, the first updateDeltaTime sees a huge gap, which the 0.04 cap turns
   * into 0.04.
   */
  public static long lastFrameTime = 0L;
  public static float deltaTime = 1 /100.0F;
  public static float smoothedDelta = 1/100.0F;

  public static int frameCount;

  static
  {
    renderContext.mvpMatrix = new Mat4();
    renderContext.transformMatrix = new Mat4();
    renderContext.texIds = new int[8];
    renderContext.flags = -1;
  }

  //获取系统时间，计算时间差，得到最新的 deltaTime（上限 0.04 秒）
  public static void updateDeltaTime()
  {
    long curTime = System.currentTimeMillis();
    long elapsed = curTime - lastFrameTime;
    // When the clock has not advanced or went backwards, elapsed becomes 0 and lastFrameTime is
    // kept, so that frame gets a zero step. Example: a 70 ms gap gives 0.07, which is capped to
    // 0.04.
    if (elapsed > 0)
    {
      lastFrameTime = curTime;
    }
    else
    {
      elapsed = 0L;
    }
    deltaTime = elapsed / 1000.0F;
    if (deltaTime > 0.04F)
      deltaTime = 0.04F;
    smoothedDelta = deltaTime;
  }

  //创建帧缓冲，纹理作为颜色附件，可选附加深度渲染缓冲；失败返回 -1
  public static int createFramebuffer(int depthBuffer, Texture tex)
  {
    int[] fboArray = new int[1];
    GLES20.glGenFramebuffers(1, fboArray, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboArray[0]);
    // tex must already hold a GL texture, since attachToFramebuffer reads its first id.
    tex.attachToFramebuffer();
    if (depthBuffer > 0)
    {
      // A positive depthBuffer becomes the depth attachment.
      GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer);
    }
    int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    // The default framebuffer is bound again on both outcomes, so callers must bind the returned
    // id themselves.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
    {
      GLES20.glDeleteFramebuffers(1, fboArray, 0);
      return -1;
    }
    return fboArray[0];
  }

  public static InputStream openResource(int rawResId)
  {
    // The returned stream belongs to the caller, who must close it.
    Resources res = activity.getResources();
    return res.openRawResource(rawResId);
  }

  //根据属性标志计算指定属性在顶点中的字节偏移
  public static int attributeOffset(int formatBits, int attributeBit)
  {
    // Position takes 12 bytes and only the first of 0x2, 0x4, 0x8 counts. Attrib 0x32 with
    // attributeBit 64: 20, plus 8 for 0x10, plus 12 for 0x20, gives 40.
    if (attributeBit == 1)
      return 0;
    if (attributeBit == 2 || attributeBit == 4 || attributeBit == 8)
      return 12;
    int size = 12;
    if ((formatBits & 0x2) > 0)
      size = 20;
    else if ((formatBits & 0x4) > 0)
      size = 24;
    else if ((formatBits & 0x8) > 0)
      size = 28;

    if (attributeBit == 16)
      return size;
    // The size of the 0x10 block depends on which of 0x2, 0x4 or 0x8 is set, and nothing is added
    // without one of them. Example: 0x4 | 0x10 | 0x20 with attributeBit 32 gives 24 + 12 = 36.
    if (((formatBits & 0x2) > 0) && ((formatBits & 0x10) > 0))
      size += 8;
    else if (((formatBits & 0x4) > 0) && ((formatBits & 0x10) > 0))
      size += 12;
    else if (((formatBits & 0x8) > 0) && ((formatBits & 0x10) > 0))
      size += 16;

    if (attributeBit == 32)
      return size;
    if ((formatBits & 0x20) > 0)
      size += 12;
    if (attributeBit == 64)
      return size;
    if ((formatBits & 0x40) > 0)
      size += 4;
    if (attributeBit == 128)
      return size;
    if ((formatBits & 0x80) > 0)
      size += 16;
    if (attributeBit == 256)
      return size;
    if ((formatBits & 0x100) > 0)
      size += 8;
    if (attributeBit == 512)
      return size;
    if ((formatBits & 0x200) > 0)
      size += 8;
    if (attributeBit == 1024)
      return size;
    if ((formatBits & 0x400) > 0)
      size += 12;
    if (attributeBit == 2048)
      return size;
    if ((formatBits & 0x800) > 0)
      size += 12;
    if (attributeBit == 4096)
      return size;
    if ((formatBits & 0x1000) > 0)
      size += 12;

    // Any attributeBit not tested above, such as 0, reaches this line and gets the total size of
    // every present attribute.
    return size;
  }

  //按小端序从 byte[] 读取 int
  public static int readInt32(byte[] data, int offset)
  {
    // Masking after each shift drops the sign bits of Java's signed bytes, so bytes FF 00 00 00
    // give 255. offset + 3 must be inside data.
    int b0 = data[offset] & 0xFF;
    int b1 = (data[offset + 1] << 8) & 0xFF00;
    int b2 = (data[offset + 2] << 16) & 0xFF0000;
    int b3 = (data[offset + 3] << 24) & 0xFF000000;
    return b3 | b2 | b1 | b0;
  }

  public static String readRawText(int resId)
  {
    StringBuilder builder = new StringBuilder();
    String line;

    try
    {
      Resources res = activity.getResources();
      InputStream inputStream = res.openRawResource(resId);
      InputStreamReader inputReader = new InputStreamReader(inputStream);
      try (BufferedReader bufferReader = new BufferedReader(inputReader))
      {
        while ((line = bufferReader.readLine()) != null)
        {
          builder.append(line);
          builder.append('\n');
        }
      }
    }
    catch (IOException e)
    {
      // A read failure or a missing resource yields null, never partial text.
      return null;
    }
    catch (Resources.NotFoundException e)
    {
      return null;
    }
    return builder.toString();
  }
}
