/**
 * Fetches the first ad and starts the refresh cycle; only if an ad arrived does it repaint and
 * start the scroll cycle.
 */
final class StartupTask implements Runnable {
	private final AdCanvas owner;
	
	StartupTask(AdCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.setCurrentAd(AdLoader.getAd());
		owner.getRefreshTimer().schedule(new AdRefreshTask(owner), owner.getAdInterval());
		if (owner.getCurrentAd() != null) {
			owner.repaint();
			owner.getScrollTimer().schedule(new ScrollTask(owner), owner.getScrollDelay());
		}
	}
}
