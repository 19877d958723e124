/*
 * Loads banner ads over HTTP one index at a time and keeps the next index in a record store so it
 * survives restarts. The adIndex field is read from the store when the class loads. getAd requests
 * the ad at that index, reads a UTF link and then a GIF whose frames become the Ad, and advances
 * the index only on success. syncStoredRecord must be called afterwards to persist the advanced
 * index.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class AdLoader {

	private static final String adUrl = "http://www.pictures.example/ad.php?index=";
	private static final String storeName = "KoreaGirl_Ad";
	/**
	 * Runs once at class load; any failure while reading the store leaves the index at 0.
	 */
	private static int adIndex = readStoredRecord();

	private static int readStoredRecord() {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			int index = 0;
			// The store holds at most one record; a new, empty store gives index 0.
			if (rs.getNumRecords() == 1) {
				index = Integer.parseInt(new String(rs.getRecord(1)));
			}
			rs.closeRecordStore();
			return index;
		} catch (Exception e) {
			System.out.println(e.toString());
			return 0;
		}
	}

	// Writes the current ad index to the record store
	static void syncStoredRecord() {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			byte[] data = (adIndex + "").getBytes();
			// Overwrites record 1 when it exists and adds it otherwise, so the store never grows
			// past one record.
			if (rs.getNumRecords() == 1) {
				rs.setRecord(1, data, 0, data.length);
			}
			else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	// Fetches the ad at the current index: its link by readUTF, then its GIF banner
	static Ad getAd() {
		HttpConnection connection = null;
		DataInputStream iStrm = null;
		try {
			connection = (HttpConnection)Connector.open(adUrl + adIndex);
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			iStrm = connection.openDataInputStream();
			String link = iStrm.readUTF();
			GifDecoder decoder = new GifDecoder();
			if (decoder.decode(iStrm) != 0 || decoder.getFrameCount() == 0) {
				return null;
			}
			Image[] frames = new Image[decoder.getFrameCount()];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = decoder.getFrame(i);
			}
			// Reached only after a fully decoded ad, so a failed fetch retries the same index next
			// time; fetching index 3 leaves 4.
			adIndex++;
			return new Ad(link, frames);
		}
		catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
		finally {
			// Closes the stream before its connection; errors from closing are dropped so they
			// can't replace the returned value.
			try {
				if (iStrm != null) {
					iStrm.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
			catch (Exception e) { }
		}
	}
}
