/*
 * Receives each batch of game events; failures arrive through the inherited onFailure methods.
 */
package tortanix.asyncclient.continuation;

import tortanix.asyncclient.response.ChessGameEvent;

import java.util.List;

public interface GameCommunicationContinuation extends ChessContinuation {
	public void onEventsReceived(List<ChessGameEvent> events) throws Exception;
}
