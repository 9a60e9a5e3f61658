package tortanix.client;

import android.content.Intent;
import android.widget.Toast;

/**
 * Runs on the UI thread to close the progress dialog and open the game screen. Any failure is
 * reported as a toast.
 */
class GameStarter$1$1 implements Runnable {

	final GameStarter$1 task;

	GameStarter$1$1(GameStarter$1 task) {
		super();
		this.task = task;
	}

	public void run() {
		try {
			// The dialog is dismissed and cleared under the starter's lock, which the cancel path
			// also uses.
			synchronized (task.starter) {
				if (task.starter.progressDialog != null) {
					task.starter.progressDialog.dismiss();
					task.starter.progressDialog = null;
				}
			}
			task.starter.starting = false;
			// The parent finishes before the game activity starts, so a failure after this point
			// still leaves it finishing.
			task.starter.parent.finish();
			System.gc();
			Intent i = new Intent(task.starter.parent,
					tortanix.client.PlayChessGameActivity.class);
			i.putExtra("chessGame", task.starter.game
					.serializeData());
			task.starter.parent.startActivity(i);
		} catch (Exception ex) {
			Toast.makeText(task.starter.parent,
					task.starter.parent
							.getString(R.string.GameStartFail), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
