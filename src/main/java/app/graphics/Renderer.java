/*
 * Holds one material's colors, shininess, shader program and per-slot textures, and draw() pushes
 * them into OpenGL ES 2.0 state before a draw call. draw() first advances animated textures and
 * writes the chosen GL texture id for each slot into Engine.renderContext.texIds. It then makes
 * this renderer the context's current shader, switches program only when needed, and points each
 * attribute into the shared vertex buffer. Next it uploads every uniform by its role, and finally
 * binds each sampler unit to the id stored for it. Matrices, lights, camera and buffers are all
 * read from the shared Engine.renderContext, so they must be set before draw(); put and replace
 * fill the slot list that the first step reads.
 */
package app.graphics;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.util.ArrayList;

public final class Renderer
{
    /**
     * Every color array keeps alpha at index 0 and red, green, blue at 1 to 3; uploads send [1],
     * [2], [3] as x, y, z and [0] as w, so changing the order shifts channels.
     */
    public final float[] diffuseColor;  // [4] → {alpha, r, g, b}
    public final float[] ambientColor;  // [4] → {alpha, r, g, b}
    public final float[] lightColor;    // [4] → {alpha, r, g, b}
    public final float[] fogColor;      // [4] → {alpha, r, g, b}
    /**
     * Sent as the w component of the role 11 uniform, next to the specular color.
     */
    public float shininess;
    /**
     * Must be set before draw(), which reads its program id, attributes, uniforms, samplers and
     * scratch vectors without a null check.
     */
    public ShaderProgram program;

    /**
     * Slot index i is also texture unit i: draw() writes slot i's current id into
     * renderContext.texIds[i], and each sampler reads texIds at its unit.
     */
    public final ArrayList items;       // per-slot textures, entries may be null

    public Renderer()
    {
        // Defaults are opaque black diffuse, opaque 0.8 gray ambient, and all-zero light and fog
        // colors, so role 10 diffuse and role 11 specular stay black until those arrays are
        // changed.
        diffuseColor = new float[4];
        diffuseColor[0] = 1.0f;
        diffuseColor[1] = 0.0f;
        diffuseColor[2] = 0.0f;
        diffuseColor[3] = 0.0f;

        ambientColor = new float[4];
        ambientColor[0] = 1.0f;
        ambientColor[1] = 0.8f;
        ambientColor[2] = 0.8f;
        ambientColor[3] = 0.8f;

        lightColor = new float[4];
        lightColor[0] = 0.0f;
        lightColor[1] = 0.0f;
        lightColor[2] = 0.0f;
        lightColor[3] = 0.0f;

        fogColor = new float[4];
        fogColor[0] = 0.0f;
        fogColor[1] = 0.0f;
        fogColor[2] = 0.0f;
        fogColor[3] = 0.0f;

        shininess = 10.0f;

        items = new ArrayList();
    }

    // =========================================================================
    // Sets item[resId] = tex
    // If resId > current size, no-op (does NOT extend the list).
    // If resId < size, replaces existing entry in-place.
    // If resId == size, appends.
    // =========================================================================
    public void put(int resId, Texture tex)
    {
        // Slots fill in order only. With 2 entries, put(2, t) appends, put(1, t) replaces, and
        // put(5, t) is ignored. A negative resId passes this check and reaches items.set, which
        // throws IndexOutOfBoundsException.
        if (resId > items.size())
            return;

        if (items.size() > resId)
            items.set(resId, tex);
        else
            items.add(resId, tex);
    }

    // =========================================================================
    // Return first item, or null if empty
    // =========================================================================
    public Texture getFirst()
    {
        if (items.size() <= 0)
            return null;
        // The entry itself may be null, since slots may hold null textures.
        return (Texture) items.get(0);
    }

    public void replace(int i, Texture texture)
    {
        // Unlike put, an index equal to the size is ignored rather than appended.
        if (i < 0 || i >= items.size())
            return;

        items.set(i, texture);
    }

