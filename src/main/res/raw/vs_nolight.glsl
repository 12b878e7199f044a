// Unlit textured quads and meshes; also the vertex stage of the highlight, fade and final passes.
attribute vec3 a_Position;
attribute vec2 a_TextureCoordinates;
uniform mat4 u_mTransformation;
varying vec2 v_uv;
void main() {
    v_uv = a_TextureCoordinates;
    gl_Position = vec4(a_Position, 1.0) * u_mTransformation;
}
