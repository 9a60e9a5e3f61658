package tortanix.client;

import tortanix.asyncclient.continuation.PlayerActionContinuation;

/**
 * Completion and both kinds of failure are handled the same way: the pending start ends as
 * cancelled.
 */
class GameStarter$2$1 implements PlayerActionContinuation {

	final GameStarter$2 listener;

	GameStarter$2$1(GameStarter$2 listener) {
		super();
		this.listener = listener;
	}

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
		synchronized (listener.starter) {
			// The dialog is assumed to still be showing here; it is cleared under the same lock as
			// in the success path.
			listener.starter.progressDialog.dismiss();
			listener.starter.progressDialog = null;
			listener.starter.starting = false;
		}
		listener.starter.futureHolder.cancel();
		listener.starter.callback.onGameStartCancelled();
	}
}
