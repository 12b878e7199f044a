/*
 * Checks, under Robolectric, that each shader pair GameRenderer uses declares every attribute and
 * uniform name it binds. For each program the raw vertex and fragment sources are read through
 * Engine.readRawText, joined into one string, and searched for a declaration of each expected
 * name. Engine.activity must be set before the first read.
 */
package app.graphics;

import static org.junit.Assert.assertTrue;

import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shader sources read through Engine.readRawText declare every name GameRenderer binds. */
@RunWith(RobolectricTestRunner.class)
public class ShaderTest {

    /**
     * Light uniforms shared by the lit programs, appended to the vs_normal and vs_char lists.
     */
    static final String LIGHT = "u_vLightDir u_vDLDiffuseColor u_vDLAmbientColor u_vDLSpecularColor u_vEye u_TextureUnit";
    /**
     * Names every program drawn with vs_nolight needs; each row adds its own fragment shader's
     * uniform.
     */
    static final String QUAD = "a_Position a_TextureCoordinates u_mTransformation u_TextureUnit";

    @Test
    public void everyProgramDeclaresWhatGameRendererBinds() {
        // get() on the controller gives the activity without driving onCreate, which is enough for
        // reading raw resources here.
        Engine.activity = Robolectric.buildActivity(GameActivity.class).get();
        // Each row holds a vertex shader id, a fragment shader id and the space-separated names
        // that pair must declare.
        Object[][] programs = {
                {R.raw.vs_normal, R.raw.ps_normal, "a_Position a_Normal a_TextureCoordinates u_mWorld u_mVxP " + LIGHT},
                {R.raw.vs_char, R.raw.ps_normal, "a_Position a_BWeights a_BIndices a_Normal a_TextureCoordinates u_mVxP u_mBlendMatrices " + LIGHT},
                {R.raw.vs_land, R.raw.ps_land, "a_Position a_BWeights a_BIndices a_Normal a_TextureCoordinates u_mTransformation u_vLightDir u_vDLDiffuseColor u_vDLAmbientColor u_TextureUnit1 u_TextureUnit2 u_TextureUnit3 u_TextureUnit4"},
                {R.raw.vs_line, R.raw.ps_line, "a_Position u_mTransformation u_Color"},
                {R.raw.vs_4tex_ps, R.raw.ps_4tex_ps, "a_Position a_Index u_mVxP u_vPos u_vColor u_vUV u_TextureUnit"},
                {R.raw.vs_nolight, R.raw.ps_nolight, QUAD + " u_Color"},
                {R.raw.vs_nolight, R.raw.ps_filter_highlight, QUAD + " u_threshold"},
                {R.raw.vs_nolight, R.raw.ps_fade, QUAD},
                {R.raw.vs_nolight, R.raw.ps_final, QUAD + " u_EffectUnit"},
        };
        for (Object[] program : programs) {
            // Joining both stages lets a name count when it is declared in either one.
            String source = Engine.readRawText((Integer) program[0]) + Engine.readRawText((Integer) program[1]);
            for (String name : ((String) program[2]).split(" ")) {
                // The name must follow attribute or uniform and exactly one type word; the
                // trailing \b keeps a declared u_TextureUnit1 from satisfying u_TextureUnit, while
                // an array such as u_mBlendMatrices[...] still matches.
                Pattern declared = Pattern.compile("(attribute|uniform) \\w+ " + name + "\\b");
                assertTrue(name + " in " + program[2], declared.matcher(source).find());
            }
        }
    }
}
