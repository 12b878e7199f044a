// Blur for the 512 x 512 glow buffers: the mean of five samples 1.5 texels apart.
precision mediump float;
uniform sampler2D u_TextureUnit;
varying vec2 v_uv;
void main() {
    float d = 1.5 / 512.0;
    vec4 sum = texture2D(u_TextureUnit, v_uv)
            + texture2D(u_TextureUnit, v_uv + vec2(d, d))
            + texture2D(u_TextureUnit, v_uv + vec2(-d, d))
            + texture2D(u_TextureUnit, v_uv + vec2(d, -d))
            + texture2D(u_TextureUnit, v_uv + vec2(-d, -d));
    gl_FragColor = sum * 0.2;
}
