/*
 * Wraps one decoded GIF frame image for GifDecoder's frame list.
 */
import javax.microedition.lcdui.Image;

final class Frame {
    public Image    image; 

    public Frame(Image im, int ms) {
        image    = im;
    }
}
