/*
 * Wraps the app's PackageManager to filter offer products and to check and install downloaded APK
 * files. An APK counts as valid when the file exists and PackageManager can parse it as an
 * archive; the dated check also requires the file to be no older than APK_EXPIRED_TIME. The
 * install methods start the system installer only for files that pass that check.
 */
package vn.alvirix.util.offers.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vn.alvirix.util.ads.utils.offline.Product;

public class PackageHelper {
	/**
	 * Ten minutes in milliseconds (600000).
	 */
	public static final long APK_EXPIRED_TIME = 10*60*1000;
	private Context context;
	private PackageManager packageManager;

	public PackageHelper(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
	}

	/**
	 * Works on a copy, so the given list is left unchanged; remove(Object) matches by equals and
	 * drops one element per installed product.
	 */
	public List<Product> removeInstalledProduct(List<Product> listProduct) {
		List<Product> returnProduct = new ArrayList<Product>();
		returnProduct.addAll(listProduct);
		for (Product product : listProduct) {
			if (isPackageInstalled(product.getPackageName())) {
				returnProduct.remove(product);
			}
		}

		return returnProduct;
	}
	
	/**
	 * A product is kept once, in input order, when any of its banners has exactly the requested
	 * size.
	 */
	public List<Product> getBannerSuportedList(List<Product> listProduct, Product.Banner.BannerSize bannerSize) {
		List<Product> returnProduct = new ArrayList<Product>();
		for (Product product : listProduct) {
			for(Product.Banner temp : product.getBannerList()) {
				if(temp.getBannerSize() == bannerSize) {
					returnProduct.add(product);
					break;
				}
			}
		}
		return returnProduct;
	}
	
	public boolean isValidApk(String pathName) {
		File file = new File(pathName);
		return isValidApk(file);
	}

	public boolean isValidApk(File file) {
		boolean flag = false;
		if (file.exists()) {
			PackageInfo info = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
			if (info != null) {
				flag = true;
			}
		}
		
		return flag;
	}
	
	public boolean isValidApk(String pathName, Date date) {
		File file = new File(pathName);
		return isValidApk(file, date);
	}
	
	public boolean isValidApk(File file, Date date) {
		boolean flag = false;
		try {
			// Age is date minus last-modified: with date at now, a file written 11 minutes ago
			// gives 660000 > 600000 and fails, while a file dated after date gives a negative
			// value and passes. A null date throws inside the try and yields false.
			if (file.exists() && (date.getTime() - file.lastModified()) <= APK_EXPIRED_TIME) {
				PackageInfo info = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
				if (info != null) {
					flag = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Starts the installer without FLAG_ACTIVITY_NEW_TASK, so context should be an Activity; the
	 * String overload adds that flag.
	 */
	public void openInstallApkDialog(File file) {
		if (context == null || file == null)
			return;
		if (!isValidApk(file))
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("filepath",file.getAbsolutePath());
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	public void openInstallApkDialog(String pathFile) {
		Log.i("AlvirixAdsLib", "start install:"+pathFile);
		File file = new File(pathFile);
		if (context == null || file == null)
			return;
		if (!isValidApk(file)) {
			Log.i("AlvirixAdsLib", "invalidapk");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("filepath",file.getAbsolutePath());
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Null or empty names count as not installed; otherwise only NameNotFoundException marks the
	 * package as absent.
	 */
	public boolean isPackageInstalled(String packagename) {
		if(packagename == null || packagename.equals(""))
			return false;
		boolean flag = true;
		try {
			packageManager.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException ex) {
			flag = false;
		}
		return flag;
	}
}
