// Ground: weight k of a vertex is the share of texture k (the loader's data puts index k in
// slot k). Lighting is per vertex.
attribute vec3 a_Position;
attribute vec4 a_BWeights;
attribute vec4 a_BIndices;
attribute vec3 a_Normal;
attribute vec2 a_TextureCoordinates;
uniform mat4 u_mTransformation;
uniform vec3 u_vLightDir;
uniform vec4 u_vDLDiffuseColor;
uniform vec4 u_vDLAmbientColor;
varying vec2 v_uv;
varying vec4 v_weights;
varying vec3 v_light;
void main() {
    float diffuse = max(dot(normalize(a_Normal), -normalize(u_vLightDir)), 0.0);
    v_light = u_vDLAmbientColor.rgb + u_vDLDiffuseColor.rgb * diffuse;
    v_weights = a_BWeights;
    v_uv = a_TextureCoordinates;
    gl_Position = vec4(a_Position, 1.0) * u_mTransformation;
}
