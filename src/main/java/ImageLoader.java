/*
 * Runs on its own thread. It downloads the picture for the canvas's current index, decodes it,
 * rotates it a quarter turn and passes it to showImage. A network IOException switches the screen
 * to the info form with the message; other failures only clear the loading text.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class ImageLoader implements Runnable {
	private final AdCanvas owner;
	
	ImageLoader(AdCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		try {
			String imageUrl = owner.baseUrl+owner.getPictureIndex();
			byte[] data = owner.fetchBytes(imageUrl);
			Image img = owner.rotate90(Image.createImage(data,0,data.length));
			owner.showImage(img);
			owner.setLoading(false);
			owner.repaint();
		}
		catch (IOException ex) {
			owner.getInfoForm().deleteAll();
			owner.getInfoForm().append("Error - IOException:\n" + ex.toString());
			KoreaGirlMidlet.display.setCurrent(owner.getInfoForm());

		}
		catch (Exception ex) {
			System.out.println("Error - Exception: " + ex.toString());
			owner.setLoading(false);
			owner.repaint();
		}
	}

	
}
