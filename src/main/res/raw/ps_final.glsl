// The scene with the blurred glow added on top.
precision mediump float;
uniform sampler2D u_TextureUnit;
uniform sampler2D u_EffectUnit;
varying vec2 v_uv;
void main() {
    vec4 scene = texture2D(u_TextureUnit, v_uv);
    gl_FragColor = vec4(scene.rgb + texture2D(u_EffectUnit, v_uv).rgb, scene.a);
}
