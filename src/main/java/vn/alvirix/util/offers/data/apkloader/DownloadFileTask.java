/*
 * Downloads one offer's file from the request link into local storage as a background task and
 * reports start, percentage progress, completion or failure to one listener. onPreExecute resets
 * progress and announces the start. doInBackground streams the URL into a file named after the
 * offer's APK name and reports each change of whole percent. onPostExecute turns the boolean
 * result into a completion or error callback, using the error code doInBackground recorded.
 */
package vn.alvirix.util.offers.data.apkloader;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.helpers.DataHelper;

public class DownloadFileTask extends MyAsyncTask<Void, Void, Boolean>{
	
	private File file;
	
	private Context context;

	
	private String fileName;
	
	private Exception mException = null;
	
	/**
	 * Percentage denominator, fixed in the constructor and always positive.
	 */
	int fileSize;
	
	static int FILE_DOWNLOAD_CAPACITY_CONSTANT = Constants.FILE_DOWNLOAD_CAPACITY_CONSTANT;
	
	private DownloadEventListener eventListener;
	
	public enum ErrorCode
	{
		NETWORK_ERROR,
		FILE_NOT_FOUND
	}
	
	private OfferRequest request;
	
	int lastPercent = 0;

	/**
	 * Set only by the IOException catch blocks, so it stays null for other failures.
	 */
	ErrorCode errorCode = null;
	
	public interface DownloadEventListener
	{
		void onDownloadStart(OfferRequest request);
		
		void onProgressUpdate(OfferRequest request,int percent, String fileName);
		
		void onDownloadError(OfferRequest request,ErrorCode errorCode ,String fileName);
		
		void onDownloadComplete(OfferRequest request,String fileName);
	}

	public DownloadFileTask(Context context,OfferRequest request,DownloadEventListener eventListener) {

		this.context = context;
		this.fileName = request.getOffer().getApkName();
		mException = null;
		fileSize = request.getOffer().getFileSize();
		// A zero or negative offer size would make the percentage meaningless, so the shared
		// default is used instead.
		if(fileSize <= 0){
			fileSize = FILE_DOWNLOAD_CAPACITY_CONSTANT;
		}
		this.request = request;
		this.eventListener = eventListener;
	}

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		lastPercent = 0;
		//Notify event start
		if(eventListener != null){
			eventListener.onDownloadStart(request);
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		int byteRead = -1;
		int byteWritten = 0;
		mException = null;

		InputStream is = null;
		OutputStream os = null;
		try {
			URL fileUrl = new URL(request.getLink());

			java.net.URLConnection urlConn = fileUrl.openConnection();
			
			// A timeout surfaces as an IOException and so becomes NETWORK_ERROR.
			urlConn.setConnectTimeout(30000);
			urlConn.setReadTimeout(30000);

			is = urlConn.getInputStream();
			// The folder must exist before FileOutputStream opens, or opening throws
			// FileNotFoundException.
			this.checkAndCreateDirectory();
			file = new File(DataHelper.getFileDownload(this.context, request.getOffer().getApkName()));
			os = new FileOutputStream(file);
			byte[] buf = new byte[8192];

			long tmpWritten = 0;
			while ((byteRead = is.read(buf)) >= 0) {
				os.write(buf, 0, byteRead);
				os.flush();
				byteWritten += byteRead;
				tmpWritten = byteWritten;
				// tmpWritten is a long, so the multiply by 100 is done in long arithmetic.
				// Example: with fileSize 20000, two full 8192-byte reads give 16384 * 100 / 20000
				// = 81, which is reported once.
				if(lastPercent != (int) ((tmpWritten *100 )/fileSize)){
					lastPercent =(int) ((tmpWritten *100 )/fileSize);
					// Called directly, so the listener runs on the thread executing
					// doInBackground.
					this.onProgressUpdate(lastPercent);
				}
			}
			
			

		} catch (FileNotFoundException e) {
			// Thrown either by getInputStream when the server reports the resource missing or when
			// the output file cannot be created.
			mException = e;
			e.printStackTrace();
			errorCode = ErrorCode.FILE_NOT_FOUND;
			return false;
		} catch (IOException e) {
			mException = e;
			e.printStackTrace();
			errorCode = ErrorCode.NETWORK_ERROR;
			return false;
		} catch (Exception e) {
			// Non-IO failures return false with errorCode left null, so the error callback
			// receives null.
			mException = e;
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// An empty response also returns false, with errorCode still null.
		if (byteWritten > 0 && mException == null) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Only the first value is used; doInBackground passes the whole percentage there.
	 */
	protected void onProgressUpdate(Integer... values) {
		if(eventListener != null){
			eventListener.onProgressUpdate(request, values[0], fileName);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		// Unboxed directly, which is fine because doInBackground returns only true or false.
		if(result){
			if(eventListener != null){
				eventListener.onDownloadComplete(request, fileName);
			}
		}else{
			if(eventListener != null){
				eventListener.onDownloadError(request, errorCode, fileName);
			}
		}
		
	}
	
	/**
	 * Creates the whole download root, parents included, when it is absent.
	 */
	private void checkAndCreateDirectory()
	{
	    String dir = DataHelper.getFileRootDownload(this.context);
	    
	    File new_dir = new File(dir);
	     if( !new_dir.exists() )
	          new_dir.mkdirs();
	    
	}

}
