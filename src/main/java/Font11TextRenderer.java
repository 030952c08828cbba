/*
 * Renders text in the fonts11.png bitmap font with word wrapping. layout stores placement and maps
 * each upper-cased character to a glyph index via charTable; render then clips the font image to
 * one glyph's columns at a time, advancing a pen and moving down at breaks. It wraps one pixel
 * later than the width it is given, and exposes lineCount, the breaks made by the first render
 * after layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font11TextRenderer {
    private String text;
    private int maxWidth;
    private int x;
    private int y;
    private int lineHeight;
    private int visibleLines;
    /**
     * Grows per line break only while linesCounted is 0; a final line that ends without a break
     * adds nothing.
     */
    public int lineCount;
    private int wrapCount;
    private int clipWidth;
    private int clipHeight;
    private int[] codes;
    private int[] glyphIndices;
    private int linesCounted;
    private int[] charTable;
    private byte[] glyphWidths;
    private int[] glyphOffsets;
    private Image fontImage;

    public Font11TextRenderer() {
        // A B C D E F G H I J
        // K L M N O P Q R S T
        // U V W X Y Z 0 1 2 3
        // 4 5 6 7 8 9 ? , : ;  
        // ' . ! @ #  $  % ^ &
        // * ( ) - = / < > space
		 this.charTable = new int[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74
		 , 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88
		 , 89, 90, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 63, 44
		 , 58, 59, 39, 46, 33, 64, 35, 36, 37, 94, 38, 42, 40, 41
		 , 45, 61, 47, 60, 62, 32};

          this.glyphWidths = new byte[]{7, 6, 7, 7, 6, 6, 7, 7, 4, 4, 6, 5, 8, 7, 8, 6, 8, 6, 6, 6, 7, 7, 8, 6, 6, 5, 5, 4, 5, 5, 6, 5, 5, 5, 5, 5, 5, 3, 2, 3, 2, 2, 2, 8, 8, 6, 10, 6, 7, 6, 4, 4, 3, 7, 4, 6, 6, 3, 0, 6, 10, 0, 0};
          this.glyphOffsets = new int[]{0, 7, 13, 20, 27, 33, 39, 46, 53, 57, 61, 67, 72, 80, 87, 95, 101, 109, 115, 121, 127, 134, 141, 149, 155, 161, 166, 171, 175, 180, 185, 191, 196, 201, 206, 211, 216, 221, 224, 226, 229, 231, 233, 235, 243, 251, 257, 267, 273, 280, 286, 290, 294, 297, 304, 308, 314, 336, 323, 320, 326, 336, 336};

        try {
            this.fontImage = Image.createImage("/fonts11.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void layout(String text, int maxWidth, int spare1, int x, int y, int lineHeight, int visibleLines, int clipWidth, int clipHeight) {
        this.text = text;
        this.codes = new int[this.text.length()];
        this.glyphIndices = new int[this.text.length()];
        // Stored one higher, so the line keeps going while lineWidth is at most the given width:
        // with 100 passed, a lineWidth of exactly 100 stays on the line and 101 breaks.
        this.maxWidth = maxWidth + 1;
        this.x = x;
        this.y = y;
        this.lineHeight = lineHeight;
        this.visibleLines = visibleLines;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        this.lineCount = 0;
        this.wrapCount = 0;
        this.linesCounted = 0;
        this.fontImage.getHeight();

        for (int i = 0; i < this.text.length(); ++i) {
            // Characters absent from charTable leave their index at the default 0, the first
            // glyph.
            this.codes[i] = this.text.toUpperCase().charAt(i);

            for (int j = 0; j < this.charTable.length; ++j) {
                if (this.codes[i] == this.charTable[j]) {
                    this.glyphIndices[i] = j;
                    break;
                }
            }
        }
    }

    // glyph 47 ('^') forces a line break, glyph 57 (space) marks a word boundary for wrapping
    public final void render(Graphics graphics) {
        graphics.setColor(0);
        int lineWidth = 0;
        int lineOffsetY = 0;

        for (int i = 0; i < this.glyphIndices.length; i++) {
            if (this.glyphIndices[i] != 47) {
                // The clip starts at y for every line and spans visibleLines rows, so glyphs on
                // lines beyond that are hidden while the pen still advances.
                graphics.setClip(this.x + lineWidth, this.y, this.glyphWidths[this.glyphIndices[i]], this.visibleLines * this.lineHeight);
                // Drawing the image left of the pen by the glyph's offset puts that glyph at the
                // pen; wrapCount is 0 after layout, so nothing is scrolled.
                graphics.drawImage(this.fontImage, this.x + lineWidth - this.glyphOffsets[this.glyphIndices[i]], this.y + lineOffsetY - this.wrapCount * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                lineWidth += this.glyphWidths[this.glyphIndices[i]] + 1;
            }

            if (this.glyphIndices[i] != 47 && lineWidth < this.maxWidth) {
                if (this.glyphIndices[i] == 57) {
                    int widthWithNextWord = lineWidth;
                    int j = i + 1;

                    while (j < this.glyphIndices.length) {
                        widthWithNextWord += this.glyphWidths[this.glyphIndices[j]] + 1;
                        if (this.glyphIndices[j] == 57) {
                            // The sum includes the next boundary glyph itself; if no later
                            // boundary exists the loop ends with no wrap.
                            if (widthWithNextWord >= this.maxWidth) {
                                lineOffsetY += this.lineHeight;
                                lineWidth = 0;
                                if (this.linesCounted == 0) {
                                    ++this.lineCount;
                                }
                            }
                            break;
                        }
                        ++j;
                    }
                }
            } else {
                // Forced break or overflow: the glyph that crossed the limit has already been
                // drawn on the old line before the pen moves down.
                lineOffsetY += this.lineHeight;
                lineWidth = 0;
                if (this.linesCounted == 0) {
                    ++this.lineCount;
                }
            }
        }

            graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
        // Set after the first full pass so repeated repaints with the same layout do not inflate
        // lineCount.
        this.linesCounted = 1;
    }
}