    // =========================================================================
    // Binds the shader program, vertex attributes, uniforms and textures
    // =========================================================================
    public void draw()
    {
        int i;
        Texture t;
        UniformBinding ub;
        int remaining;
        int loopCount;
        int cnt;

        // Update texture IDs from animated textures before drawing
        for (i = 0; i < items.size(); i++)
        {
            // renderContext.texIds must have at least items.size() entries, since slot i writes
            // texIds[i].
            t = (Texture) items.get(i);
            // Null or empty slots leave texIds[i] unchanged, so it keeps whatever id an earlier
            // draw wrote there.
            if (t == null || t.textureCount == 0)
                continue;

            if (t.textureCount == 1)
            {
                // A single texture needs no timing, so its id is written directly and the
                // animation fields are left alone.
                Engine.renderContext.texIds[i] = t.glTextures[0];
                continue;
            }

            // Accumulate elapsed time once per frame
            if (Engine.frameCount != t.lastFrameCount)
            {
                // Comparing frame counts means several draws that share one Texture in the same
                // frame add deltaTime to it only once.
                t.timeAccum += Engine.deltaTime;
                t.lastFrameCount = Engine.frameCount;
            }

            // When the accumulated time passes frameDelay, the frame advances and the timer resets
            // to zero, dropping the overshoot. With frameDelay 0.1 and deltaTime 0.016, the sixth
            // frame reaches 0.096 and waits, and the seventh reaches 0.112 and advances; the extra
            // 0.012 is lost.
            if (t.timeAccum > t.frameDelay)
            {
                t.timeAccum = 0.0f;
                if (++t.shownFrame == t.textureCount)
                    t.shownFrame = 0;
            }

            // The increment above wraps only on exact equality, so this modulo covers a shownFrame
            // already past textureCount: shownFrame 5 with 3 textures picks index 2.
            remaining = t.shownFrame;
            if (remaining >= t.textureCount)
                remaining = remaining % t.textureCount;

            Engine.renderContext.texIds[i] = t.glTextures[remaining];
        }

        // Make this renderer current for the material uniforms below
        Engine.renderContext.shader = this;

        // Inverse of the world matrix, filled on first use
        Mat4 tmp = new Mat4();

        // Switch to the shader program unless it is already in use
        if (Engine.renderContext.flags != program.programId)
        {
            // renderContext.flags holds the program id last passed to glUseProgram here, so
            // consecutive draws with the same program skip the call.
            GLES20.glUseProgram(program.programId);
            Engine.renderContext.flags = program.programId;
        }

        // Point every vertex attribute into the shared vertex buffer
        ArrayList attributes = program.attributes;
        cnt = attributes.size();
        for (int ai = 0; ai < cnt; ai++)
        {
            // glVertexAttribPointer reads from the buffer's current position, so va.type acts as
            // the start offset in buffer elements. va.stride is passed as the component count and
            // va.size as the byte stride.
            AttribBinding va = (AttribBinding) attributes.get(ai);
            ((Buffer) Engine.renderContext.vertexBuffer).position(va.type);
            GLES20.glVertexAttribPointer(va.location, va.stride, GLES20.GL_FLOAT, false, va.size,
                    Engine.renderContext.vertexBuffer);
            // Every attribute of the program is enabled; arrays enabled by earlier draws are not
            // disabled here.
            GLES20.glEnableVertexAttribArray(va.location);
        }

        // Iterate uniform binding slots and upload each to the GPU
        ArrayList uniforms = program.uniforms;
        cnt = uniforms.size();
        // mvp records whether tmp already holds the inverted world matrix, so roles 8, 13 and 20
        // invert it at most once per draw, whichever of them comes first.
        boolean mvp = false;
        // The counters restart at zero on each draw, so the first binding of each role always gets
        // the first matching light.
        int directionCounter = 0;
        int ambientCounter = 0;
        int diffuseCounter = 0;
        int specularCounter = 0;
        int pointAmbientCounter = 0;
        int pointDiffuseCounter = 0;
        int pointSpecularCounter = 0;
        int positionCounter = 0;
        Vec3 scratch = program.scratchA;   // world-space or generic Vec3
        Vec3 eye     = program.scratchB;   // eye-space intermediate
        // Each binding of a light role takes the next unused light of its type from
        // sceneLights[0..lightCount), so the order of bindings in program.uniforms must match the order
        // of the lights. Cases 7 and 8 share directionCounter, and cases 12 and 13 share
        // positionCounter, so a program that binds both forms gets the next light for the second
        // binding, not the same light again.
        for (int ui = 0; ui < cnt; ui++)
        {
            ub = (UniformBinding) uniforms.get(ui);
            // The switch has no default, so a role it does not list uploads nothing and that
            // uniform keeps its previous value in the program.
            int role = SwitchMaps.kindOf(ub.type);

            int lightIndex;
            float s;
            boolean found;

            switch(role)
            {
                case 22:
                    GLES20.glUniform1f(ub.location, Engine.renderContext.alpha);
                    break;
                // Role 21 packs the same alpha into x with y fixed at 0.
                case 21:
                    GLES20.glUniform2f(ub.location, Engine.renderContext.alpha, 0.0f);
                    break;
                case 0:
                    // Roles 0 to 2 and 4 upload context matrices as they are; roles 3 and 6
                    // compute a product first.
                    GLES20.glUniformMatrix4fv(ub.location, 1, false, Engine.renderContext.worldMatrix.values, 0);
                    break;
                case 1:
                    GLES20.glUniformMatrix4fv(ub.location, 1, false, Engine.renderContext.viewMatrix.values, 0);
                    break;
                case 2:
                    GLES20.glUniformMatrix4fv(ub.location, 1, false, Engine.renderContext.modelMatrix.values, 0);
                    break;
                case 3:
                    // transformMatrix is reused as the output, so its previous contents are lost.
                    Engine.renderContext.worldMatrix.multiply(
                            Engine.renderContext.mvpMatrix,
                            Engine.renderContext.transformMatrix);
                    GLES20.glUniformMatrix4fv(ub.location, 1, false, Engine.renderContext.transformMatrix.values, 0);
                    break;
                case 4:
                    GLES20.glUniformMatrix4fv(ub.location, 1, false, Engine.renderContext.mvpMatrix.values, 0);
                    break;
                case 5:
                    if(Engine.renderContext.matrices != null) {
                        loopCount = Engine.renderContext.matrixCount;
                        // matrixCount is the number of bone matrices; the cap keeps the loop within
                        // 60 entries.
                        if(loopCount > 60) loopCount = 60;

                        int matrixIndex;
                        // With program.enabled set, each matrix is uploaded on its own at location
                        // ub.location + matrixIndex; otherwise all are packed into matrixCache and
                        // sent in one vec4 array call.
                        if(program.enabled)
                        {
                            for ( matrixIndex = 0; matrixIndex < loopCount; matrixIndex++)
                            {
                                GLES20.glUniformMatrix4fv(ub.location + matrixIndex, 1, false,
                                        Engine.renderContext.matrices[matrixIndex].values, 0);
                            }
                        } else {
                            for ( matrixIndex = 0; matrixIndex < loopCount; matrixIndex++)
                            {
                                float[] src = Engine.renderContext.matrices[matrixIndex].values;
                                System.arraycopy(src, 0, program.matrixCache, matrixIndex * 16, src.length);
                            }
                            // This path packs each matrix as 16 consecutive floats and uploads
                            // matrixVec4Count vec4s, four per matrix. For example, 3 matrices fill
                            // 48 floats, which is 12 vec4s. matrixCache must hold loopCount * 16
                            // floats, which is at most 960.
                            GLES20.glUniform4fv(ub.location, program.matrixVec4Count, program.matrixCache, 0);
                        }
                    }
                    break;
                case 6:
                    // Unlike case 5, this reads matrices[0] with no null check, so matrices must
                    // be set whenever a program binds role 6. transformMatrix is overwritten with the
                    // result.
                    Engine.renderContext.matrices[0].multiply(
                            Engine.renderContext.mvpMatrix,
                            Engine.renderContext.transformMatrix);
                    GLES20.glUniformMatrix4fv(ub.location, 1, false, Engine.renderContext.transformMatrix.values, 0);
                    break;
                case 7:
                    // direction of the next type 3 light
                    loopCount = 0;
                    // The search walks sceneLights in order and counts only type 3 lights; when
                    // the count equals directionCounter, that light is used and the counter
                    // advanced. With light types 3, 1, 3 and directionCounter 1, index 0 is
                    // skipped as match 0 and index 2 is used. If no match is left, nothing is
                    // uploaded.
                    lightIndex = 0;

                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) {
                            break;
                        }

                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];

                        if (sceneLight.lightType == 3) {

                            if (loopCount == directionCounter) {
                                GLES20.glUniform3f(ub.location, sceneLight.rotation.x, sceneLight.rotation.y, sceneLight.rotation.z);
                                directionCounter++;
                                break;
                            }

                            loopCount++;
                        }

                        lightIndex++;
                    }
                    break;

