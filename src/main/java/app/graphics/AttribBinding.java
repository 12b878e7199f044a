package app.graphics;

// AttribBinding: describes a vertex attribute in a shader
public final class AttribBinding {
    // attribute size
    public int size;

    // attribute stride
    public int stride;

    // data type of each component
    public int type;

    // attribute location
    public int location;
}
