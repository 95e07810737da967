/*
 * Lays out and draws text with inline colour and line-break tags. wrap turns the marked-up string
 * into lines, each a list of {text, colour} runs, breaking at tags, newlines and wherever the next
 * character would pass the width. draw and drawRich place those lines, and drawLine paints the
 * runs side by side. An instance caches its lines, while the static helpers wrap again on every
 * call.
 */
package ralrarex.android.ui;

import java.util.ArrayList;

/**
 * Word-wrapped text with simple markup: {@code <co=RRGGBB>} or {@code <co=r,g,b>} starts a colour,
 * {@code </co>} ends it and {@code <br>} (or a newline) breaks the line. Flags are text anchors
 * (Graphics): 2 centres each line in the width, 4 right-aligns, 32 centres the block in the
 * height.
 */
public class MessagePanel {
    private float width;
    private float height;
    private int color = 0xff000000;
    private int flags;
    private int spacing;
    private String text = "";
    /**
     * Cached result of wrap; null after setText until layout or the next draw rebuilds it.
     */
    private ArrayList<ArrayList<Object[]>> lines;
    private Font layoutFont;

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setText(String text) {
        this.text = text;
        // Dropping the cache makes the next draw wrap the new text.
        lines = null;
    }

    public void layout() {
        layoutFont = new Font();
        lines = wrap(layoutFont, text, width, color);
    }

    /** Draws the text in the box whose top-left corner is (x,y). */
    public void draw(Graphics g, int x, int y) {
        // Each frame's Graphics has its own Font, so the wrap is redone only when the size or the
        // typeface, which set the widths, differ from the ones it was made with.
        Font font = g.getFont();
        if (lines == null || font.getSize() != layoutFont.getSize() || font.getTypeface() != layoutFont.getTypeface()) {
            layoutFont = font;
            lines = wrap(font, text, width, color);
        }
        draw(g, lines, x, y, width, height, spacing, flags);
    }

    public static void drawWrapped(Graphics g, String s, float x, float y, float w, float h, int color, int spacing, int flags) {
        draw(g, wrap(g.getFont(), s, w, color), (int) x, (int) y, w, h, spacing, flags);
    }

    /** One line of marked-up text in the given font. */
    public static void drawStyled(Font font, Graphics g, String s, int x, int y, int color, int anchor) {
        Font saved = g.getFont();
        g.setFont(font);
        drawRich(g, s, x, y, color, anchor);
        g.setFont(saved);
    }

    /** Marked-up text without wrapping; the anchor applies to each line. */
    public static void drawRich(Graphics g, String s, int x, int y, int color, int anchor) {
        // With an unbounded width only br tags and newlines start a line, and lines step by the
        // font size with no spacing.
        ArrayList<ArrayList<Object[]>> l = wrap(g.getFont(), s, Float.MAX_VALUE, color);
        int h = g.getFont().getSize();
        for (int i = 0; i < l.size(); i++) {
            drawLine(g, l.get(i), x, y + i * h, anchor);
        }
    }

    private static void draw(Graphics g, ArrayList<ArrayList<Object[]>> l, int x, int y, float w, float h, int spacing, int flags) {
        int lineHeight = g.getFont().getSize() + spacing;
        int top = y;
        if ((flags & 32) != 0) {
            // The block is n lines of lineHeight minus one spacing, as there is no gap after the
            // last line; e.g. 3 lines at size 20 with spacing 4 take 68 px, so a box 100 high
            // moves top down 16.
            top += (int) ((h - (l.size() * lineHeight - spacing)) / 2);
        }
        // This is the alignment point: the box's centre for flag 2, its right edge for flag 4,
        // else its left edge.
        int lx = (flags & 2) != 0 ? x + (int) (w / 2) : (flags & 4) != 0 ? x + (int) w : x;
        for (int i = 0; i < l.size(); i++) {
            // Only bits 2 and 4 go on, so flag 32, used above for the block, never reaches
            // drawString here.
            drawLine(g, l.get(i), lx, top + i * lineHeight, flags & 6);
        }
    }

    private static void drawLine(Graphics g, ArrayList<Object[]> runs, int x, int y, int anchor) {
        Font font = g.getFont();
        int total = 0;
        for (Object[] r : runs) {
            total += font.stringWidth((String) r[0]);
        }
        // Alignment shifts the start of the whole line by its measured width, e.g. a 90 px line
        // centred on x = 200 starts at 155, keeping differently coloured runs adjacent.
        int left = (anchor & 2) != 0 ? x - total / 2 : (anchor & 4) != 0 ? x - total : x;
        int saved = g.getColor();
        for (Object[] r : runs) {
            g.setColor((Integer) r[1]);
            g.drawString((String) r[0], left, y, anchor & 32);
            left += font.stringWidth((String) r[0]);
        }
        g.setColor(saved);
    }

    /** Splits marked-up text into lines of {text, colour} runs no wider than w. */
    static ArrayList<ArrayList<Object[]>> wrap(Font font, String s, float w, int baseColor) {
        ArrayList<ArrayList<Object[]>> result = new ArrayList<>();
        ArrayList<Object[]> line = new ArrayList<>();
        // The result always holds at least one line, so empty text gives one empty line.
        result.add(line);
        int color = baseColor;
        float lineWidth = 0;
        StringBuilder run = new StringBuilder();
        int i = 0;
        // The loop runs once past the end so the pending run is flushed before the break.
        while (i <= s.length()) {
            String tag = null;
            if (i < s.length() && s.charAt(i) == '<') {
                int end = s.indexOf('>', i);
                // Only br, /co and co= count as tags; any other '<', or one with no later '>',
                // stays an ordinary character.
                if (end > 0) {
                    tag = s.substring(i + 1, end);
                    if (!(tag.equals("br") || tag.equals("/co") || tag.startsWith("co="))) {
                        tag = null;
                    } else {
                        i = end + 1;
                    }
                }
            }
            boolean newline = i < s.length() && tag == null && s.charAt(i) == '\n';
            if (tag != null || newline || i == s.length()) {
                if (run.length() > 0) {
                    line.add(new Object[] { run.toString(), color });
                    run.setLength(0);
                }
                if (i == s.length() && tag == null) {
                    break;
                }
                if (newline || "br".equals(tag)) {
                    line = new ArrayList<>();
                    result.add(line);
                    lineWidth = 0;
                } else if ("/co".equals(tag)) {
                    color = baseColor;
                } else if (tag != null) {
                    color = parseColor(tag.substring(3));
                }
                if (newline) {
                    i++;
                }
                continue;
            }
            String ch = s.substring(i, i + 1);
            float cw = font.stringWidth(ch);
            // Wrapping is per character: with w = 20 and 8 px characters, "abc" gives "ab" and
            // "c", since 16 + 8 > 20. The lineWidth > 0 test keeps a character wider than w alone
            // on its line.
            if (lineWidth + cw > w && lineWidth > 0) {
                if (run.length() > 0) {
                    line.add(new Object[] { run.toString(), color });
                    run.setLength(0);
                }
                line = new ArrayList<>();
                result.add(line);
                lineWidth = 0;
            }
            run.append(ch);
            lineWidth += cw;
            i++;
        }
        return result;
    }

    private static int parseColor(String v) {
        if (v.indexOf(',') >= 0) {
            String[] c = v.split(",");
            return Graphics.rgb(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
        }
        // The hex form forces full alpha, e.g. ff0000 gives 0xffff0000; a malformed number throws
        // NumberFormatException out of wrap.
        return 0xff000000 | Integer.parseInt(v.trim(), 16);
    }
}
