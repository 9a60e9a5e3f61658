package tortanix.client;

import android.content.DialogInterface;
import android.util.Log;

/**
 * When the progress dialog is cancelled, it asks the game to stop starting.
 */
class GameStarter$2 implements android.content.DialogInterface.OnCancelListener {

	final GameStarter starter;

	GameStarter$2(GameStarter starter) {
		super();
		this.starter = starter;
	}

	public void onCancel(DialogInterface dialog) {
		try {
			starter.game.cancelGameStart(new GameStarter$2$1(this));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Failure to cancel game start", e.toString());
		}
	}
}
