/*
 * Holds an ad's link and its animation frames and hands the frames out one per call, wrapping back
 * to the first.
 */
import javax.microedition.lcdui.Image;

public final class Ad {
    public String url;
    public Image[] frames;
    /**
     * Starts at -1 so the first nextFrame call returns frame 0; with three frames, calls yield 0,
     * 1, 2, 0 and so on.
     */
    private int frameIndex = -1;

    public Ad(String url, Image[] frames) {
        this.url = url;
        this.frames = frames;
    }

    public final Image nextFrame() {
        frameIndex++;
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
        return frames[frameIndex];
    }
}
