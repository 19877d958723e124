/*
 * Each run re-enables the banner and slides it in, then schedules a fresh copy after the scroll
 * delay.
 */
import java.util.TimerTask;

final class ScrollTask extends TimerTask {
	private final AdCanvas owner;
	
	ScrollTask(AdCanvas owner) {
		this.owner = owner;
	}
	
	public final void run() {
		owner.enableScroll(true);
		owner.scrollAd();
		owner.getScrollTimer().schedule(new ScrollTask(owner), owner.getScrollDelay());
	}
}
