package network;

import app.network.ResultCallback;

/**
 * A request callback that also receives the raw error body.
 */
public interface ErrorBodyCallback extends ResultCallback {
}
