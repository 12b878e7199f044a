// Directional light: ambient plus diffuse (Lambert) on the texture, plus specular (w = shininess).
precision mediump float;
uniform sampler2D u_TextureUnit;
uniform vec3 u_vLightDir;
uniform vec4 u_vDLDiffuseColor;
uniform vec4 u_vDLAmbientColor;
uniform vec4 u_vDLSpecularColor;
uniform vec3 u_vEye;
varying vec2 v_uv;
varying vec3 v_normal;
varying vec3 v_worldPos;
void main() {
    vec4 tex = texture2D(u_TextureUnit, v_uv);
    vec3 n = normalize(v_normal);
    vec3 toLight = -normalize(u_vLightDir);
    float diffuse = max(dot(n, toLight), 0.0);
    vec3 halfway = normalize(toLight + normalize(u_vEye - v_worldPos));
    float specular = pow(max(dot(n, halfway), 0.0), u_vDLSpecularColor.w);
    vec3 color = tex.rgb * (u_vDLAmbientColor.rgb + u_vDLDiffuseColor.rgb * diffuse)
            + u_vDLSpecularColor.rgb * specular;
    gl_FragColor = vec4(color, tex.a * u_vDLDiffuseColor.a);
}
