// Keeps only the pixels whose brightest channel reaches the threshold.
precision mediump float;
uniform sampler2D u_TextureUnit;
uniform float u_threshold;
varying vec2 v_uv;
void main() {
    vec4 color = texture2D(u_TextureUnit, v_uv);
    float brightness = max(color.r, max(color.g, color.b));
    gl_FragColor = color * step(u_threshold, brightness);
}
