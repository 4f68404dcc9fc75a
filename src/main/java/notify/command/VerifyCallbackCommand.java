/*
 * Abstract command that carries a security-verification content string and a notification id.
 * saveState and restoreState write and read them in a BundleWrapper under fixed keys, after the
 * base command's state.
 */
package notify.command;

import bundle.BundleWrapper;

//安全验证回调
public abstract class VerifyCallbackCommand extends BaseCommand {
    private String securityContent;//内容
    private long notifyId;//通知id

    public VerifyCallbackCommand(int type) {
        super(type);
    }

    @Override
    protected void saveState(BundleWrapper state) {
        super.saveState(state);
        // The key must match the one read in restoreState, or the content comes back as whatever
        // getString returns for a missing key.
        state.putString("OnVerifyCallBackCommand.EXTRA_SECURITY_CONTENT", securityContent);
        state.putLong("notify_id", notifyId);
    }

    @Override
    protected void restoreState(BundleWrapper state) {
        super.restoreState(state);
        securityContent = state.getString("OnVerifyCallBackCommand.EXTRA_SECURITY_CONTENT");
        // An id that was never saved restores as -1.
        notifyId = state.getLong("notify_id", -1L);
    }

    public final long getNotifyId() {
        return notifyId;
    }

    public final String getSecurityContent() {
        return securityContent;
    }
}
