// Blends the four ground textures by the vertex weights.
precision mediump float;
uniform sampler2D u_TextureUnit1;
uniform sampler2D u_TextureUnit2;
uniform sampler2D u_TextureUnit3;
uniform sampler2D u_TextureUnit4;
varying vec2 v_uv;
varying vec4 v_weights;
varying vec3 v_light;
void main() {
    vec4 color = texture2D(u_TextureUnit1, v_uv) * v_weights.x
            + texture2D(u_TextureUnit2, v_uv) * v_weights.y
            + texture2D(u_TextureUnit3, v_uv) * v_weights.z
            + texture2D(u_TextureUnit4, v_uv) * v_weights.w;
    gl_FragColor = vec4(color.rgb * v_light, 1.0);
}
