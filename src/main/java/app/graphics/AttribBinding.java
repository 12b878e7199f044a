package app.graphics;

// AttribBinding: describes a vertex attribute in a shader
// As ShaderProgram.addAttribute fills it: type holds the float offset, stride the component count
// and size the byte stride, and Renderer.draw reads them so.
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
