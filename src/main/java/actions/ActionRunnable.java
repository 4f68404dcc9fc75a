package actions;

/**
 * An action that a registry handler hands back for its caller to run.
 */
public class ActionRunnable implements Runnable {
    private final Runnable action;

    public ActionRunnable(Runnable action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.run();
    }
}
