// Makes the placeholder art, models, clips and sounds in src/main/res/raw (the files are committed).
// Run from the repository root:  java tools/MakePlaceholders.java
// Each picture is one plain shape in a colour of its own (a word on buttons that have none); tex_* are
// wrapped in the game's texture container, img_* are plain PNG, models and clips are the smallest files
// the game's loaders read (one box or quad, carrying the node and bone names the code looks up), sounds
// are short 16-bit PCM WAV tones. Nothing is drawn from or fetched from anywhere else.
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes every placeholder resource the game loads into one raw resource directory, starting from
 * main and going through three kinds of writer. Pictures are drawn by draw (with label for any
 * text), turned into PNG bytes by png, then saved either as they are by img or inside the texture
 * container by tex. Tones go through wav. Models and clips are built from nested signature/size
 * blocks by the W writer and the mesh, bone, node, model and clip helpers. The static font field
 * is the one piece of shared state: main must load it before the first tex call that passes a
 * word, because label derives every font from it.
 */
public class MakePlaceholders {
    static final Path RAW = Paths.get("src/main/res/raw");
    static Font font;

    public static void main(String[] a) throws Exception {
        // Set before any AWT object is created, so drawing works on a machine without a display.
        System.setProperty("java.awt.headless", "true");
        // The font path is relative like RAW, so a run from any directory other than the
        // repository root fails here before anything is written.
        font = Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/mpa_font.ttf"));
        // Does nothing when the directory already exists, and reruns overwrite each file in place.
        Files.createDirectories(RAW);
        // --- textures in the container, uploaded to GL: power-of-two sizes
        tex("tex_pause", 128, 128, "circle", 0xFF3060A0, "PAUSE"); tex("tex_net", 64, 64, "circle", 0xFFFF9900, "NET");
        tex("tex_exp_track", 128, 128, "circle", 0xC0202020, null); tex("tex_bullet", 32, 32, "circle", 0xFFFFE060, null);
        tex("tex_laser", 64, 16, "rect", 0xFFFF3030, null); tex("tex_dust", 128, 128, "dust", 0xFFD2B48C, null);
        for (String s : new String[] {"sol", "robot", "tank", "camp"}) tex("tex_" + s + "_shadow", 64, 64, "circle", 0x80000000, null);
        tex("tex_rifle", 64, 64, "rect", 0xFF404040, null); tex("tex_mrpg", 64, 64, "rect", 0xFF556B2F, null); tex("tex_rw", 64, 64, "rect", 0xFF708090, null);
        tex("tex_bg_menu", 1024, 1024, "round", 0xFF2B3A4A, null); tex("tex_bg_grey", 512, 512, "round", 0xD0505050, null);
        tex("tex_bg_panel", 512, 512, "round", 0xD0303840, null); tex("tex_popup_bg", 512, 256, "round", 0xE0202830, null);
        tex("tex_bar", 128, 32, "rect", 0xFF90F090, null); tex("tex_bar_s", 128, 32, "rect", 0xFFF0C040, null); tex("tex_hpback", 128, 32, "rect", 0xFF303030, null);
        tex("tex_hand_click", 128, 128, "circle", 0xFFFFD0A0, "TAP"); tex("tex_hand_drag", 128, 128, "circle", 0xFFFFB080, "DRAG");
        tex("tex_nar01", 256, 256, "circle", 0xFF4070C0, null); tex("tex_nar02", 256, 256, "circle", 0xFF40A060, null);
        tex("tex_line", 256, 8, "rect", 0xFFB0B0B0, null); tex("tex_cup", 128, 128, "circle", 0xFFFFC000, null);
        tex("tex_upgrade_arrow", 64, 64, "up", 0xFF30C030, null); tex("tex_excl", 64, 64, "circle", 0xFFE03030, "!");
        tex("tex_selection_frame", 256, 256, "frame", 0xFFFFFF00, null); tex("tex_next", 64, 64, "right", 0xFF3080E0, null);
        tex("tex_menu", 128, 128, "round", 0xFF607080, "MENU"); tex("tex_gstore", 128, 128, "round", 0xFF20A0C0, "GEMS");
        tex("tex_factory", 128, 128, "round", 0xFF8A6A40, "FACTORY"); tex("tex_camp", 128, 128, "round", 0xFF6A8A40, "CAMP");
        tex("tex_ach", 128, 128, "round", 0xFFC0A020, "AWARDS"); tex("tex_social", 128, 128, "round", 0xFF4060C0, "SOCIAL");
        tex("tex_store", 128, 128, "round", 0xFFA04080, "STORE"); tex("tex_empty_bu", 64, 64, "round", 0xFFC04040, "EMPTY");
        tex("tex_music_on", 128, 128, "round", 0xFF30A030, "MUSIC\nON"); tex("tex_music_off", 128, 128, "round", 0xFF707070, "MUSIC\nOFF");
        tex("tex_snd_on", 128, 128, "round", 0xFF30A030, "SOUND\nON"); tex("tex_snd_off", 128, 128, "round", 0xFF707070, "SOUND\nOFF");
        tex("tex_banner", 1024, 512, "rect", 0xFF1E2A1E, null); tex("tex_main_bg", 1024, 512, "rect", 0xFF1A2433, null);
        tex("tex_ns_logo", 256, 256, "circle", 0xFF808080, "LOGO"); tex("tex_switch", 64, 64, "circle", 0xFFF0F0F0, null);
        // Fifteen terrain colours, one for each tex_landNN texture that the loop below writes; the
        // loop bound must match this array's length.
        int[] land = {0xFF4C8C3C, 0xFF6B8E23, 0xFF8B7355, 0xFFC2B280, 0xFF9C9C9C, 0xFF556B2F, 0xFFA0522D, 0xFFDEB887,
                      0xFF2E8B57, 0xFFE8E8F0, 0xFF708090, 0xFFB0C4DE, 0xFF8FBC8F, 0xFFD2B48C, 0xFF5F5F3F};
        for (int i = 0; i < 15; i++) tex(String.format("tex_land%02d", i + 1), 128, 128, "rect", land[i], null);
        // --- the same container, decoded to a Bitmap and drawn with Canvas at these sizes
        tex("tex_bg_512_256", 512, 256, "round", 0xFF34465A, null); tex("tex_bg_512_128", 512, 128, "round", 0xFF3A4A3A, null);
        tex("tex_tournament_bg", 512, 256, "round", 0xFF4A3A5A, null); tex("tex_bg_battle_unit", 256, 256, "round", 0xFF3A3A4A, null);
        tex("tex_bg_sp", 512, 256, "round", 0xFF5A4A2A, null); tex("tex_bg_unit_proto", 256, 512, "window", 0xFF44556A, null);
        tex("tex_bg_unit_icon", 228, 189, "rect", 0xFF9AB0C8, null); tex("tex_bg_lb", 1024, 1024, "rect", 0xFF25303C, null);
        tex("tex_badges", 512, 512, "badges", 0xFFC08040, null);
        for (int i = 0; i < 3; i++) tex("tex_flag_marks0" + (i + 1), 512, 512, "marks" + i, 0xFFFFFFFF, null);
        tex("tex_soldiers", 512, 178, "rect", 0xFF5B6B2F, null); tex("tex_mine", 349, 137, "rect", 0xFF7A2A2A, null);
        tex("tex_hummer", 512, 180, "rect", 0xFFC2B280, null); tex("tex_gtank", 512, 152, "rect", 0xFF2F4F2F, null);
        tex("tex_darkener", 400, 74, "rect", 0xFF303030, null); tex("tex_rail", 450, 52, "rect", 0xFF151515, null);
        tex("tex_wheel01", 174, 174, "circle", 0xFF606060, null); tex("tex_missile", 202, 81, "rect", 0xFFE07020, null);
        tex("tex_cobra", 512, 83, "rect", 0xFF4682B4, null); tex("tex_robot", 293, 112, "rect", 0xFF7A4A9A, null);
        // Hue i/16 gives each of the 16 cards its own colour, and each card is labelled with its
        // number, so card 3 reads "3".
        for (int i = 1; i <= 16; i++) tex(String.format("tex_military%02d", i), 358, 512, "rect", Color.HSBtoRGB(i / 16f, .5f, .55f), "" + i);
        // The hue runs from .08 + 1/22 ≈ .125 up to .08 + 11/22 = .58, giving 11 muted, distinct
        // layers.
        for (int i = 1; i <= 11; i++) tex(String.format("tex_campl%02d", i), 1024, 1024, "rect", Color.HSBtoRGB(.08f + i / 22f, .35f, .5f), null);
        // --- plain PNG images (BitmapFactory.decodeResource), drawn at these sizes
        img("img_menu_light", 48, 278, "rect", 0xFFFFE080); img("img_bg_chat", 512, 512, "round", 0xE0283440);
        img("img_bgbtn_normal", 256, 64, "round", 0xFFE0D8C8); img("img_bgbtn_red", 256, 64, "round", 0xFFF0A0A0);
        img("img_bgbtn_green", 256, 64, "round", 0xFFA0E0A0); img("img_sp_button", 256, 128, "round", 0xFFE09030);
        img("img_coin", 64, 64, "circle", 0xFFFFC020); img("img_gem", 64, 64, "diamond", 0xFF40D0F0);
        img("img_energy", 64, 64, "up", 0xFFE0F040); img("img_arrow", 160, 40, "right", 0xFF40C040);
        img("img_bg_resource", 256, 64, "round", 0xFF303840); img("img_bg_level", 64, 64, "circle", 0xFF2060C0);
        img("img_switch_bg", 130, 44, "round", 0xFF505860); img("img_ribbon", 256, 64, "rect", 0xFFB02020);
        img("img_btn_light", 64, 64, "circle", 0xFFFFF0A0); img("img_level_bar", 256, 64, "round", 0xFF404850);
        img("img_bg_lb", 512, 128, "round", 0xFF2E3A46); img("img_bg_spc", 512, 64, "rect", 0xFF2A3440);
        img("img_bg_pi", 384, 68, "round", 0xFF3A4656); img("img_bg_pio", 384, 68, "round", 0xFF46563A);
        img("img_gem200", 184, 100, "diamond", 0xFF60E0F0); img("img_gem480", 164, 156, "diamond", 0xFF40C8F0);
        img("img_gem1000", 196, 162, "diamond", 0xFF30A8F0); img("img_gem2600", 172, 164, "diamond", 0xFF3080F0);
        img("img_gem5600", 188, 180, "diamond", 0xFF5060F0); img("img_c1", 164, 156, "circle", 0xFFFFC020); img("img_c2", 188, 180, "circle", 0xFFFFA000);
        // white masks that the code tints
        img("img_flag_full", 256, 256, "rect", -1); img("img_flag_margin", 256, 256, "frame", -1); img("img_flag_3p", 256, 256, "bars", -1);
        img("img_flag_mul", 256, 256, "cross", -1); img("img_flag_tri", 256, 256, "up", -1); img("img_circle", 256, 256, "circle", -1);
        img("img_star", 256, 256, "star", -1); img("img_8side", 256, 256, "oct", -1); img("img_tri", 256, 256, "up", -1); img("img_medal", 256, 256, "medal", -1);
        // --- sounds: tones of their own pitch; music: one second each
        String[] snd = {"click", "fade_open", "fail", "result_item", "start_war", "victory", "defeat", "enc", "deploy", "collapse",
                        "missile", "robot", "exp01", "shot01", "shot02", "shot03", "shot04", "die01", "die02", "die03", "die04"};
        // The pitch rises by 60 Hz per name in the array, from 300 Hz for click to 1500 Hz for
        // die04. Each tone lasts 0.15 s, which is 1200 samples at 8000 Hz.
        for (int i = 0; i < snd.length; i++) wav("snd_" + snd[i], 300 + 60 * i, 0.15);
        // The six music files m01 to m06 play at 260 to 460 Hz and hold 8000 samples each.
        for (int i = 1; i <= 6; i++) wav("m0" + i, 220 + 40 * i, 1.0);
        // Models and clips come last; they need neither the font nor any of the pictures.
        models();
    }

