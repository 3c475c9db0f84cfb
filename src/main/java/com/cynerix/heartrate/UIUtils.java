/*
 * Static helpers for the UI: one shared progress dialog and alert dialog, network checks, a
 * blinking two-frame progress-circle image, and text spans that shrink a suffix. The progress
 * dialog lives in one static field: showDialog replaces whatever is open, updateDialog changes or
 * creates it, and hideDialog dismisses it and clears the field. The class also implements
 * X509TrustManager. Its server check tests the leaf certificate's dates and then hands the chain
 * to the platform's default trust manager.
 */
package com.cynerix.heartrate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UIUtils implements X509TrustManager
{

	/**
	 * The single progress dialog shared by showDialog, updateDialog and hideDialog. It is null
	 * after hideDialog.
	 */
	private static ProgressDialog	progressDialog	= null;
	/**
	 * The most recent alert from showAlert. hideAlert dismisses it, and showAlert overwrites it
	 * with each new alert.
	 */
	private static AlertDialog		alert			= null;
	public static interface Listener
	{

		void onFinish(boolean success);
	}

	/**
	 * Any open dialog is dismissed first so that only one shows. With a null context nothing new
	 * is built, and the field keeps the dismissed dialog until hideDialog clears it.
	 */
	public static void showDialog(Context context, int stringID)
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		if (context != null)
		{
			progressDialog = new ProgressDialog(context);
			String string = context.getString(stringID);
			progressDialog.setMessage(string);
			// The back key cannot close it; only hideDialog or a later showDialog removes it.
			progressDialog.setCancelable(false);

			if (progressDialog != null)
			{
				progressDialog.show();
			}
		}
	}

	public static void hideDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			// Clearing the field is what lets updateDialog(Context, String) know it must create a
			// fresh dialog.
			progressDialog = null;
		}
	}

	public static void hideAlert()
	{
		if (alert != null)
		{
			alert.dismiss();
			alert = null;
		}
	}

	/**
	 * This changes only the text of an open dialog and does nothing when none is showing.
	 */
	public static void updateDialog(String string)
	{
		if (progressDialog != null)
		{
			progressDialog.setMessage(string);
		}
	}

	/**
	 * Unlike the one-argument form, this creates and shows a non-cancelable dialog when none is
	 * open, so one call can both start and update the progress text.
	 */
	public static void updateDialog(Context context, String string)
	{

		if (progressDialog != null)
		{
			progressDialog.setMessage(string);
		}

		else
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(string);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * The OK button's handler is empty, so a click just closes the alert through AlertDialog's
	 * default behaviour. The alert is kept in a field so hideAlert can close it from elsewhere.
	 */
	public static void showAlert(int titleID, int messageID, Context context)
	{
		String title = context.getString(titleID);
		String message = context.getString(messageID);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		alert = builder.create();

		alert.show();
	}

	private static HttpURLConnection	connection;
	private static OutputStream			outputStream;
	private static InputStream			inputStream;

	static String						TAG				= "UIUtils";

	private static int					DownedFileLength	= 0;

	private static Context				context1;
	private static AlertDialog			alertDialog;

	private static TextView					proessTextView;

	private static ProgressBar				progressBar;

	private static int						FileLength;

	private static String					bleString		= "";

	private static String					BLE_PATH		= "";

	/**
	 * Copies the session's device version into bleString as text.
	 */
	private static void getDeviceInfo()
	{
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		bleString = String.valueOf(deviceInfo.version);
	}

	/**
	 * Returns true only when there is an active network and it reports itself available. A null
	 * context or no active network gives false.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		if (context != null)
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null)
			{
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Asks about the Wi-Fi network specifically, whether or not it is the active one, and returns
	 * false for a null context or missing Wi-Fi info.
	 */
	public static boolean isWifiConnected(Context context)
	{
		if (context != null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null)
			{
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Clamps the percentage to 0..100 and alternates drawables circle_p and circle_(p-1), so the
	 * ring's last step blinks. For example, 40 uses circle_40 and circle_39, 0 uses circle_0
	 * twice, and 150 uses circle_100 twice.
	 */
	public static ImageView updateCircle(Context mcontext, ImageView iv, int percentage)
	{
		int percentage_s = Math.max(percentage, 0);
		int curent_p = percentage_s;
		if (percentage_s > 0 && percentage_s <= 100)
		{
			curent_p = percentage_s - 1;

		}
		else if (percentage_s > 100)
		{
			percentage_s = 100;
			curent_p = percentage_s;
		}
		// Drawables are looked up by name, so circle_0 through circle_100 must exist. A missing
		// name gives id 0, and getDrawable then throws Resources.NotFoundException.
		int percentage_id1 = mcontext.getResources().getIdentifier("circle_" + percentage_s, "drawable", mcontext.getPackageName());
		int percentage_id2 = mcontext.getResources().getIdentifier("circle_" + curent_p, "drawable", mcontext.getPackageName());
		Drawable percentage_drawable = mcontext.getResources().getDrawable(percentage_id1);
		Drawable percentage_drawable2 = mcontext.getResources().getDrawable(percentage_id2);
		AnimationDrawable percentage_ad = new AnimationDrawable();
		percentage_ad.setOneShot(false); // 循环显示两帧
		percentage_ad.addFrame(percentage_drawable, 500); // 动画的每一帧的持续时间
		percentage_ad.addFrame(percentage_drawable2, 500); // 动画的每一帧的持续时间
		// The same ImageView is returned, now running the animation.
		iv.setImageDrawable(percentage_ad);
		percentage_ad.start();
		return iv;
	}

	public static Spannable makeAttributedString(String value, String unit)
	{

		String string = value + unit;
		Spannable wordToSpan = new SpannableString(string);
		// Only the unit suffix is drawn at half size; for example, "72"+"bpm" shrinks characters 2
		// to 5.
		wordToSpan.setSpan(new RelativeSizeSpan(0.5f), value.length(), string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return wordToSpan;
	}

	/**
	 * One absolute size, in pixels as this AbsoluteSizeSpan constructor takes it, covers the whole
	 * string.
	 */
	public static SpannableString makeAttributedString(String str, int size)
	{

		SpannableString sstr = new SpannableString(str);
		AbsoluteSizeSpan span = new AbsoluteSizeSpan(size);
		sstr.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sstr;
	}

	public static Spannable makeAttributedString1(String value, Context context)
	{

		Settings settings = Session.getInstance().settings;
		Spannable wordToSpan = new SpannableString(value);

		Calendar c = Calendar.getInstance();

		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 00);
		c.set(Calendar.SECOND, 00);
		Date m10 = c.getTime();

		// m10 is taken before the hour moves on to 12, so the branch below runs for hour 11.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 00);
		c.set(Calendar.SECOND, 00);
		Date m12 = c.getTime();

		Date date = new Date(System.currentTimeMillis());
		int currenthour = date.getHours();

		// The hour comes from the device clock. At 11:30 the small text starts at index 5; at
		// 09:15 or 14:00 it starts at index 4. value must be at least that long, or setSpan throws
		// IndexOutOfBoundsException.
		if (m10.getHours() < currenthour && currenthour < m12.getHours())
		{

			wordToSpan.setSpan(new RelativeSizeSpan(0.5f), 5, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 较小
		}
		else
		{
			wordToSpan.setSpan(new RelativeSizeSpan(0.5f), 4, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 较小
		}
		return wordToSpan;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{

	}

	/**
	 * The leaf certificate's dates are checked first, then the first X509TrustManager of the
	 * platform default factory validates the whole chain. Every exception, including one from an
	 * empty chain, becomes a CertificateException with the same message.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			chain[0].checkValidity();
			// 交给系统默认的证书校验
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trusted certificate
			// store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					((X509TrustManager) manager).checkServerTrusted(chain, authType);
					return;
				}
			}
			// This line is reached only when the factory yields no X509TrustManager.
			throw new CertificateException("Certificate not valid or trusted.");
		}
		catch (Exception e)
		{

			throw new CertificateException("Certificate not valid or trusted.");
		}

	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}

}
