/*
 * Holds one progress presenter chosen at construction and forwards every ProgressPresenterHandler
 * call to it. An Activity context gets AlvirixProgressDialog and any other context gets
 * AlvirixProgressView, so callers drive both the same way. setParentView is the one call that
 * reaches only the view variant.
 */
package vn.alvirix.util.ads.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class ProgressDialogHandler implements ProgressPresenterHandler {

    private Context context;

    /**
     * The delegate is fixed in the constructor and never replaced, so every forwarding method
     * below acts on the same instance.
     */
    private ProgressPresenterHandler progressDialog;

    public ProgressDialogHandler(Context context) {
        // Only an Activity context selects the dialog; any other Context, such as an application
        // context, falls through to the view variant.
        if(context instanceof Activity) {
            progressDialog = new AlvirixProgressDialog(context);
        } else {
            progressDialog = new AlvirixProgressView(context);
        }

    }

    /**
     * Has effect only when the view variant was chosen; with an Activity context the call is
     * silently ignored, so callers may invoke it regardless of context type.
     */
    public void setParentView(ViewGroup parentView) {
        if(progressDialog instanceof AlvirixProgressView) {
            ((AlvirixProgressView)progressDialog).setParentView(parentView);
        }
    }

    public void setTitle(String title) {
        progressDialog.setTitle(title);
    }

    public void setMessage(String message) {
        progressDialog.setMessage(message);
    }

    public void setIndeterminate(Boolean indeterminate) {
        progressDialog.setIndeterminate(indeterminate);
    }

    public void setProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    public void setDialogEventListener(ProgressDialogEventListener eventListener) {
        progressDialog.setDialogEventListener(eventListener);
    }

    public void forceDismiss() {
        progressDialog.forceDismiss();
    }

    public boolean isShowing() {
        return progressDialog.isShowing();
    }

    public void show() {
        progressDialog.show();
    }

    public void dismiss() {
        progressDialog.dismiss();
    }
}
