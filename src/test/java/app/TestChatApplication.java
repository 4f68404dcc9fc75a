package app;

import server.ApiServer;

/**
 * The Application under Robolectric (which uses a class named "Test" + the manifest's application
 * class when there is one): the stand-in API server is up before the start, so that the start's
 * route manifest fetch reaches it, as a phone's would reach the real servers.
 */
public class TestChatApplication extends ChatApplication {
    @Override
    public void onCreate() {
        try {
            ApiServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
