/*
 * Wraps one DownloadFileTask in a status-bar notification and relays every task callback to an
 * outer listener. startDownload launches the task at most once. The start callback builds the
 * notification with an indeterminate bar and the offer's icon. An error removes the notification
 * and shows a toast. Completion turns it into a tap-to-open entry for the downloaded APK. The
 * manager and builder created at start are reused by the later callbacks, so those callbacks rely
 * on the start callback having run first.
 */
package vn.alvirix.util.offers.data.apkloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;

import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.helpers.DataHelper;
import vn.alvirix.util.offers.data.imageloader.ImageLoader;

public class Downloader implements DownloadFileTask.DownloadEventListener {

	/**
	 * Set on the first startDownload and never cleared, so each Downloader runs one download.
	 */
	private DownloadFileTask downloadFileTask;
	private int idText;
	private int idLayout;
	private int idProgressBar;
	private int idIcon;
	private int idBtnClose;

	/**
	 * Built in onDownloadStart and updated again in onDownloadComplete, so both post the same
	 * notification.
	 */
	NotificationCompat.Builder builder;

	private DownloadFileTask.DownloadEventListener eventListener;
	private NotificationManager notificationManager;
	private Context context;

	private RemoteViews contentView;
	
	private int notificationId;

	private ImageLoader imageLoader;
	/**
	 * Initial downloader
	 * 
	 * @param context
	 * @param eventListener
	 */
	public Downloader(Context context, DownloadFileTask.DownloadEventListener eventListener, ImageLoader imageLoader) {
		this.context = context;
		this.eventListener = eventListener;
		// Resolved by name in the host app's package; getIdentifier returns 0 for a name that does
		// not exist there.
		idLayout = context.getResources().getIdentifier("notification_progress_layout", "layout", context.getPackageName());
		idProgressBar = context.getResources().getIdentifier("pgb_status_progress", "id", context.getPackageName());
		idText = context.getResources().getIdentifier("txt_status", "id", context.getPackageName());
		idIcon = context.getResources().getIdentifier("status_icon", "id", context.getPackageName());
		idBtnClose = context.getResources().getIdentifier("btn_cancel", "id", context.getPackageName());
		// Current time in tenths of a second, narrowed to int by dropping high bits. Two
		// Downloaders made within the same 100 ms get the same id, and the later notification
		// replaces the earlier one.
		notificationId = (int) (System.currentTimeMillis() / 100);
		this.imageLoader = imageLoader;
	}

	/**
	 * Start download a file
	 * 
	 * @param offer
	 */
	public void startDownload(OfferRequest offer) {
		if (downloadFileTask == null) {
			this.downloadFileTask = new DownloadFileTask(this.context, offer, this);
			this.downloadFileTask.execute();
		}
	}

	@Override
	public void onDownloadStart(OfferRequest request) {

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		builder = new NotificationCompat.Builder(this.context);

		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setTicker("T\u00e1\u00ba\u00a3i file cho: " + request.getOffer().getName());
		// The bitmap comes from the shared ImageLoader by the offer's icon link.
		builder.setLargeIcon(imageLoader.getBitmap(request.getOffer().getIconLink()));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentText("\u00c4\ufffdang trong qu\u00c3\u00a1 tr\u00c3\u00acnh t\u00e1\u00ba\u00a3i xu\u00e1\u00bb\u2018ng");
		builder.setContentTitle("T\u00e1\u00ba\u00a3i file cho: " + request.getOffer().getName());
		// Shows an indeterminate bar. Progress callbacks only forward to the outer listener and
		// never update this notification.
		builder.setProgress(0, 0, true);
		builder.setAutoCancel(true);
		// Ongoing keeps it from being swiped away until completion clears the flag.
		builder.setOngoing(true); 
		notificationManager.notify(notificationId, builder.build());

		if (eventListener != null) {
			eventListener.onDownloadStart(request);
		}
	}

	@Override
	public void onProgressUpdate(OfferRequest request, int percent, String fileName) {

		if (eventListener != null) {
			eventListener.onProgressUpdate(request, percent, fileName);
		}
	}

	@Override
	public void onDownloadError(OfferRequest request, DownloadFileTask.ErrorCode errorCode, String fileName) {
		// Removes the in-progress notification that was posted under the same id at start.
		notificationManager.cancel(notificationId);
		Toast.makeText(context, "T\u00e1\u00ba\u00a3i file kh\u00c3\u00b4ng th\u00c3\u00a0nh c\u00c3\u00b4ng", Toast.LENGTH_SHORT).show();
		if (eventListener != null) {
			eventListener.onDownloadError(request, errorCode, fileName);
		}
	}

	@Override
	public void onDownloadComplete(OfferRequest request, String fileName) {

		// Zero max with indeterminate off removes the progress bar.
		builder.setProgress(0, 0, false);
		builder.setContentText("T\u00e1\u00ba\u00a3i th\u00c3\u00a0nh c\u00c3\u00b4ng, nh\u00e1\u00ba\u00a5n \u00c4\u2018\u00e1\u00bb\u0192 c\u00c3\u00a0i \u00c4\u2018\u00e1\u00ba\u00b7t");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("filepath", fileName);
		// The path is rebuilt from fileName through the same DataHelper call the task used to
		// write the file. With the APK MIME type, ACTION_VIEW hands the file to the package
		// installer.
		intent.setDataAndType(Uri.fromFile(new File(DataHelper.getFileDownload(context, fileName))), "application/vnd.android.package-archive");
		// The activity is launched from a notification rather than from an activity, so it needs
		// its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		notificationManager.notify(notificationId, builder.build());

		if (eventListener != null) {
			eventListener.onDownloadComplete(request, fileName);
		}

	}

}
