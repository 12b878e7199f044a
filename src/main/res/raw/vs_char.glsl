// Skinned mesh for ps_normal. Bone i is u_mBlendMatrices[4i..4i+3], the rows of a row-major
// matrix that already holds the model's world transform; each output component is a row dotted
// with the vertex.
attribute vec3 a_Position;
attribute vec3 a_BWeights;
attribute vec3 a_BIndices;
attribute vec3 a_Normal;
attribute vec2 a_TextureCoordinates;
uniform mat4 u_mVxP;
uniform vec4 u_mBlendMatrices[200];
varying vec2 v_uv;
varying vec3 v_normal;
varying vec3 v_worldPos;
vec3 bone(int i, vec4 v) {
    return vec3(dot(v, u_mBlendMatrices[4 * i]), dot(v, u_mBlendMatrices[4 * i + 1]),
            dot(v, u_mBlendMatrices[4 * i + 2]));
}
void main() {
    vec4 p = vec4(a_Position, 1.0);
    vec4 n = vec4(a_Normal, 0.0);
    int b0 = int(a_BIndices.x);
    int b1 = int(a_BIndices.y);
    int b2 = int(a_BIndices.z);
    vec3 world = bone(b0, p) * a_BWeights.x + bone(b1, p) * a_BWeights.y + bone(b2, p) * a_BWeights.z;
    v_normal = bone(b0, n) * a_BWeights.x + bone(b1, n) * a_BWeights.y + bone(b2, n) * a_BWeights.z;
    v_worldPos = world;
    v_uv = a_TextureCoordinates;
    gl_Position = vec4(world, 1.0) * u_mVxP;
}
