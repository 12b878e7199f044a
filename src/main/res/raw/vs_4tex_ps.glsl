// Particles as points, 48 per draw. Vertex a_Index takes centre and size from u_vPos, colour from
// u_vColor, and one of the four cells of a 2 x 2 texture from u_vUV (two particles per entry).
attribute vec3 a_Position;
attribute float a_Index;
uniform mat4 u_mVxP;
uniform vec4 u_vPos[48];
uniform vec4 u_vColor[48];
uniform vec4 u_vUV[24];
varying vec4 v_color;
varying vec2 v_cell;
void main() {
    int i = int(a_Index);
    vec4 particle = u_vPos[i];
    gl_Position = vec4(particle.xyz + a_Position, 1.0) * u_mVxP;
    // The size is in world units; 600 turns it into pixels at distance 1.
    gl_PointSize = particle.w * 600.0 / gl_Position.w;
    v_color = u_vColor[i];
    vec4 uv = u_vUV[i / 2];
    v_cell = (i == 2 * (i / 2)) ? uv.xy : uv.zw;
}
