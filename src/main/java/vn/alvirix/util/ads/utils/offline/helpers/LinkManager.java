/*
 * Fetches an offer link for one Product off the main thread, then either hands the result to a
 * listener or acts on it directly. GetLinkAsyncTask takes the Product in doInBackground and calls
 * GetLinkRequest.getLink only when NetworkUtil reports a connection. It returns null when offline,
 * cancelled or given no input. onPostExecute then reports success or failure to the listener if
 * one is set; otherwise it opens the link in a viewer activity or shows an alert. In every path it
 * clears the product's progressing flag last.
 */
package vn.alvirix.util.ads.utils.offline.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest;
import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest.LinkRequest;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;

public class LinkManager {

    public interface GetLinkEventListener {

        void onGetLinkSuccess(Product product, LinkRequest request);

        void onGetLinkFailure(Product product, LinkRequest request);
    }

    public static class GetLinkAsyncTask extends MyAsyncTask<Product, Void, LinkRequest> {
        private Context context;
        private GetLinkEventListener eventListener;
        private Product product;

        public GetLinkAsyncTask(Context context) {
            this.context = context;
        }

        /**
         * Optional; while it is null, onPostExecute handles the outcome itself by opening the link
         * or showing an alert.
         */
        public void setEventListener(GetLinkEventListener eventListener) {
            this.eventListener = eventListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected LinkRequest doInBackground(Product... offers) {
            // Only the first Product is used; an empty call yields null, which onPostExecute
            // treats as failure.
            if (offers.length == 0) return null;
            product = offers[0];
            if (NetworkUtil.haveInternet(context)) {
                LinkRequest linkRequest = GetLinkRequest.getLink(context, product);
                // If the task was cancelled while the request ran, the result is discarded and
                // null is returned.
                if (!isCancelled()) return linkRequest;
            }
            return null;
        }

        @Override
        protected void onPostExecute(LinkRequest linkRequest) {
            // A null result (offline, cancelled or no input) takes the failure branch, and a
            // listener then receives null as the request.
            if (linkRequest != null && linkRequest.isSuccess()) {
                if (eventListener != null)
                    eventListener.onGetLinkSuccess(product, linkRequest);
                else {
                    Intent next = new Intent(Intent.ACTION_VIEW);
                    next.setData(Uri.parse(linkRequest.getLink()));
                    // Starting an activity from a non-Activity context requires NEW_TASK.
                    next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(next);
                }
            } else {
                if (eventListener != null)
                    eventListener.onGetLinkFailure(product, linkRequest);
                else {
                    // The negative button has no listener, so tapping it only closes the dialog.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setMessage("\u00e1\u00bb\u00a8ng d\u00e1\u00bb\u00a5ng hi\u00e1\u00bb\u2021n kh\u00c3\u00b4ng kh\u00e1\u00ba\u00a3 d\u00e1\u00bb\u00a5ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau");
                    alertDialog.setNegativeButton("\u00c4\ufffd\u00c3\u00b3ng", null);
                    alertDialog.show();
                }
            }
            // Runs after both branches, so the flag is cleared on success and on failure alike.
            product.setProgressing(false);
        }

    }
}
