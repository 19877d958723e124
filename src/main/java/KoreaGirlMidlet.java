/*
 * MIDlet entry point that publishes its Display and itself through static fields, so the canvas
 * and the tasks can switch screens and end the application. startApp creates the canvas only once;
 * later calls reuse it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KoreaGirlMidlet extends MIDlet {

    public static Display display = null;
    public static MIDlet  midlet  = null;
    private AdCanvas canvas = null;

    public KoreaGirlMidlet() {
        super();
        this.midlet = this;
    }
    
    public void startApp() {
        if( display == null ) {
            // 初期化
            display = Display.getDisplay(this);
        }
        if( canvas == null ) {
            canvas = new AdCanvas();
        }
    }

    public void pauseApp(){ }

    public void destroyApp( boolean unconditional ){
        display = null;
    }

}
