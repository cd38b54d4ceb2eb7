/*
 * Draws a full-screen about page with a logo, cut from an image resource to suit the clip width,
 * above credit lines stacked upward from the bottom edge. A key press then returns control to the
 * owning bxSnowfall through afterAbout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class About extends Canvas {
    static final String[] about = { "Автор програми:", "Іван Коваль",
            "http://author.example", "author@mail.example", "ICQ#: 123456789",
            "Натиснiть 5" };
    // Logo variants inside logo.png as x, y, width, height, widest first
    static final int[][] logoPoints = { { 0, 0, 183, 29 }, { 0, 29, 143, 23 },
            { 0, 52, 106, 17 } };
    Image logo;
    bxSnowfall parent;

    public About(bxSnowfall Parent) {
        parent = Parent;
    }

    protected void paint(Graphics g) {
        int i = 0;
        // Chooses the widest variant that fits the clip; a width of 150 gives variant 1, and any
        // width under 143 falls to variant 2 even if narrower than 106.
        if (g.getClipWidth() < logoPoints[0][2])
            i = 1;
        if (g.getClipWidth() < logoPoints[1][2])
            i = 2;

        try {
            // The resource is loaded and cropped again on every repaint.
            logo = Image.createImage("/logo.png");
            logo = Image.createImage(logo, logoPoints[i][0], logoPoints[i][1],
                    logoPoints[i][2], logoPoints[i][3], Sprite.TRANS_NONE);
        } catch (Exception exc) {
            // If loading or cropping throws, the name is drawn as text into a mutable image so the
            // page still has a header.
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_LARGE);
            logo = Image.createImage(f.stringWidth("bxSnowfall"), f.getHeight());
            Graphics gr = logo.getGraphics();
            gr.setFont(f);
            gr.drawString("bxSnowfall", 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

        g.drawImage(logo, g.getClipWidth() / 2, 3, Graphics.HCENTER
                | Graphics.TOP);

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(0x0);
        // Line i is anchored (about.length - i - 1) font heights above a bottom margin of 2
        // pixels, so the last string sits lowest.
        for (i = 0; i < about.length; i++)
            g.drawString(about[i], g.getClipWidth() / 2, g.getClipHeight()
                    - (about.length - i - 1) * f.getHeight() - 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Any key, not just 5, leaves the page.
     */
    protected void keyPressed(int keyCode) {
        parent.afterAbout();
    }
}
