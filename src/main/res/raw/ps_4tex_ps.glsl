precision mediump float;
uniform sampler2D u_TextureUnit;
varying vec4 v_color;
varying vec2 v_cell;
void main() {
    gl_FragColor = texture2D(u_TextureUnit, v_cell + gl_PointCoord * 0.5) * v_color;
}
