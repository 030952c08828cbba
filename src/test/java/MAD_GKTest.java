import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The MIDlet started headless as the start does it, with the SMS network stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MAD_GKTest {
    static MAD_GK app;
    /**
     * Collects everything printed, so a test can wait for messages printed by the app's background
     * threads, such as "transaction declined".
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        final PrintStream console = System.out;
        // Tees each byte to both the buffer and the real console; autoflush keeps the console
        // output current.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                printed.write(b);
                console.write(b);
            }
        }, true));
        // Registered before the emulator starts, so any sms: connection the MIDlet opens reaches
        // SmsNetwork.
        SmsNetwork.register();
        // In-memory record stores give every run empty slots. The system class loader is meant to
        // make the MIDlet's statics, such as MAD_GK.stateCode, the same ones these tests read.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MAD_GK"});
        // The MIDlet starts asynchronously; its menu canvas existing is the sign that startup has
        // finished.
        waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MAD_GK
                && ((MAD_GK) org.microemu.MIDletBridge.getCurrentMIDlet()).menu != null);
        app = (MAD_GK) org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void atMainMenu() {
        // Sets the static state directly, because show is private.
        MAD_GK.stateCode = 0;
        app.selectedIndex = 0;
        printed.reset();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void press(int gameAction) {
        // Converts the game action to this device's key code, which keyPressed's getGameAction
        // maps back.
        app.menu.keyPressed(app.menu.getKeyCode(gameAction));
    }

    /* opens item of the list shown now */
    static void open(int item) {
        // Counts down from row 0, relying on show having reset the selection; DOWN stops at the
        // last row.
        for (int i = 0; i < item; ++i) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /* paints on the emulator's event thread, as RepaintTask's repaints are, so the two never overlap */
    static Image painted() throws Exception {
        Image image = Image.createImage(app.menu.getWidth(), app.menu.getHeight());
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the paint as a serial event, and the latch fails the test if it has
        // not run within 5 seconds.
        Display.getDisplay(app).callSerially(() -> {
            app.menu.paint(image.getGraphics());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return image;
    }

    /* the shipped font strips are blank: a black strip makes the glyphs seen */
    static <T> T blackStrip(T renderer) throws Exception {
        Image strip = Image.createImage(346, 13);
        // A new Graphics draws in black, so the strip is solid black and every glyph cell paints
        // black.
        strip.getGraphics().fillRect(0, 0, 346, 13);
        Field image = renderer.getClass().getDeclaredField("fontImage");
        image.setAccessible(true);
        image.set(renderer, strip);
        return renderer;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so pixels compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsMainMenuWithSelectedRowMarkedAndResumes() throws Exception {
        waitUntil(() -> Display.getDisplay(app).getCurrent() == app.menu);
        assertEquals(0, MAD_GK.stateCode);
        Image image = painted();
        // Row 0's highlight covers y 8 to 23, so y 9 is yellow; y 25 lies in row 1, which is not
        // selected and stays white.
        assertEquals(0xFFCC00, pixel(image, 1, 9));
        assertEquals(0xFFFFFF, pixel(image, 1, 25));
        // Pausing and resuming must leave the menu canvas current again.
        org.microemu.MIDletBridge.getMIDletAccess(app).pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess(app).startApp();
        waitUntil(() -> Display.getDisplay(app).getCurrent() == app.menu);
    }

    @Test
    public void menuKeys() {
        press(Canvas.UP);
        assertEquals(0, app.selectedIndex);
        // Six DOWN presses overshoot, showing that the selection stops at the last row.
        for (int i = 0; i < 6; ++i) {
            press(Canvas.DOWN);
        }
        assertEquals(app.mainMenuItems.length - 1, app.selectedIndex);
        press(Canvas.UP);
        // Row 3 opens the text page; KEY_NUM9 then shows that any key returns.
        assertEquals(3, app.selectedIndex);
        press(Canvas.FIRE);
        assertEquals(MainCanvas.TEXT_PAGE, MAD_GK.stateCode);
        app.menu.keyPressed(Canvas.KEY_NUM9);
        assertEquals(0, MAD_GK.stateCode);
        open(1);
        assertEquals(MainCanvas.PROVIDERS, MAD_GK.stateCode);
        press(Canvas.LEFT);
        assertEquals(0, MAD_GK.stateCode);
    }

    @Test
    public void levelsStartQuizOrOpenScores() {
        open(0);
        assertEquals(MainCanvas.LEVELS, MAD_GK.stateCode);
        // Third row of the levels list, so level 3; its first question starts with "DOCTOR".
        open(2);
        assertEquals(MainCanvas.QUESTION, MAD_GK.stateCode);
        assertTrue(app.questionTexts[0].startsWith("DOCTOR"));
        atMainMenu();
        open(0);
        // Row 5 is the one after the five levels, which opens the scores page.
        open(5);
        assertTrue(app.menu.pageText.startsWith("SCORES"));
    }

    @Test
    public void quizCountsRightAnswersAndSavesScore() {
        open(0);
        open(1);
        // Answers the first question; the following KEY_NUM9 is ignored and leaves the quiz on
        // QUESTION.
        app.menu.keyPressed(Canvas.KEY_NUM4);
        app.menu.keyPressed(Canvas.KEY_NUM9);
        assertEquals(MainCanvas.QUESTION, MAD_GK.stateCode);
        app.menu.keyPressed(Canvas.KEY_NUM1);
        app.menu.keyPressed(Canvas.KEY_NUM1);
        assertEquals(MainCanvas.TEXT_PAGE, MAD_GK.stateCode);
        // Three answers end level 2 with 2 right, and the score is read back from slot 2.
        assertEquals("2", RecordStoreSlot.readValue(new RecordStoreSlot(app, 2)));
        assertTrue(app.menu.pageText.contains("SCORE: 2 OF 3"));
    }

    @Test
    public void scoresShowEachLevelsSavedScore() {
        app.recordStore5.saveValue("3");
        open(0);
        open(5);
        // Level 1 was never answered, so its slot reads "0".
        assertTrue(app.menu.pageText.contains("^LEVEL-1: 0^"));
        assertTrue(app.menu.pageText.endsWith("^LEVEL-5: 3"));
    }

    @Test
    public void payDeclinedThenPaidOnRetry() throws Exception {
        open(1);
        open(0);
        // Billing declines by default, and the outcome appears only as printed text; the page
        // stays open.
        waitUntil(() -> printed.toString().contains("transaction declined"));
        assertEquals(MainCanvas.TEXT_PAGE, MAD_GK.stateCode);
        app.menu.keyPressed(Canvas.KEY_NUM0);
        SmsNetwork.billingPays(true);
        try {
            open(1);
            open(2);
            waitUntil(() -> MAD_GK.stateCode == MainCanvas.PAID);
        } finally {
            SmsNetwork.billingPays(false);
        }
        assertEquals(305, MAD_GK.paidAmount);
        assertTrue(printed.toString().contains("Paymate-call to pay"));
    }

    @Test
    public void activateOkStartsAfreshOtherTextDeclines() throws Exception {
        MainCanvas before = app.menu;
        open(2);
        // An "ok" on port 5511 makes the app replace its menu canvas, which is then back at the
        // main menu.
        SmsNetwork.deliver("5511", "ok");
        waitUntil(() -> app.menu != before);
        assertEquals(0, MAD_GK.stateCode);
        waitUntil(() -> Display.getDisplay(app).getCurrent() == app.menu);
        open(2);
        // Any other text on 5511 is treated as a decline.
        SmsNetwork.deliver("5511", "paid?");
        waitUntil(() -> printed.toString().contains("transaction declined"));
    }

    @Test
    public void aboutIsDrawnWithFontBlackWhereItIsGiven() throws Exception {
        open(3);
        blackStrip(app.fontBlack);
        // The About page starts at x 10 and y 10, so with the black strip, pixel 11, 11 lies in
        // its first glyph.
        assertEquals(0x000000, pixel(painted(), 11, 11));
    }

    @Test
    public void tellAFriendSendsToTheTypedNumber() throws Exception {
        open(4);
        waitUntil(() -> Display.getDisplay(app).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(app).getCurrent();
        box.setString("5551234");
        // Calls the listener directly, just as the emulator would on OK.
        app.menu.commandAction(new Command("OK", Command.OK, 1), box);
        waitUntil(() -> SmsNetwork.sent.toString().contains("5551234 TRY TOPCAT ANALOGY"));
        waitUntil(() -> Display.getDisplay(app).getCurrent() == app.menu);
    }

    @Test
    public void slotsKeepValuesAndStartAtZero() {
        // A slot never saved reads "0", and a new slot object on the same number reads what the
        // earlier one saved.
        assertEquals("0", RecordStoreSlot.readValue(new RecordStoreSlot(app, 9)));
        new RecordStoreSlot(app, 8).saveValue("7");
        assertEquals("7", RecordStoreSlot.readValue(new RecordStoreSlot(app, 8)));
    }

    @Test
    public void renderersBreakAtCaretWrapAtSpaceAndDrawWhereTold() throws Exception {
        Image image = Image.createImage(176, 176);
        Font11TextRenderer font = new Font11TextRenderer();
        font.layout("AB^CD", 100, 0, 0, 0, 14, 5, 176, 176);
        font.render(image.getGraphics());
        // One caret gives lineCount 1; the 40-pixel width in the next text also wraps at spaces,
        // giving 2.
        assertEquals(1, font.lineCount);
        font.layout("AAAA BBBB C^D", 40, 0, 0, 0, 14, 5, 176, 176);
        font.render(image.getGraphics());
        assertEquals(2, font.lineCount);
        BlackFontTextRenderer black = blackStrip(new BlackFontTextRenderer());
        black.layout("A", 100, 0, 60, 70, 13, 1, 176, 176);
        black.render(image.getGraphics());
        // Text laid out at 60, 70 blackens pixel 62, 72, while 42, 42 outside it stays white.
        assertEquals(0x000000, pixel(image, 62, 72));
        assertEquals(0xFFFFFF, pixel(image, 42, 42));
    }
}