                case 8:
                    // direction of the next type 3 light, transformed and normalized
                    if (!mvp) {
                        // invert the world matrix once per draw
                        Matrix.invertM(tmp.values, 0, Engine.renderContext.worldMatrix.values, 0);
                        mvp = true;
                    }
                    loopCount = 0;
                    lightIndex = 0;
                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) break;
                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];
                        if (sceneLight.lightType == 3) {
                            if (loopCount == directionCounter) {
                                tmp.transformPoint(sceneLight.rotation, scratch, 0.0f);
                                // Normalizing after the transform keeps the direction at unit
                                // length whatever scale the inverted world matrix carries.
                                scratch.normalize();
                                GLES20.glUniform3f(ub.location, scratch.x, scratch.y, scratch.z);
                                directionCounter++;
                                break;
                            }
                            loopCount++;
                        }
                        lightIndex++;
                    }
                    break;

                case 9:
                    loopCount = 0;
                    lightIndex = 0;
                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) {
                            break;
                        }

                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];

                        if (sceneLight.lightType == 3) {

                            if (loopCount == ambientCounter) {

                                // Role 9 multiplies the light's times[1..3] by the material
                                // ambient rgb and uses the material alpha as w. With times {_, 1,
                                // 0.5, 0} and the default ambient, the upload is (0.8, 0.4, 0, 1).
                                // Unlike role 14, running out of lights uploads nothing.
                                s = Engine.renderContext.shader.ambientColor[1];
                                GLES20.glUniform4f(
                                        ub.location,
                                        sceneLight.times[1] * s,
                                        sceneLight.times[2] * Engine.renderContext.shader.ambientColor[2],
                                        sceneLight.times[3] * Engine.renderContext.shader.ambientColor[3],
                                        Engine.renderContext.shader.ambientColor[0]);

                                ambientCounter++;

                                break;
                            }

                            loopCount++;
                        }

                        lightIndex++;
                    }
                    break;
                case 10:
                    //diffuse
                    loopCount = 0;
                    lightIndex = 0;
                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) {
                            break;
                        }

                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];

                        if (sceneLight.lightType == 3) {

                            if (loopCount == diffuseCounter) {
                                // Engine.renderContext.shader is this renderer, set before the
                                // uniform loop, so the material colors come from this object.
                                Renderer renderer = Engine.renderContext.shader;

                                // Role 10 multiplies the material diffuse rgb by the light's
                                // weights[1..3] and uses the diffuse alpha as w.
                                GLES20.glUniform4f(ub.location,
                                        renderer.diffuseColor[1] * sceneLight.weights[1],
                                        renderer.diffuseColor[2] * sceneLight.weights[2],
                                        renderer.diffuseColor[3] * sceneLight.weights[3],
                                        renderer.diffuseColor[0]);

                                diffuseCounter++;

                                break;
                            }

                            loopCount++;
                        }

                        lightIndex++;
                    }
                    break;

                case 11:
                    //specular color
                    loopCount = 0;
                    lightIndex = 0;
                    while (true) {
                        Renderer renderer;

                        if (lightIndex >= Engine.renderContext.lightCount) {
                            break;
                        }

                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];

                        if (sceneLight.lightType == 3) {

                            if (loopCount == specularCounter) {
                                renderer = Engine.renderContext.shader;

                                // Role 11 multiplies fogColor rgb by the light's values[1..3] and
                                // puts shininess in w, so a shader gets color and exponent in one
                                // vec4.
                                GLES20.glUniform4f(ub.location,
                                        renderer.fogColor[1] * sceneLight.values[1],
                                        renderer.fogColor[2] * sceneLight.values[2],
                                        renderer.fogColor[3] * sceneLight.values[3],
                                        renderer.shininess);

                                specularCounter++;

                                break;
                            }

                            loopCount++;
                        }

                        lightIndex++;
                    }
                    break;
                case 12:
                    // position of the next type 1 light
                    loopCount = 0;
                    lightIndex = 0;
                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) {
                            break;
                        }

                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];

                        if (sceneLight.lightType == 1) {

                            if (loopCount == positionCounter) {
                                // The position is sent untransformed, with w fixed at 1.
                                GLES20.glUniform4f(ub.location,
                                        sceneLight.position.x, sceneLight.position.y, sceneLight.position.z,
                                        1.0f);
                                positionCounter++;

                                break;
                            }

                            loopCount++;
                        }

                        lightIndex++;
                    }
                    break;
                case 13:
                    // position of the next type 1 light, transformed
                    if (!mvp) {
                        // invert the world matrix once per draw
                        Matrix.invertM(tmp.values, 0, Engine.renderContext.worldMatrix.values, 0);
                        mvp = true;
                    }

                    loopCount = 0;
                    lightIndex = 0;
                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) {
                            break;
                        }

                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];

                        if (sceneLight.lightType == 1) {

                            if (loopCount == positionCounter)
                            {
                                // Unlike role 12, the position goes through the inverted world
                                // matrix before upload.
                                tmp.transformPoint(sceneLight.position, eye, 1.0f);

                                GLES20.glUniform4f(ub.location,
                                        eye.x, eye.y, eye.z,
                                        1.0f);
                                positionCounter++;
                                break;
                            }
                            loopCount++;
                        }
                        lightIndex++;
                    }
                    break;
                case 14:
                    // ambient of the next type 1 light, black if there is none
                    found = false;
                    loopCount = 0; lightIndex = 0;
                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) break;
                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];
                        if (sceneLight.lightType == 1) {
                            if (loopCount == pointAmbientCounter) {
                                // Same products as role 9, but drawn from type 1 lights with their
                                // own counter.
                                GLES20.glUniform4f(ub.location,
                                        sceneLight.times[1] * Engine.renderContext.shader.ambientColor[1],
                                        sceneLight.times[2] * Engine.renderContext.shader.ambientColor[2],
                                        sceneLight.times[3] * Engine.renderContext.shader.ambientColor[3],
                                        Engine.renderContext.shader.ambientColor[0]);
                                pointAmbientCounter++;
                                found = true;
                                break;
                            }
                            loopCount++;
                        }
                        lightIndex++;
                    }
                    // The black fallback means this uniform is written on every draw even when the
                    // scene has fewer type 1 lights than bindings, so no stale value from an
                    // earlier draw remains.
                    if (!found)
                        GLES20.glUniform4f(ub.location, 0.0f, 0.0f, 0.0f, 1.0f);
                    break;

                case 15:
                    //light diffuse mat
                    found = false;
                    loopCount = 0;
                    lightIndex = 0;
                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) {
                            break;
                        }

                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];

                        if (sceneLight.lightType == 1) {

                            if (loopCount == pointDiffuseCounter) {
                                // Same products as role 10, drawn from type 1 lights with their
                                // own counter and a black fallback.
                                GLES20.glUniform4f(ub.location,
                                        sceneLight.weights[1] * Engine.renderContext.shader.diffuseColor[1],
                                        sceneLight.weights[2] * Engine.renderContext.shader.diffuseColor[2],
                                        sceneLight.weights[3] * Engine.renderContext.shader.diffuseColor[3],
                                        Engine.renderContext.shader.diffuseColor[0]);

                                pointDiffuseCounter++;
                                found = true;
                                break;
                            }

                            loopCount++;
                        }

                        lightIndex++;
                    }
                    if (!found)
                        GLES20.glUniform4f(ub.location, 0.0f, 0.0f, 0.0f, 1.0f);
                    break;

                case 16:
                    // specular of the next type 1 light, black if there is none
                    found = false;
                    loopCount = 0;
                    lightIndex = 0;
                    while (true) {
                        if (lightIndex >= Engine.renderContext.lightCount) {
                            break;
                        }

                        Light sceneLight = Engine.renderContext.sceneLights[lightIndex];

                        if (sceneLight.lightType == 1) {

                            if (loopCount == pointSpecularCounter) {
                                // Same rgb products as role 11 from type 1 lights, but w is fixed
                                // at 1 instead of shininess.
                                GLES20.glUniform4f(ub.location,
                                        sceneLight.values[1] * Engine.renderContext.shader.fogColor[1],
                                        sceneLight.values[2] * Engine.renderContext.shader.fogColor[2],
                                        sceneLight.values[3] * Engine.renderContext.shader.fogColor[3],
                                        1.0f);

                                pointSpecularCounter++;
                                found = true;
                                break;
                            }

                            loopCount++;
                        }

                        lightIndex++;
                    }
                    if (!found)
                        GLES20.glUniform4f(ub.location, 0.0f, 0.0f, 0.0f, 1.0f);
                    break;

                case 18:
                    // Unlike roles 9 to 16, this color is the material's own lightColor and does
                    // not depend on any scene light.
                    GLES20.glUniform4f(ub.location,
                            Engine.renderContext.shader.lightColor[1],
                            Engine.renderContext.shader.lightColor[2],
                            Engine.renderContext.shader.lightColor[3],
                            Engine.renderContext.shader.lightColor[0]);
                    break;
                case 19:
                    // camera position
                    scratch.copy(Engine.renderContext.camera.eye);
                    // The eye position is sent as is, without the world inverse that role 20
                    // applies.
                    GLES20.glUniform3f(ub.location, scratch.x, scratch.y, scratch.z);
                    break;
                case 17:
                    // Role 17 is a constant vector, uploaded the same on every draw.
                    GLES20.glUniform4f(ub.location, 0.0f, 1.0f, 0.0f, 0.0f);
                    break;
                case 20:
                    // camera position, transformed
                    if (!mvp) {
                        // invert the world matrix once per draw
                        Matrix.invertM(tmp.values, 0, Engine.renderContext.worldMatrix.values, 0);
                        mvp = true;
                    }
                    scratch.copy(Engine.renderContext.camera.eye);
                    // The eye copy in scratch is transformed by the inverted world matrix into
                    // eye, and that result is uploaded.
                    tmp.transformPoint(scratch, eye, 1.0f);
                    GLES20.glUniform3f(ub.location, eye.x, eye.y, eye.z);
                    break;
            }
        }

        ArrayList samplers = program.samplers;
        cnt = samplers.size();
        for (int i1 = 0; i1 < cnt; i1++)
        {
            SamplerBinding sb = (SamplerBinding) samplers.get(i1);
            // Each sampler's unit picks both the GL texture unit and the texIds entry bound to it,
            // so the texture in slot n feeds the sampler on unit n.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + sb.unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Engine.renderContext.texIds[sb.unit]);
            // The sampler uniform is set to the unit number itself, not the texture id.
            GLES20.glUniform1i(sb.location, sb.unit);
        }
    }
}
