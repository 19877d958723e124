/*
 * Fetches a new ad into the canvas, then schedules a fresh copy of itself, because a TimerTask
 * that has run cannot be scheduled again.
 */
import java.util.TimerTask;

final class AdRefreshTask extends TimerTask {
	private final AdCanvas owner;
	
	AdRefreshTask(AdCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.setCurrentAd(AdLoader.getAd());
		owner.getRefreshTimer().schedule(new AdRefreshTask(owner), owner.getAdInterval());
	}
}
