package app.graphics;

// UniformBinding: describes a uniform variable in a shader program
public final class UniformBinding {
    // uniform data type
    public int type;

    // uniform location value
    public int location;
}
