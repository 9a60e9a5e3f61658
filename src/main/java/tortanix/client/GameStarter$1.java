package tortanix.client;

/**
 * Moves the start completion onto the parent's UI thread, where the dialog and activities can be
 * touched.
 */
class GameStarter$1 implements Runnable {

	final GameStarter starter;

	GameStarter$1(GameStarter starter) {
		super();
		this.starter = starter;
	}

	public void run() {
		starter.parent.runOnUiThread(new GameStarter$1$1(this));
	}
}
