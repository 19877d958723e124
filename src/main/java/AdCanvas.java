/*
 * Shows one remote picture per numbered index, scaled to the screen width, with an animated ad
 * banner drawn over its top edge. The constructor reads the saved index from a record store,
 * starts an ImageLoader thread, and, because no ad is set yet, a StartupTask thread that fetches
 * the ad and schedules the refresh and scroll timers. ImageLoader calls fetchBytes, rotate90 and
 * showImage, and showImage sets background and imageY for paint. The Next command advances and
 * saves the index and reloads. The AdLink command, or any key other than END and CLEAR, opens the
 * ad link and ends the MIDlet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class AdCanvas extends Canvas implements CommandListener {
	
	private Timer refreshTimer = new Timer();
	/**
	 * Delay between ad refreshes, read by the timer tasks through getAdInterval.
	 */
	private int adInterval = 30000; //milliseconds
	
    private int screenWidth;
    private int screenHeight;
    
	String baseUrl = "http://www.pictures.example/pic_L.php?index=";
	/**
	 * Appended to baseUrl to build the picture address; persisted as decimal text in record 1 of
	 * the setting store.
	 */
	private int pictureIndex = 0;
		
	private Timer scrollTimer = new Timer();
	private boolean scrollEnabled = true;
	private int scrollDelay = 5000; //milliseconds
	/**
	 * Y of the banner's top edge; scrollAd walks it from minus the first frame's height up to -1.
	 */
	private int scrollOffset = 0;
	
	private Ad currentAd = null;
	private boolean loading = false;
	private Image background;
	private Form infoForm;
	/**
	 * Top offset that centres the scaled picture vertically; clamped at 0 when the picture is
	 * taller than the screen.
	 */
	private int imageY = 0;

	private Command okCommand = new Command("OK", Command.OK, 3);
    private Command adLinkCommand = new Command("AdLink", Command.BACK, 1);
	private Command nextCommand = new Command("Next", Command.ITEM, 1);

	AdCanvas() {
		super();

		screenWidth  = this.getWidth();
		screenHeight = this.getHeight();
        
        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);
		
		addCommand(adLinkCommand);
		addCommand(nextCommand);
		setCommandListener(this);
		
        // 初回表示時
        RecordStore rs;
	    // The index is read only when the store holds exactly one record; a store or parse failure
	    // falls back to index 0.
	    try {
	    	rs = RecordStore.openRecordStore("KoreaGirl_Setting", true);
	    	if (rs.getNumRecords() == 1) {
				pictureIndex = Integer.parseInt(new String(rs.getRecord(1)));
	    	}
	    	rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e.toString());
			pictureIndex = 0;
		}
		
	    // Create a new thread to load the image
	    this.startLoading();
		
		// No ad can be set at this point, because only StartupTask sets one and it has not been
		// started, so this branch always runs here.
		if (currentAd == null) {
			this.startTimers();
		}
		
		// Needs KoreaGirlMidlet.display to be set already; startApp sets it before creating the
		// canvas.
		KoreaGirlMidlet.display.setCurrent(this);
	}

	/**
	 * Flushes AdLoader's stored record and asks the platform to open the ad address, then ends the
	 * MIDlet whether or not that request succeeded; does nothing when no ad is loaded.
	 */
	private void openLink() {
		if (currentAd == null) {
			return;
		}
		try {
			AdLoader.syncStoredRecord();
			KoreaGirlMidlet.midlet.platformRequest(currentAd.url);
		}
		catch (Exception ex) { }
		KoreaGirlMidlet.midlet.notifyDestroyed();
	}
	
	private void startTimers() {
		new Thread(new StartupTask(this)).start();
	}

	/**
	 * The flag is set and a repaint requested before the thread starts, so the wait message
	 * appears at once; ImageLoader clears the flag.
	 */
	private void startLoading() {
		loading = true;
		repaint();
		new Thread(new ImageLoader(this)).start();
	}
	
	/**
	 * Downloads the whole body of a GET request. Any status other than 200 throws IOException, and
	 * so does a missing or non-positive Content-Length, because the buffer is sized from that
	 * length; the stream and connection are closed on every path.
	 */
	byte[] fetchBytes(String url) throws IOException {
		HttpConnection connection = null;
		DataInputStream iStrm = null;
		try {
			connection = (HttpConnection)Connector.open(url);

			// Set request headers
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Type", "image/jpg");


			// Get the response
			int rc = connection.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP Response Code = " + rc);
			}

			// the content type is checked but not used
			String type = connection.getType();
			if ("image/png".equals(type)) {
			}
			else if ("image/jpg".equals(type)) {
			}
			
			int contentLength = (int) connection.getLength();
			if (contentLength > 0) {
				iStrm = connection.openDataInputStream();
				byte[] rawData = new byte[contentLength];
				
				iStrm.readFully(rawData);
				return rawData;
			}
			else {
				throw new IOException("Content length is missing.");
			}
		}
		finally {
			if (iStrm != null) {
				iStrm.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * Scales the image to the screen width while keeping its aspect ratio, in two
	 * nearest-neighbour passes that copy one clipped column, then one clipped row, at a time. For
	 * example, a 240-wide screen and a 480x320 image give 240x160.
	 */
	public final void showImage(Image image) {
		int newWidth  = screenWidth;
		int newHeight = newWidth * image.getHeight() / image.getWidth();

		// リサイズ
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		int dstWidth = newWidth;
		int dstHeight = newHeight;

		// 横幅だけ変更した画像を作成
		Image im_a = Image.createImage(dstWidth, srcHeight);
		Graphics g = im_a.getGraphics();
		// Step between sampled source columns in 16.16 fixed point; starting cumul at half a step
		// samples near each column's centre. In the 480-to-240 case xinc is 2<<16, so column i
		// takes source column 2i+1.
		int xinc = (srcWidth << 16)/dstWidth;
		int cumul = xinc / 2;
		for (int i = 0; i < dstWidth; i++) {
			g.setClip(i,0,1,srcHeight);
			// Shifting the whole source image left puts source column cumul>>16 under the
			// one-pixel clip at column i.
			int dx = i - (cumul>>16);
			g.drawImage(image,dx,0,Graphics.TOP|Graphics.LEFT);
			cumul += xinc;
		}

		// 縦幅だけ変更した画像を作成
		Image im_b = Image.createImage(dstWidth, dstHeight);
		g = im_b.getGraphics();
		int yinc = (srcHeight << 16)/dstHeight;
		cumul = yinc / 2;
		for (int j = 0; j < dstHeight; j++) {
			g.setClip(0,j,dstWidth,1);
			int dy = j - (cumul>>16);
			g.drawImage(im_a,0,dy,Graphics.TOP|Graphics.LEFT);
			cumul += yinc;
		}

		// 縦横変更した画像を背景に設定
		background = im_b;

        // On a 320-tall screen, a 160-tall picture gives (320-160)/2 = 80.
        imageY = (screenHeight - newHeight) / 2;
        if (imageY < 0) imageY = 0;

		this.repaint(); // 強制再描画
	}

	/**
	 * Clears to white, then draws the picture, the loading text and the ad banner in that order.
	 * Every repaint advances the ad animation by one frame, because nextFrame is called here.
	 */
	public final void paint(Graphics g) {
		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(0,0,screenWidth,screenHeight);
		if (background != null) {
			g.drawImage(background, 0,imageY, Graphics.TOP|Graphics.LEFT);
		}
		if (this.loading == true) {
			g.setColor(0x80, 0x80, 0x80);
			g.drawString("Loading, Please wait...", this.getWidth() / 2, this.getHeight() / 2, Graphics.TOP|Graphics.HCENTER);
		}
		if (this.currentAd != null && this.scrollEnabled == true) {
			Image image = currentAd.nextFrame();
			g.drawImage(image, this.getWidth() / 2, this.scrollOffset, Graphics.TOP|Graphics.HCENTER);
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == nextCommand) {
			// If the startup fetch left no ad, Next starts another StartupTask before loading the
			// next picture.
			if (currentAd == null) {
				this.startTimers();
			}
			pictureIndex++;
			this.startLoading();
			// RecordStore
			RecordStore rs;
		    try {
		    	// どれがあるか確認
		    	if (RecordStore.listRecordStores() != null) {
		    		try {
		    			RecordStore.deleteRecordStore("KoreaGirl_Setting");
		    		}
		    		catch (Exception e) {
		    			System.out.println(e.toString());
		    		}
		    	}
		    	rs = RecordStore.openRecordStore("KoreaGirl_Setting", true);
		    	// Index 12, for example, is stored as the two character bytes of "12".
		    	byte[] data = (pictureIndex+"").getBytes();
		    	rs.addRecord(data, 0, data.length);
		    	rs.closeRecordStore();
		    	
			} catch (Exception e) {
    			System.out.println(e.toString());
			}
			
		}
		else
		if (c == adLinkCommand) {
			this.openLink();
		}
		else
		if (c == okCommand) {
			// OK leaves the error form that ImageLoader shows and returns to the canvas.
			KoreaGirlMidlet.display.setCurrent(this);
		}
	}
	
	/**
	 * END or CLEAR clears the shared display and ends the MIDlet; any other key opens the ad link.
	 */
	protected final void keyPressed(int keyCode) {
		String name = getKeyName(keyCode);
		
		if (name.equals("END") || name.equals("CLEAR")) {
			KoreaGirlMidlet.display = null;
			KoreaGirlMidlet.midlet.notifyDestroyed();
		}
		else {
			openLink();
		}
	}

	/**
	 * Rotates the picture a quarter turn counter-clockwise. Source pixel (x, y) lands at row
	 * cx-1-x, column y of a result that is cy wide and cx tall. For a 3x2 source, the top-right
	 * pixel (2,0) goes to index 0, the top-left of the result.
	 */
	public static Image rotate90(Image src) {
			int cx = src.getWidth();
			int cy = src.getHeight();
			int[] pixelsIn = new int[cx*cy];
			int[] pixelsOut = new int[cx*cy];
			src.getRGB(pixelsIn,0,cx,0,0,cx,cy);
			for(int y=0;y<cy;y++) {
	         	for(int x=0;x<cx;x++) {
					pixelsOut[(cx-1-x)*cy+y] = pixelsIn[y*cx+x];
				}
			}
			return Image.createRGBImage(pixelsOut,cy,cx,false);
	}

	void setCurrentAd(Ad ad) {
		currentAd = ad;
	}

	Ad getCurrentAd() {
		return currentAd;
	}

	int getAdInterval() {
		return adInterval;
	}

	Timer getRefreshTimer() {
		return refreshTimer;
	}

	int getScrollDelay() {
		return scrollDelay;
	}

	Timer getScrollTimer() {
		return scrollTimer;
	}

	/**
	 * Read by paint and scrollAd; ScrollTask sets it to true before each slide.
	 */
	void enableScroll(boolean enabled) {
		scrollEnabled = enabled;
	}

	// Slides the ad banner down from above the top edge
	void scrollAd() {
		// Repaints once per step, about 100 ms apart. With a 20-pixel-tall first frame this takes
		// 20 steps, roughly two seconds, and scrollOffset ends at -1.
		if (currentAd != null && scrollEnabled) {
			for (int y = -currentAd.frames[0].getHeight(); y < 0; y++) {
				scrollOffset = y;
				repaint();
				try {
					Thread.sleep(100L);
				}
				catch (Exception e) { }
			}
		}
	}

	int getPictureIndex() {
		return pictureIndex;
	}

	void setLoading(boolean value) {
		loading = value;
	}

	Form getInfoForm() {
		return infoForm;
	}
	
}
