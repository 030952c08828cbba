/*
 * Timer task that repaints app.menu, read on each run, so a canvas replaced by startApp is picked
 * up.
 */
import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    private final MAD_GK app;
    
    RepaintTask(MAD_GK app) {
        this.app = app;
    }
    
    public final  void run() {
        app.menu.repaint();
    }
    
}
