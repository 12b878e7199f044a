// Lit, textured static mesh. Matrices are row-major, so vectors multiply from the left.
attribute vec3 a_Position;
attribute vec3 a_Normal;
attribute vec2 a_TextureCoordinates;
uniform mat4 u_mWorld;
uniform mat4 u_mVxP;
varying vec2 v_uv;
varying vec3 v_normal;
varying vec3 v_worldPos;
void main() {
    vec4 world = vec4(a_Position, 1.0) * u_mWorld;
    v_worldPos = world.xyz;
    v_normal = (vec4(a_Normal, 0.0) * u_mWorld).xyz;
    v_uv = a_TextureCoordinates;
    gl_Position = world * u_mVxP;
}