    // ---------------------------------------------------------------- pictures
    static BufferedImage draw(int w, int h, String shape, int argb, String word) {
        // ARGB keeps the alpha of colours such as 0x80000000 for the shadows. Pixels that no shape
        // covers stay fully transparent.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(argb, true));
        // The margin is one sixteenth of the shorter side, but never under 1. A 128 × 128 circle
        // is therefore inset by 8 pixels, and a 64 × 16 bar gets the floor of 1.
        int m = Math.max(1, Math.min(w, h) / 16);
        switch (shape) {
            case "rect": g.fillRect(0, 0, w, h); break;
            // The corner arc is a third of the shorter side (170 for 512 × 512). A border in a
            // brighter tint of the same colour, m/2+1 wide, is then drawn half a margin inside the
            // edge.
            case "round": g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 3, Math.min(w, h) / 3);
                g.setColor(new Color(argb, true).brighter()); g.setStroke(new BasicStroke(m / 2f + 1));
                g.drawRoundRect(m / 2, m / 2, w - m, h - m, Math.min(w, h) / 3, Math.min(w, h) / 3); break;
            case "circle": g.fillOval(m, m, w - 2 * m, h - 2 * m); break;
            case "frame": g.setStroke(new BasicStroke(2 * m)); g.drawRect(m, m, w - 2 * m, h - 2 * m); break;
            // Clear composite punches a fully transparent 228 × 189 hole at (14,16), the same size
            // tex_bg_unit_icon is drawn at. The composite stays Clear for the rest of this
            // Graphics.
            case "window": g.fillRect(0, 0, w, h); g.setComposite(AlphaComposite.Clear); g.fillRect(14, 16, 228, 189); break;
            case "up": g.fill(poly(w, h, 0.5, 0.05, 0.95, 0.95, 0.05, 0.95)); break;
            case "right": g.fill(poly(w, h, 0.1, 0.1, 0.95, 0.5, 0.1, 0.9)); break;
            case "diamond": g.fill(poly(w, h, 0.5, 0.02, 0.98, 0.5, 0.5, 0.98, 0.02, 0.5)); break;
            case "oct": g.fill(poly(w, h, .3, 0, .7, 0, 1, .3, 1, .7, .7, 1, .3, 1, 0, .7, 0, .3)); break;
            case "star": { double[] p = new double[20];
                // Even points lie on the outer radius .48 and odd ones on the inner radius .2, 36°
                // apart, starting straight up. On 256 × 256 the first tip lands at (128, 10.24),
                // because the centre is lowered to .52.
                for (int i = 0; i < 10; i++) { double r = i % 2 == 0 ? .48 : .2, t = Math.PI * i / 5 - Math.PI / 2;
                    p[2 * i] = .5 + r * Math.cos(t); p[2 * i + 1] = .52 + r * Math.sin(t); }
                g.fill(poly(w, h, p)); break; }
            // Three bars, each a third of the width minus two margins. At 256 wide with m = 16,
            // they sit at x = 16, 101 and 186 and are 53 pixels wide.
            case "bars": for (int i = 0; i < 3; i++) g.fillRect(i * w / 3 + m, 0, w / 3 - 2 * m, h); break;
            // The stroke width w/6 makes the two diagonals, inset 2m from the corners, read as a
            // thick X.
            case "cross": g.setStroke(new BasicStroke(w / 6f)); g.drawLine(m * 2, m * 2, w - m * 2, h - m * 2); g.drawLine(w - m * 2, m * 2, m * 2, h - m * 2); break;
            // A strip in the top middle (the ribbon) above a circle two thirds of the size, which
            // overlaps the strip's lower part.
            case "medal": g.fillRect(w * 3 / 8, 0, w / 4, h / 3); g.fillOval(w / 6, h / 4, w * 2 / 3, h * 2 / 3); break;
            // The dust shape ignores argb: four ovals, one per quadrant, share one hue and
            // brighten in steps of .15 from .5 to .95.
            case "dust": for (int i = 0; i < 4; i++) { g.setColor(new Color(Color.HSBtoRGB(.1f, .3f, .5f + i * .15f)));
                g.fillOval((i % 2) * w / 2 + m, (i / 2) * h / 2 + m, w / 2 - 2 * m, h / 2 - 2 * m); } break;
            // A 7 × 3 grid of 70 × 146 cells on a 73 × 150 pitch, so the 7 columns end at x = 511
            // inside a 512 sheet. Each cell gets its own hue and a number from 1 to 21 on a
            // contrasting text colour.
            case "badges": for (int i = 0; i < 21; i++) { int x = (i % 7) * 73 + 2, y = (i / 7) * 150 + 2;
                g.setColor(new Color(Color.HSBtoRGB(i / 21f, .6f, .7f))); g.fillRect(x, y, 70, 146); label(g, x, y, 70, 146, "" + (i + 1), g.getColor().getRGB()); } break;
            default: // marks0..2: a 6 x 6 sheet of 85-pixel cells, mark numbers 1..108
                // The sixth character of "marks0"..."marks2" is the sheet digit. Every shape name
                // without a case above lands here, so a new shape needs its own case.
                int sheet = shape.charAt(5) - '0';
                for (int i = 0; i < 36; i++) { int x = (i % 6) * 85, y = (i / 6) * 85; g.setColor(Color.WHITE);
                    // Cells alternate between a white disc and a white square. The number is
                    // written with under = -1 (white), so label picks black text.
                    if (i % 2 == 0) g.fillOval(x + 4, y + 4, 77, 77); else g.fillRect(x + 8, y + 8, 69, 69);
                    // Sheet 2, cell 35 gives 2 × 36 + 35 + 1 = 108, the last mark.
                    label(g, x + 20, y + 20, 45, 45, "" + (sheet * 36 + i + 1), -1); }
        }
        // Drawn last, so the word sits on top of the shape. The fill colour is passed so that
        // label can choose a readable text colour.
        if (word != null) label(g, 0, 0, w, h, word, argb);
        g.dispose();
        return im;
    }

    /**
     * Points come as fractions of the picture size in x,y pairs. The first pair starts the path
     * and the path is closed back to it, so three pairs make a triangle.
     */
    static Shape poly(int w, int h, double... p) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < p.length; i += 2) {
            if (i == 0) path.moveTo(p[i] * w, p[i + 1] * h); else path.lineTo(p[i] * w, p[i + 1] * h);
        }
        path.closePath();
        return path;
    }

    /** Text centred and fitted in the box: black on a light shape, white with a shadow on a dark one. */
    static void label(Graphics2D g, int x, int y, int w, int h, String word, int under) {
        String[] lines = word.split("\n");
        int longest = 0;
        for (String l : lines) longest = Math.max(longest, l.length());
        // The size is the smaller of a height limit (55% of the box shared among the lines) and a
        // width limit (1.15 × w over the longest line, counted as at least 2 characters). For a
        // 128 box holding "PAUSE", 70.4 and 29.44 give 29.44. A single "!" in 64 gets 35.2.
        g.setFont(font.deriveFont(Font.BOLD, Math.min(h * 0.55f / lines.length, w * 1.15f / Math.max(2, longest))));
        FontMetrics fm = g.getFontMetrics();
        // The one-argument Color constructor drops alpha, so a half-transparent fill is judged by
        // its RGB alone.
        Color c = new Color(under);
        // A weighted brightness out of 2550. 0xFF3060A0 scores 48·3 + 96·6 + 160 = 880, so it
        // counts as dark and gets white text. White scores 2550 and gets black.
        boolean light = c.getRed() * 3 + c.getGreen() * 6 + c.getBlue() > 1600;
        // Centres the block of lines vertically. The ascent is added because drawString places
        // text by its baseline.
        int top = y + (h - fm.getHeight() * lines.length) / 2 + fm.getAscent();
        for (int i = 0; i < lines.length; i++) {
            int tx = x + (w - fm.stringWidth(lines[i])) / 2, ty = top + i * fm.getHeight();
            // On dark fills a black copy one pixel down and to the right is drawn first, as a
            // shadow.
            if (!light) { g.setColor(Color.BLACK); g.drawString(lines[i], tx + 1, ty + 1); }
            g.setColor(light ? Color.BLACK : Color.WHITE); g.drawString(lines[i], tx, ty);
        }
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static void img(String name, int w, int h, String shape, int argb) throws IOException {
        // Plain PNG with no container and no scrambling.
        Files.write(RAW.resolve(name + ".png"), png(draw(w, h, shape, argb, null)));
    }

    /** The texture container: "IS Texture File", version 1, frame delay 0, one frame whose first
     *  100 bytes are stored as (byte + i*i). */
    static void tex(String name, int w, int h, String shape, int argb, String word) throws IOException {
        byte[] p = png(draw(w, h, shape, argb, word));
        // The cast wraps modulo 256, so i = 16 adds nothing and i = 10 adds 100. Reading the PNG
        // back means subtracting i*i from these same bytes. A PNG shorter than 100 bytes is only
        // changed up to its length.
        for (int i = 0; i < Math.min(p.length, 100); i++) p[i] = (byte) (p[i] + i * i);
        // 16 bytes of signature text, including the trailing zero, plus five 4-byte fields make
        // the 36-byte header that comes before the PNG.
        ByteBuffer b = le(32 + 4 + p.length);
        b.put("IS Texture File\0".getBytes("US-ASCII")).putInt(1).putInt(0).putFloat(0f).putInt(1).putInt(p.length).put(p);
        Files.write(RAW.resolve(name + ".tex"), b.array());
    }

    static void wav(String name, double hz, double seconds) throws IOException {
        // At 8000 samples per second, a 0.15 s sound has 1200 samples and a 1 s track has 8000.
        int rate = 8000, n = (int) (rate * seconds);
        // 44 header bytes plus 2 bytes per mono 16-bit sample. The click tone makes a file of 2444
        // bytes.
        ByteBuffer b = le(44 + 2 * n);
        // Standard PCM WAV header: the RIFF size leaves out the first 8 bytes, so it is 36 + 2n.
        // Format 1 is PCM, with one channel, a byte rate of rate × 2, a block align of 2 and 16
        // bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        // A peak of 6000 stays well inside the 16-bit range. The linear fade from full to 0 over
        // the n samples ends every tone silent.
        for (int i = 0; i < n; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * hz * i / rate) * (1 - (double) i / n)));
        Files.write(RAW.resolve(name + ".wav"), b.array());
    }

    /**
     * Every container field is written little-endian. The buffers are sized exactly, so a
     * miscounted size throws BufferOverflowException.
     */
    static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    // ---------------------------------------------------------------- models and clips
    static final int NODE = 0x10AC0004, BONE = 0x10AC000A, MESH = 0x10AC0001, POS = 0x10AC0002, FACES = 0x10AC0003,
            MATRIX = 0x10AC0005, UV = 0x10AC0006, NORMALS = 0x10AC0007, MATS = 0x10AC0008, NAME = 0x10AC0009,
            WEIGHTS = 0x10AC000B, EULER = 0x10AC000D;

    /** A little-endian byte writer for blocks {int signature, int size, payload}. */
    static class W extends ByteArrayOutputStream {
        /**
         * Each int becomes four little-endian bytes appended to the stream. Methods return this,
         * so calls can be chained.
         */
        W i(int... v) { for (int x : v) { ByteBuffer b = le(4).putInt(x); write(b.array(), 0, 4); } return this; }
        W f(float... v) { for (float x : v) { ByteBuffer b = le(4).putFloat(x); write(b.array(), 0, 4); } return this; }
        /**
         * The string is written with the platform charset, prefixed by its byte count as an int.
         * The names used here are ASCII, so "m" becomes 1, 0, 0, 0, 'm'.
         */
        W s(String t) { byte[] b = t.getBytes(); i(b.length); write(b, 0, b.length); return this; }
        /**
         * The size field counts only the payload, not the 8-byte signature/size header. A body of
         * 10 bytes therefore becomes 18 bytes.
         */
        W b(int sig, W body) { i(sig, body.size()); write(body.toByteArray(), 0, body.size()); return this; }
    }

    static W name(String n) { return new W().b(NAME, new W().s(n)); }

    /**
     * Identity rotation with the translation in floats 13 to 15. The block is 8 header bytes plus
     * 16 floats, 72 bytes in all, which is the length that node and bone copy.
     */
    static W matrix(float x, float y, float z) { return new W().b(MATRIX, new W().f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1)); }

    /** A box (or, with y0 == y1, a flat quad) of faces drawn from both sides, one material, uv over [u0,u1]x[v0,v1];
     *  skinned to the given bones when there are any (every vertex fully on the first one). */
    static W mesh(float x0, float x1, float y0, float y1, float z0, float z1, float u0, float u1, float v0, float v1,
                  boolean normals, boolean v12, int weights, String... bones) {
        // Each row holds four corners (12 floats) and then the face normal (3 floats). A quad has
        // one upward face; a box has six, one per side.
        float[][] faces = y0 == y1 ? new float[][] {{x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, 1, 0}} : new float[][] {
            {x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1, 0, 1, 0}, {x0, y0, z1, x1, y0, z1, x1, y0, z0, x0, y0, z0, 0, -1, 0},
            {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1}, {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1},
            {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0}, {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0}};
        // Corners are not shared, so each face keeps its own normal and uv. A box has 24 vertices
        // and a quad has 4.
        int n = faces.length * 4;
        // Each quad is written twice (once per winding), so the face and material counts are twice
        // the face count. The trailing 1 in mat is written right after that count.
        W pos = new W().i(n), nor = new W().i(n), uv = new W().i(n), fc = new W().i(faces.length * 2), mat = new W().i(faces.length * 2, 1);
        // In version 1.2 files an extra int 1 follows the uv count.
        if (v12) uv.i(1);
        for (int k = 0; k < faces.length; k++) {
            float[] q = faces[k];
            for (int c = 0; c < 4; c++) {
                pos.f(q[c * 3], q[c * 3 + 1], q[c * 3 + 2]);
                nor.f(q[12], q[13], q[14]);
                // Corners 0 and 3 take u0 and corners 1 and 2 take u1; corners 0 and 1 take v1 and
                // corners 2 and 3 take v0.
                uv.f(c == 0 || c == 3 ? u0 : u1, c < 2 ? v1 : v0);
            }
            // The same four indices in reverse order give the back face. Each entry starts with
            // its corner count, 4.
            fc.i(4, k * 4, k * 4 + 1, k * 4 + 2, k * 4 + 3).i(4, k * 4 + 3, k * 4 + 2, k * 4 + 1, k * 4);
            mat.i(0, 0);
        }
        // The single material: its name, then 68 zero bytes.
        mat.s("m").write(new byte[68], 0, 68);
        if (v12) mat.i(0);
        W m = new W().b(POS, pos);
        if (normals) m.b(NORMALS, nor);
        m.b(UV, uv).b(FACES, fc).b(MATS, mat);
        if (bones.length > 0) {
            // Each per-bone entry count is n when weights is 4; otherwise only the first bone
            // lists vertices. With land, t1 lists all 4 vertices at weight 1, and t2 to t4 list
            // the same vertices at weight 0.
            W w = new W().i(n, bones.length, weights);
            for (int k = 0; k < bones.length; k++) {
                w.i(0, 0).s(bones[k]).i(weights == 4 ? n : k == 0 ? n : 0);
                if (weights == 4 || k == 0) for (int v = 0; v < n; v++) w.i(v).f(k == 0 ? 1 : 0);
            }
            m.b(WEIGHTS, w);
        }
        return new W().b(MESH, m);
    }

    /** A bone node at (x,y,z) with its rest pose (scale 1, no rotation, no tint) and child bones. */
    static W bone(String n, float x, float y, float z, W... children) {
        W body = name(n);
        // The matrix is copied byte for byte; 72 is its full block length.
        body.write(matrix(x, y, z).toByteArray(), 0, 72);
        // The position appears again at the end of this block, so the pose matches the matrix
        // written just before it.
        body.b(EULER, new W().f(1, 1, 1, 0, 0, 0).i(0).f(0, 0, 0).i(0).f(0, 0, 0).i(0).f(1, 1, 1, x, y, z));
        // Child bones are nested inside this bone's body, so the size of every enclosing block
        // includes its whole subtree.
        for (W c : children) body.write(c.toByteArray(), 0, c.size());
        return new W().b(BONE, body);
    }

    /** Header: signature, version, data length; v1.2 data starts with 4 unused bytes. */
    static void model(String file, double version, W... blocks) throws IOException {
        W data = new W();
        // The comparison is done on doubles: 1.2 adds the 4 zero bytes and 1.0 does not. Those
        // bytes count toward the data length in the header.
        if (version > 1.1) data.i(0);
        for (W b : blocks) data.write(b.toByteArray(), 0, b.size());
        // Signature, a zero int, the version as an 8-byte double, the data length, and a final
        // zero int make the 24-byte header.
        ByteBuffer h = le(24).putInt(0x10AC0000).putInt(0).putDouble(version).putInt(data.size()).putInt(0);
        W out = new W();
        out.write(h.array(), 0, 24);
        out.write(data.toByteArray(), 0, data.size());
        Files.write(RAW.resolve(file + ".mdl"), out.toByteArray());
    }

    static W node(String n, W mesh) {
        W body = name(n);
        body.write(matrix(0, 0, 0).toByteArray(), 0, 72);
        body.write(mesh.toByteArray(), 0, mesh.size());
        return new W().b(NODE, body);
    }

    /** A static model: one box or quad, uv over the whole texture. */
    static void still(String file, boolean normals, float x0, float x1, float y0, float y1, float z0, float z1) throws IOException {
        // Version 1.0 with no skin, so the mesh carries no bones and no uv extras, and the node
        // takes the file's own name.
        model(file, 1.0, node(file, mesh(x0, x1, y0, y1, z0, z1, 0, 1, 0, 1, normals, false, 0)));
    }

    /** An animated model: a skinned box (uv on the skin region [u0,u1]x[v0,v1]) on root bone `root`, which carries the
     *  joints the code looks up. */
    static void animated(String file, String root, float[] box, float[] uv, W... joints) throws IOException {
        // The mesh is skinned only to the root, which holds every vertex at weight 1. The joints
        // hang beneath the root as child bones and have no vertices, so moving them alone moves
        // nothing.
        model(file, 1.2, node(file, mesh(box[0], box[1], box[2], box[3], box[4], box[5], uv[0], uv[1], uv[2], uv[3], true, true, 3, root)),
              bone(root, 0, 0, 0, joints));
    }

    /** A clip: one bone, one curve (file channel type, two keys from 0 to `to` over `seconds`). */
    static void clip(String file, String bone, int channel, float to, float seconds) throws IOException {
        // Channel, key count 2, then the two key times 0 and seconds, then the two values 0 and
        // to.
        W curve = new W().i(channel, 2).f(0, seconds, 0, to);
        W seg = new W().s(bone).b(0x10AC0012, curve);
        W data = new W().b(0x10AC0011, seg);
        // the segment size counts from the name length on
        ByteBuffer h = le(24).putInt(0x10AC0010).putInt(0).putDouble(1.0).putInt(data.size()).putInt(1);
        W out = new W();
        out.write(h.array(), 0, 24);
        out.write(data.toByteArray(), 0, data.size());
        Files.write(RAW.resolve(file + ".anm"), out.toByteArray());
    }

    static void models() throws IOException {
        // static models (weapons and mine/missile with normals; shadows, bullets, laser, decals without)
        still("gun", true, -2, 2, -2, 2, -40, 0); still("autogun", true, -2.5f, 2.5f, -2.5f, 2.5f, -45, 0);
        still("sniper", true, -1.5f, 1.5f, -1.5f, 1.5f, -55, 0); still("rpg", true, -4, 4, -4, 4, -50, 0);
        still("robot_weapon", true, -10, 10, -10, 10, -80, 0); still("mine", true, -4, 4, 0, 1, -4, 4);
        still("missile", true, -0.5f, 0.5f, -0.5f, 0.5f, -4, 4);
        // For shadows and decals y0 equals y1, so each is a single flat quad lifted just above the
        // ground. For example, sol_shadow lies 80 × 80 at height 1.
        still("sol_shadow", false, -40, 40, 1, 1, -40, 40); still("robot_shadow", false, -60, 60, 1, 1, -60, 60);
        still("hummer_shadow", false, -25, 25, 0.2f, 0.2f, -40, 40); still("tank_shadow", false, -4, 4, 0.05f, 0.05f, -6, 6);
        still("camp_shadow", false, -20, 20, 0.05f, 0.05f, -8, 8); still("unit_plane", false, -1, 1, 0.02f, 0.02f, -1, 1);
        still("a_bullet", false, -0.15f, 0.15f, 0, 0.3f, -0.5f, 0.5f); still("c_bullet", false, -0.2f, 0.2f, 0, 0.4f, -0.6f, 0.6f);
        still("laser", false, -0.05f, 0.05f, 0, 0.1f, -0.5f, 0.5f);
        // animated units; uv on the category art of the 512 x 512 unit skin
        animated("soldier", "QuickRigCharacter_Hips", new float[] {-20, 20, 0, 160, -12, 12}, new float[] {0, 1, 0.66f, 1},
                 bone("QuickRigCharacter_RightHand", -28, 95, 0));
        // The uv covers the left 57% of the skin and its lowest fifth, from v = .79 to 1.
        animated("robot", "j1", new float[] {-40, 40, 0, 200, -30, 30}, new float[] {0, 0.57f, 0.79f, 1}, bone("j23", -45, 130, 0));
        animated("cobra", "joint1", new float[] {-15, 15, 0, 25, -50, 50}, new float[] {0, 1, 0.84f, 1},
                 bone("joint2", 0, 30, 0), bone("joint3", 0, 20, -48), bone("joint4", 0, 5, 40, bone("joint5", 0, 0, 8)));
        animated("gtank", "body", new float[] {-20, 20, 0, 25, -35, 35}, new float[] {0, 1, 0.71f, 1},
                 bone("top", 0, 25, 0, bone("pipe", 0, 5, 10)), bone("front", 0, 8, 25), bone("rear", 0, 8, -25));
        W[] btank = new W[8];
        btank[0] = bone("top", 0, 3, 0, bone("pipe", 0, 0.6f, 1));
        // Seven wheel bones w01 to w07, spaced 1.5 apart from z = -4.5 to 4.5, so they span the
        // box's z range of -5 to 5.
        for (int i = 1; i <= 7; i++) btank[i] = bone("w0" + i, 3, 0.8f, -4.5f + 1.5f * (i - 1));
        animated("btank01", "body", new float[] {-3, 3, 0, 3, -5, 5}, new float[] {0, 0.78f, 0.75f, 1}, btank);
        animated("hummer", "body", new float[] {-18, 18, 0, 22, -30, 30}, new float[] {0, 1, 0.65f, 1},
                 bone("joint2", 0, 22, -5, bone("joint3", 0, 4, 6)), bone("wfront", 0, 7, 20), bone("wback", 0, 7, -20));
        // the camp: a box showing its side's flag card (the top-right 308 x 308 of the 1024 x 1024 camp layer)
        model("camp", 1.2, node("camp", mesh(-16, 16, 0, 10, -5, 5, 0.7f, 1, 0, 0.3f, true, true, 3, "base")), bone("base", 0, 0, 0));
        // the land: 4 splat weights (one per terrain texture), every vertex on texture slot 0
        model("land", 1.2, node("land", mesh(-30, 30, 0, 0, -80, 80, 0, 6, 0, 16, true, true, 4, "t1", "t2", "t3", "t4")),
              bone("t1", 0, 0, 0), bone("t2", 0, 0, 0), bone("t3", 0, 0, 0), bone("t4", 0, 0, 0));
        // clips (file channel 4 = rotate x, 5 = rotate y, 2 = translate y)
        for (String w : new String[] {"gun", "auto", "sniper", "rpg"}) {
            clip("sol_walk" + w, "QuickRigCharacter_Hips", 5, 0.15f, 0.5f);
            clip("sol_idle" + w, "QuickRigCharacter_Hips", 5, 0.02f, 1f);
            // Gun and auto get a sol_fire clip, while sniper and rpg get sol_shot. Both move only
            // the right hand.
            clip(w.equals("gun") || w.equals("auto") ? "sol_fire" + w : "sol_shot" + w, "QuickRigCharacter_RightHand", 4, 0.1f, 0.3f);
        }
        // The four death clips last 0.7, 0.8, 0.9 and 1.0 s.
        for (int i = 1; i <= 4; i++) clip("sol_die0" + i, "QuickRigCharacter_Hips", 4, 1.5f, 0.6f + 0.1f * i);
        clip("robot_walk", "j1", 5, 0.15f, 0.6f); clip("robot_idle", "j1", 5, 0.02f, 1f);
        clip("robot_fire", "j23", 4, 0.1f, 0.3f); clip("robot_die", "j1", 4, 1.5f, 1f);
        // The collapse clip lowers the base by 8 over 2 s on the translate-y channel.
        clip("camp_idle", "base", 5, 0.01f, 1f); clip("camp_hit01", "base", 4, 0.05f, 0.3f); clip("camp_collapse01", "base", 2, -8f, 2f);
    }
}
