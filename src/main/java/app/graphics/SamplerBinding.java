package app.graphics;

// SamplerBinding: describes a texture sampler in a shader
public final class SamplerBinding {
    // uniform location value
    public int location;

    // texture unit index that this sampler is bound to
    public int unit;
}
