/*
 * MIDlet entry point that holds the app's shared state and starts the canvas and its repaint
 * timer. startApp shows a new MainCanvas and schedules a RepaintTask that repaints it every 100
 * ms; static fields such as paidAmount, stateCode and smsSentFlag are written by SmsSender's
 * listener. Eleven RecordStoreSlot fields wrap stores 0 to 10, and several parallel int arrays of
 * equal length hold per-index values. An incoming "ok" text makes notifyIncomingMessage run
 * startApp again.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class MAD_GK extends MIDlet implements MessageListener {
    private Display display;
    MainCanvas menu;
    RecordStoreSlot recordStore0 = new RecordStoreSlot(this, 0);
    RecordStoreSlot recordStore1 = new RecordStoreSlot(this, 1);
    RecordStoreSlot recordStore2 = new RecordStoreSlot(this, 2);
    RecordStoreSlot recordStore3 = new RecordStoreSlot(this, 3);
    RecordStoreSlot recordStore4 = new RecordStoreSlot(this, 4);
    RecordStoreSlot recordStore5 = new RecordStoreSlot(this, 5);
    RecordStoreSlot recordStore6 = new RecordStoreSlot(this, 6);
    RecordStoreSlot recordStore7 = new RecordStoreSlot(this, 7);
    RecordStoreSlot recordStore8 = new RecordStoreSlot(this, 8);
    RecordStoreSlot recordStore9 = new RecordStoreSlot(this, 9);
    RecordStoreSlot recordStore10 = new RecordStoreSlot(this, 10);
    int tierOne = 7;
    int tierTwo = 15;
    int tierThree = 25;
    int tierFour = 35;
    int gridSize = 40;
    /**
     * The arrays below are sized gridCapacity + 10, that is 50 entries; since field initializers
     * run in declaration order, gridCapacity must stay above them or they will not compile.
     */
    int gridCapacity = 40;
    Calendar clock = Calendar.getInstance();
    InputStream resourceStream;
    private RepaintTask repaintTask = new RepaintTask(this);
    /* timer to re-paint every 1/10th of a sec */
    private Timer timer = new Timer();
    int stepCount;
    int stepIndex;
    int frameIndex;
    int offsetX;
    int offsetY;
    int rowSpacing;
    int colSpacing;
    int cellMargin;
    int cursorX;
    int cursorY;
    static int pendingCode;
    /* 1 while SmsSender's connection on 5510 is open */
    static int smsSentFlag = 0;
    long startTime;
    static int defaultAmount = 305;
    static String lastMessage = "";
    static String lastSender = "";
    static int pendingA;
    static int pendingB;
    /**
     * Set by SmsSender to defaultAmount when the "analogy" reply arrives.
     */
    static int paidAmount;
    int menuRow;
    int menuCol;
    int menuSlot;
    long lastTick;
    /**
     * Copies gridSize as already initialized above, giving 40.
     */
    int gridLimit = gridSize;
    /**
     * Starts at 0; SmsSender sets it to 18 on a payment reply.
     */
    static byte stateCode = 0;
    static byte menuState;
    static byte pageState;
    static byte subState;
    static byte flashState;
    static int syncCounter;
    Font11TextRenderer fontLarge;
    BlackFontTextRenderer fontBlack;
    Image imageLogo;
    Image imageBack;
    Image imageCard;
    Image imageBall;
    Image imageButton;
    Image imageCoin;
    Image imageArrow;
    Image imageBoard;
    Image imageNote;
    Image imageHint;
    int xTile;
    int yTile;
    int tileCount;
    int turnCount;
    int scoreLevel;
    int bonusPoints;
    byte dirX;
    byte dirY;
    int tempA;
    int tempB;
    int tempC;
    int tempD;
    static int debugCounter;
    String playerName = "";
    String cardText = "";
    String[] questionTexts = new String[100];
    String[] answerTexts = new String[100];
    String[] hintTexts = new String[100];
    String[] footerTexts = new String[100];
    String[] descriptionTexts = new String[100];
    String[] labelTexts = new String[100];
    int labelCount = 0;
    int[] xPositions = new int[gridCapacity + 10];
    int[] yPositions = new int[gridCapacity + 10];
    int[] speeds = new int[gridCapacity + 10];
    int[] timers = new int[gridCapacity + 10];
    int[] states = new int[gridCapacity + 10];
    int[] scoresA = new int[gridCapacity + 10];
    int[] scoresB = new int[gridCapacity + 10];
    int[] colors = new int[gridCapacity + 10];
    int[] flags = new int[gridCapacity + 10];
    int[] ids = new int[gridCapacity + 10];
    String[] menuLabels = new String[6];
    long lastSaveTime;
    boolean isPaused;
    int selectedIndex = 0;
    String[] levelTitles = new String[]{"Level-1", "Level-2", "Level-3", "level-4", "level-5", "scores/analysis"};
    String[] mainMenuItems = new String[]{"topcat analogy", "Pay", "Activate", "About Us", "Tell a friend"};

    String[] paymentProviders = new String[]{"online-credit cards", "oxicash-Cash coupon", "Paymate-call to pay",
            "paytronic-retail", "ZipCash-Cash coupon"};
    boolean soundEnabled;
    
    

    public MAD_GK() {
        new RecordStoreSlot(this, 11);
  
        try {
            int i;
            // These loops reset indices 0 to 39 of each array; indices 40 to 49 keep Java's
            // default zero.
            for (i = 0; i < this.gridCapacity; ++i) {
                this.xPositions[i] = 0;
                this.yPositions[i] = 0;
                this.speeds[i] = 0;
                this.timers[i] = 0;
                this.states[i] = 0;
            }

            for (i = 0; i < this.gridCapacity; ++i) {
                this.scoresA[i] = 0;
                this.scoresB[i] = 0;
                this.colors[i] = 0;
                this.flags[i] = 0;
                this.ids[i] = 0;
            }

            this.cursorY = 0;
            this.menuRow = 0;
            this.menuCol = 0;
            this.menuSlot = 0;
            this.rowSpacing = 4;
            this.colSpacing = 10;
            this.cellMargin = 15;
        } catch (Exception e) {
            System.out.println("Images cannot be loaded in the constructor");
        }
    }

    public void notifyIncomingMessage(MessageConnection messageConnection) {
        try {
            // receive blocks until a message is available; a non-text message fails the cast and
            // ends in the empty catch before close runs.
            TextMessage receiveObject = (TextMessage) messageConnection.receive();
            System.out.println("SMS recieved.." + receiveObject.getPayloadText());

            if (receiveObject.getPayloadText().equals("ok")) {
                System.out.println("payment recieved");

                // Calling startApp again replaces the current MainCanvas with a new one and
                // restarts the repaint task.
                startApp();
            } else {
                System.out.println("transaction declined");
            }

            messageConnection.close();
        } catch (Exception e) {
        }
    }

    public void startApp() {
        this.display = Display.getDisplay(this);
        // menu must be assigned before the task is scheduled, because RepaintTask.run calls
        // menu.repaint() and would hit a null menu on the first run otherwise.
        this.menu = new MainCanvas(this);
        this.display.setCurrent(this.menu);
        // A TimerTask cannot be scheduled twice, so the old task is cancelled and a new one
        // created; on the first call the field's initial task was never scheduled and cancel
        // simply returns.
        repaintTask.cancel();
        repaintTask = new RepaintTask(this);
        timer.schedule(repaintTask, 0L, 100L);

    }

    /**
     * Pausing neither cancels the timer nor releases the display.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

}
