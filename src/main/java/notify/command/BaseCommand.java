package notify.command;

import bundle.BundleWrapper;

/**
 * A push command of one type; a subclass saves and restores its own fields through the two hooks.
 */
public abstract class BaseCommand {
    private final int type;

    public BaseCommand(int type) {
        this.type = type;
    }

    protected void saveState(BundleWrapper state) {
    }

    protected void restoreState(BundleWrapper state) {
    }
}
