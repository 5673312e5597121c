/*
 * Contract for a progress presenter: content setters, show and dismiss control with a visibility
 * query, and a listener told when the presenter closes.
 */
package vn.alvirix.util.ads.utils.ui;

public interface ProgressPresenterHandler {
    public void setTitle(String title);
    public void setMessage(String message);
    public void setIndeterminate(Boolean indeterminate);
    public void setProgress(int progress);

    public void setDialogEventListener(ProgressDialogEventListener eventListener);

    public void forceDismiss();
    public boolean isShowing();
    public void show();
    public void dismiss();

    /**
     * Both callbacks receive the presenter itself, so one listener can serve several presenters.
     */
    public interface ProgressDialogEventListener {
        public void onUserCloseDialog(ProgressPresenterHandler dialog);
        public void onDialogClose(ProgressPresenterHandler dialog);
    }
}
