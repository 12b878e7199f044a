package app.graphics;

import android.opengl.GLES20;

import java.util.ArrayList;

// ShaderProgram: links shaders and manages uniform/attribute bindings.
public final class ShaderProgram {
    // array list of vertex attribute bindings
    public final ArrayList attributes;

    // fragment shader
    public Shader fragmentShader;

    // flag to indicate if the program is enabled
    public boolean enabled;

    // flag to indicate if the program has been linked
    public boolean linked;

    // GL program handle
    public int programId;

    // array list of texture sampler bindings
    public final ArrayList samplers;

    // scratch vector (1)
    public final Vec3 scratchA;

    // scratch vector (2)
    public final Vec3 scratchB;

    // array list of uniform bindings
    public final ArrayList uniforms;

    // vertex shader
    public Shader vertexShader;

    public float[] matrixCache;

    public int matrixVec4Count;

    public ShaderProgram() {
        this.programId = 0;
        this.linked = false;
        this.enabled = true;
        this.uniforms = new ArrayList();
        this.attributes = new ArrayList();
        this.samplers = new ArrayList();
        this.scratchA = new Vec3();
        this.scratchB = new Vec3();
        this.matrixCache = null;
        this.matrixVec4Count = 0;
    }

    // link vertex and fragment shaders into a program
    public final void link(Shader vert, Shader frag) {
        // already linked?
        if (this.linked) {
            return;
        }

        // create program
        int program = GLES20.glCreateProgram();
        this.programId = program;
        // A creation failure leaves programId at 0 and linked false.
        if (program == 0) {
            return;
        }

        // attach shaders
        GLES20.glAttachShader(program, vert.handle);
        GLES20.glAttachShader(this.programId, frag.handle);

        // link program
        GLES20.glLinkProgram(this.programId);

        // check link status 
        int[] status = new int[1];
        GLES20.glGetProgramiv(this.programId, GLES20.GL_LINK_STATUS, status, 0);

        // failed?
        if (status[0] == 0) {
            // After a failed link, programId still holds the deleted handle and linked stays
            // false, so a later call creates a fresh program.
            GLES20.glDeleteProgram(this.programId);
            return;
        }

        // store shader
        this.vertexShader = vert;
        this.fragmentShader = frag;
        this.linked = true;
    }

    // release program
    public final void release() {
        // still linked?
        if (this.linked) {
            // delete program
            GLES20.glDeleteProgram(this.programId);

            // clear
            this.linked = false;
            this.programId = 0;
            // Bindings are cleared because their locations belong to the deleted program.
            this.attributes.clear();
            ArrayList arrayList = this.uniforms;
            arrayList.clear();
            this.samplers.clear();
        }
    }

    // add vertex attribute
    public final void addAttribute(String name, int type, int stride, int size) {
        // get location
        int loc = GLES20.glGetAttribLocation(this.programId, name);

        // check attribute location
        if (loc < 0 || loc == GLES20.GL_INVALID_VALUE || loc == GLES20.GL_INVALID_OPERATION) {
            return;
        }

        // create binding
        AttribBinding binding = new AttribBinding();
        binding.size = size;
        binding.stride = stride;
        binding.type = type;
        binding.location = loc;
        this.attributes.add(binding);
    }

    // add texture sampler
    public final void addSampler(int type, String uniformName) {
        // find sampler
        int location = GLES20.glGetUniformLocation(this.programId, uniformName);
        if (location < 0 || location == GLES20.GL_INVALID_VALUE || location == GLES20.GL_INVALID_OPERATION) {
            return;
        }

        // create binding 
        SamplerBinding binding = new SamplerBinding();
        binding.location = location;
        // The first argument is stored as the texture unit.
        binding.unit = type;
        this.samplers.add(binding);
    }

    // add uniform
    public final void addUniform(int type, String name) {
        int location = GLES20.glGetUniformLocation(this.programId, name);
        if (location < 0 || location == GLES20.GL_INVALID_VALUE || location == GLES20.GL_INVALID_OPERATION) {
            return;
        }

        // create binding
        UniformBinding binding = new UniformBinding();
        binding.type = type;
        binding.location = location;
        this.uniforms.add(binding);
    }

    // get location of uniform
    public final int getUniformLocation(String name) {
        int location = GLES20.glGetUniformLocation(this.programId, name);
        if (location < 0 || location == GLES20.GL_INVALID_VALUE || location == GLES20.GL_INVALID_OPERATION) {
            // Returns -5 when the name is not found, not -1.
            return -5;
        }
        return location;
    }
}
