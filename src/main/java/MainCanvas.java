/*
 * Runs the quiz's screens on one canvas, switching on the static MAD_GK.stateCode: the main menu,
 * the level list and the payment providers are row lists, a question screen takes answer keys 1 to
 * 4, and every other state is a text page that any key closes. keyPressed moves the selection or
 * dispatches select, and paint draws whatever state results. Starting a level reads its questions
 * from questions.txt into the app's arrays. Each answer is checked, and the level's score is saved
 * in one of five record store slots. Payment, invite and activation messages go out or come in
 * over SMS.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;

public class MainCanvas extends Canvas implements CommandListener {
    /* the screens that MAD_GK.stateCode names; 18 is set by SmsSender on a paid reply */
    static final byte MAIN_MENU = 0;
    static final byte LEVELS = 1;
    static final byte PROVIDERS = 2;
    static final byte QUESTION = 3;
    static final byte TEXT_PAGE = 4;
    static final byte PAID = 18;

    private MAD_GK app;
    /**
     * Index level - 1 holds that level's saved score, so the five slots serve levels 1 to 5.
     */
    private RecordStoreSlot[] levelSlots;
    /**
     * Numeric entry of up to 20 characters for the invite's recipient; commandAction handles both
     * of its commands.
     */
    private TextBox friendBox = new TextBox("Friend's number", "", 20, TextField.NUMERIC);
    String pageText = "";
    /**
     * 1-based level under way: addQuestion keeps only lines with this prefix, and answer saves to
     * levelSlots[level - 1].
     */
    private int level;
    /**
     * Questions loaded, the one shown and right answers so far; startLevel zeroes all three before
     * loading.
     */
    private int questionCount;
    private int questionIndex;
    private int rightAnswers;

    public MainCanvas(MAD_GK app) {
        this.app = app;
        this.levelSlots = new RecordStoreSlot[]{app.recordStore1, app.recordStore2, app.recordStore3,
                app.recordStore4, app.recordStore5};
        app.fontLarge = new Font11TextRenderer();
        app.fontBlack = new BlackFontTextRenderer();
        this.friendBox.addCommand(new Command("OK", Command.OK, 1));
        this.friendBox.addCommand(new Command("Back", Command.BACK, 1));
        this.friendBox.setCommandListener(this);
        // stateCode is static on MAD_GK, so each new canvas sets it back to the main menu instead
        // of keeping the last screen.
        this.show(MAIN_MENU);
    }

    /**
     * A null result tells paint and keyPressed that the screen is the question or a text page, not
     * a list.
     */
    private String[] items() {
        switch (MAD_GK.stateCode) {
            case MAIN_MENU:
                return this.app.mainMenuItems;
            case LEVELS:
                return this.app.levelTitles;
            case PROVIDERS:
                return this.app.paymentProviders;
            default:
                return null;
        }
    }

    protected void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        // The whole canvas is cleared to white first, because each state draws only its own
        // content.
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        String[] items = this.items();
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                if (i == this.app.selectedIndex) {
                    g.setColor(0xFFCC00);
                    // Row i's band spans y 8 + 16i to 23 + 16i and its text starts 2 px lower; row
                    // 1, for example, covers 24 to 39.
                    g.fillRect(0, 8 + i * 16, width, 16);
                }
                this.app.fontLarge.layout(items[i], width - 20, 0, 10, 10 + i * 16, 14, 1, width, height);
                this.app.fontLarge.render(g);
            }
        } else if (MAD_GK.stateCode == QUESTION) {
            this.app.fontLarge.layout(this.app.questionTexts[this.questionIndex], width - 20, 0, 10, 10, 14, 10, width, height);
            this.app.fontLarge.render(g);
        } else {
            // Any state without a list other than QUESTION lands here, so PAID draws the amount
            // and every other one draws pageText.
            String text = MAD_GK.stateCode == PAID ? "PAYMENT RECEIVED^AMOUNT PAID: " + MAD_GK.paidAmount : this.pageText;
            this.app.fontBlack.layout(text, width - 20, 0, 10, 10, 13, 10, width, height);
            this.app.fontBlack.render(g);
        }
    }

    protected void keyPressed(int keyCode) {
        String[] items = this.items();
        if (items != null) {
            int action = this.getGameAction(keyCode);
            // UP and DOWN stop at the ends, keeping selectedIndex within 0 to items.length - 1.
            if (action == UP && this.app.selectedIndex > 0) {
                --this.app.selectedIndex;
            } else if (action == DOWN && this.app.selectedIndex < items.length - 1) {
                ++this.app.selectedIndex;
            } else if (action == LEFT) {
                this.show(MAIN_MENU);
            } else if (action == FIRE) {
                this.select(this.app.selectedIndex);
            }
        } else if (MAD_GK.stateCode == QUESTION) {
            // MIDP digit key codes are consecutive, so subtracting KEY_NUM0 turns keys 1 to 4 into
            // the numbers 1 to 4; other keys are ignored.
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM4) {
                this.answer(keyCode - KEY_NUM0);
            }
        } else {
            // Any key closes a text page, including the PAID notice.
            this.show(MAIN_MENU);
        }
    }

    private void show(byte state) {
        MAD_GK.stateCode = state;
        // Resetting the selection keeps a row index from a longer list out of range for a shorter
        // one.
        this.app.selectedIndex = 0;
    }

    private void showPage(String text) {
        this.pageText = text;
        this.show(TEXT_PAGE);
    }

    private void select(int item) {
        if (MAD_GK.stateCode == LEVELS) {
            // Rows 0 to 4 start levels 1 to 5; any row after them builds the scores page.
            if (item < this.levelSlots.length) {
                this.startLevel(item + 1);
            } else {
                String text = "SCORES";
                for (int i = 0; i < this.levelSlots.length; ++i) {
                    // Each level becomes one page line, with ^ as the line break.
                    text += "^LEVEL-" + (i + 1) + ": " + RecordStoreSlot.readValue(this.levelSlots[i]);
                }
                this.showPage(text);
            }
        } else if (MAD_GK.stateCode == PROVIDERS) {
            this.showPage("PLEASE WAIT^PAYMENT SMS SENT");
            // Sending on its own thread lets keyPressed return at once while the message goes out.
            new Thread(new SmsSender(this.app.paymentProviders[item], SmsSender.recipient)).start();
        } else if (item == 0) {
            this.show(LEVELS);
        } else if (item == 1) {
            this.show(PROVIDERS);
        } else if (item == 2) {
            this.showPage("WAITING FOR THE ACTIVATION SMS");
            try {
                // Opens a server connection that listens on port 5511 and hands incoming messages
                // to the app; if opening fails, the error is printed and the waiting page stays.
                MessageConnection connection = (MessageConnection) Connector.open("sms://:5511");
                connection.setMessageListener(this.app);
            } catch (IOException e) {
                System.out.println("Error in opening sms://:5511 :" + e);
            }
        } else if (item == 3) {
            this.showPage("TOPCAT ANALOGY^A GK QUIZ OF ANALOGIES IN FIVE LEVELS. ANSWER WITH KEYS 1 TO 4.");
        } else {
            this.friendBox.setString("");
            // The text box replaces the canvas until commandAction puts the canvas back.
            Display.getDisplay(this.app).setCurrent(this.friendBox);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // Only OK sends the invite, on its own thread; Back sends nothing.
            new Thread(new SmsSender("TRY TOPCAT ANALOGY, A GK QUIZ FOR YOUR PHONE", this.friendBox.getString())).start();
        }
        this.show(MAIN_MENU);
        Display.getDisplay(this.app).setCurrent(this);
    }

    private void startLevel(int level) {
        this.level = level;
        this.questionCount = 0;
        this.questionIndex = 0;
        this.rightAnswers = 0;
        try {
            // The whole file is read again on each start, and addQuestion filters it by level.
            this.app.resourceStream = this.getClass().getResourceAsStream("/questions.txt");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = this.app.resourceStream.read()) != -1) {
                // Lines split at \n and \r is dropped, so CRLF and LF files load alike.
                if (c == '\n') {
                    this.addQuestion(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // Adds the last line, which has no \n after it; an empty last line fails the prefix
            // test.
            this.addQuestion(line.toString());
            this.app.resourceStream.close();
        } catch (IOException e) {
            // Questions read before the error still count.
            System.out.println("Questions cannot be loaded: " + e);
        }
        // With no questions for the level, the level list stays on screen.
        if (this.questionCount > 0) {
            this.show(QUESTION);
        }
    }

    /* a line of questions.txt: level|right key|question, with ^ between its lines */
    private void addQuestion(String line) {
        // The prefix includes "|", so level 1 does not take "10|" lines. For "2|3|TEXT", the fixed
        // offsets give answer "3" and question "TEXT", so the level and the key are each one
        // character.
        if (line.startsWith(this.level + "|")) {
            this.app.answerTexts[this.questionCount] = line.substring(2, 3);
            this.app.questionTexts[this.questionCount++] = line.substring(4);
        }
    }

    private void answer(int key) {
        // The key is compared as a string: key 3 matches "3".
        if (this.app.answerTexts[this.questionIndex].equals(String.valueOf(key))) {
            ++this.rightAnswers;
        }
        if (this.questionIndex + 1 < this.questionCount) {
            ++this.questionIndex;
        } else {
            // After the last question the score is saved and shown: with 3 questions and 2 right,
            // level 2 stores "2" and shows "LEVEL-2 SCORE: 2 OF 3".
            this.levelSlots[this.level - 1].saveValue(String.valueOf(this.rightAnswers));
            this.showPage("LEVEL-" + this.level + " SCORE: " + this.rightAnswers + " OF " + this.questionCount);
        }
    }
}
