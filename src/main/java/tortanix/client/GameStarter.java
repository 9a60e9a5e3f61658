package tortanix.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import tortanix.asyncclient.ChessGame;
import tortanix.asyncclient.FutureHolder;
import tortanix.asyncclient.continuation.PlayerActionContinuation;
import tortanix.asyncclient.model.ChessGameCallbacks;

import java.util.UUID;

/**
 * Pairs this player with an opponent through the game server while a cancellable progress
 * dialog shows, then opens the game screen with the paired game.
 */
public class GameStarter {

	final Activity parent;

	private final ChessGameCallbacks callbacks;

	final GameStartCallback callback;

	ProgressDialog progressDialog;

	boolean starting;

	ChessGame game;

	FutureHolder futureHolder;

	private int lastErrorString;

	public GameStarter(Activity parent, ChessGameCallbacks callbacks, GameStartCallback callback) {
		this.parent = parent;
		this.callbacks = callbacks;
		this.callback = callback;
	}

	/**
	 * Starts the pairing. False on an immediate failure, with getLastErrorString() the id of a
	 * string explaining it; later failures reach the callbacks.
	 */
	public synchronized boolean startNewGame() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(parent);
		String playerName = sp.getString("playerName", parent.getString(R.string.default_player_name));
		String locationId = sp.getString("locationId", null);
		if (locationId == null) {
			locationId = UUID.randomUUID().toString();
			sp.edit().putString("locationId", locationId).commit();
		}
		try {
			// The start screen offers no time choice, so all three time controls are offered.
			game = new ChessGame(parent.getString(R.string.server_address), callbacks, playerName,
					true, true, true);
			starting = true;
			progressDialog = ProgressDialog.show(parent, null,
					parent.getString(R.string.GameWaitingForOpponent), true, true, new DialogInterface.OnCancelListener() {

						/*
						 * When the progress dialog is cancelled, it asks the game to stop starting.
						 */
						public void onCancel(DialogInterface dialog) {
							try {
								game.cancelGameStart(new PlayerActionContinuation() {

									/*
									 * Completion and both kinds of failure are handled the same way: the pending start ends as
									 * cancelled.
									 */
									public void onCompleted() {
										gameCancelled();
									}

									public void onFailure(String errorMsg) {
										gameCancelled();
									}

									public void onFailure(Throwable exception) {
										gameCancelled();
									}

									private void gameCancelled() {
										synchronized (GameStarter.this) {
											// The dialog is assumed to still be showing here; it is cleared under the same lock as
											// in the success path.
											progressDialog.dismiss();
											progressDialog = null;
											starting = false;
										}
										futureHolder.cancel();
										callback.onGameStartCancelled();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("Failure to cancel game start", e.toString());
							}
						}
					});
			futureHolder = game.startUnregisteredPlayerGame(locationId, new Runnable() {

				/*
				 * Moves the start completion onto the parent's UI thread, where the dialog and activities can be
				 * touched.
				 */
				public void run() {
					parent.runOnUiThread(new Runnable() {

						/**
						 * Runs on the UI thread to close the progress dialog and open the game screen. Any failure is
						 * reported as a toast.
						 */
						public void run() {
							try {
								// The dialog is dismissed and cleared under the starter's lock, which the cancel path
								// also uses.
								synchronized (GameStarter.this) {
									if (progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
									}
								}
								starting = false;
								// The parent finishes before the game activity starts, so a failure after this point
								// still leaves it finishing.
								parent.finish();
								System.gc();
								Intent i = new Intent(parent,
										tortanix.client.PlayChessGameActivity.class);
								i.putExtra("chessGame", game
										.serializeData());
								parent.startActivity(i);
							} catch (Exception ex) {
								Toast.makeText(parent,
										parent
												.getString(R.string.GameStartFail), Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
				}
			});
			return true;
		} catch (Exception e) {
			Log.e("GameStarter", "Failure to start a game", e);
			starting = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			lastErrorString = R.string.GameStartFail;
			return false;
		}
	}

	public int getLastErrorString() {
		return lastErrorString;
	}

	/**
	 * Ends a start that is still pending, as cancelling the dialog does. Once the game screen is
	 * opened the game is left alone.
	 */
	public synchronized void stop() {
		if (starting && progressDialog != null) {
			progressDialog.cancel();
		}
	}
}
