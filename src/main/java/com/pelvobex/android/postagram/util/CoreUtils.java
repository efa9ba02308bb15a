/*
 * Static helpers used across the app: input checks for names, emails, addresses and card data,
 * number formatting, a square center-crop for bitmaps, the app version label, dialogs and an
 * invite-sharing intent. The validate methods and isValidData do more than return a result: on
 * failure they build and show an AlertDialog themselves. They therefore need a Context that can
 * host a dialog and should run on the UI thread. isValidEmailAddress, isValidCC and isStringEmpty
 * are pure checks with no UI.
 */
package com.pelvobex.android.postagram.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class CoreUtils{

	public static boolean isValidEmailAddress(String emailAddress){
		String expression = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

	public static boolean validateName(Context ctx, String name){
		boolean result = true;
		String errorMessage = "";

		// Only null or "" is rejected; a name of spaces passes.
		if (name == null  || name.equals("") || name.equals(null)){
			errorMessage = errorMessage + "- "
					+ ctx.getResources().getString(R.string.empty_name)
					+ " \n";
		}

		if (errorMessage.length()>0){
			result = false;
			new AlertDialog.Builder(ctx)
			.setTitle(R.string.error)
			.setMessage(errorMessage)
			.setNeutralButton(ctx.getResources().getString(R.string.try_again), null)
			.create()
			.show();
		}
		return result;
	}

	public static boolean isValidCC(String num){
		// The Luhn check, walking from the rightmost digit. Row 0 keeps a digit, and row 1 doubles
		// it and adds its digits, so 6 gives 12 and then 3. For "18": 8 from row 0 plus 1 doubled
		// to 2 gives 10, which is valid. num must hold only digits.
		int[][] sumTable = {{0,1,2,3,4,5,6,7,8,9},{0,2,4,6,8,1,3,5,7,9}};
		int sum = 0, flip = 0;

		for (int i = num.length() - 1; i >= 0; i--)
			sum += sumTable[flip++ & 0x1][Character.digit(num.charAt(i), 10)];
		return sum % 10 == 0;
	}  

	public static boolean validateEmail(Context ctx, String email){
		boolean result = true;
		String errorMessage = "";
		// A null email skips the check and counts as valid, while "" fails the pattern and shows
		// the dialog.
		if (email != null && !isValidEmailAddress(email))
		{
			errorMessage = errorMessage + "- "
					+ ctx.getResources().getString(R.string.empty_email)
					+ " ";
		}

		if (errorMessage.length()>0){
			result = false;
			new AlertDialog.Builder(ctx)
			.setTitle(R.string.error)
			.setMessage(errorMessage)
			.setNeutralButton(ctx.getResources().getString(R.string.try_again), null)
			.create()
			.show();
		}
		return result;
	}

	public static boolean validateAddressData(Context ctx, String street, String city, String zip){
		boolean result;
		// Any one of the three fields null or empty gives a single empty-address dialog.
		if(street == null || street.equals("") || city == null || city.equals("")  || zip == null || zip.equals("")){
			result = false;
			new AlertDialog.Builder(ctx)
			.setTitle(R.string.error)
			.setMessage(R.string.empty_address)
			.setNeutralButton(ctx.getResources().getString(R.string.try_again), null)
			.create()
			.show();
		}
		else{
			result = true;
		}
		return result;
	}
	public static boolean checkVersion(){
		// Parses the SDK level string and is true only above DONUT (API 4), so API 5 and later.
		return Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.DONUT;
	}

	public static String roundToDecimals(double num, int decimalPoints){
		String number = "";
		try{
			// Locale.US fixes '.' as the decimal separator whatever the device locale.
			DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
			// Gives exactly decimalPoints decimals, for example 3.14159 with 2 becomes "3.14".
			df.applyPattern("0.00");
			df.setMinimumFractionDigits(decimalPoints);
			df.setMaximumFractionDigits(decimalPoints);
			number = df.format(num);

		} catch(Exception e){
			e.printStackTrace();
			// The fallback truncates instead of rounding: 3.149 with 2 gives 314, then 3.14, then
			// "3.14".
			num = (int) (num * Math.pow(10, decimalPoints));
			number = "" + (num / Math.pow(10, decimalPoints));
		}
		return number;
	}

	/**
	 * Fills a REQUIRED_SIZE square from the middle of the bitmap. If either side is smaller than
	 * the target, the image is scaled so its shorter side equals REQUIRED_SIZE; larger images are
	 * not shrunk, only cropped. For example, 100x50 with size 200 scales by 4 to 400x200, and the
	 * source rect is inset 100 on each side to 100..300. The input ends up recycled on every path,
	 * so callers must not use it afterwards. The result is RGB_565, so transparency is lost.
	 */
	public static Bitmap getCenterCroppedBitmap(Bitmap bitmap, int REQUIRED_SIZE){

		int aspectHeight, aspectWidth;

		aspectHeight = bitmap.getHeight();
		aspectWidth = bitmap.getWidth();

		Bitmap newBitmap = Bitmap.createBitmap(REQUIRED_SIZE, REQUIRED_SIZE, Bitmap.Config.RGB_565);

		Canvas c = new Canvas(newBitmap);

		Matrix m = new Matrix();

		float scale = 1f;

		if (aspectHeight < REQUIRED_SIZE || aspectWidth < REQUIRED_SIZE)
		{
			if(aspectHeight < aspectWidth)
			{
				int newFilledHeightInt = aspectHeight + (REQUIRED_SIZE - aspectHeight);
				scale = (float)newFilledHeightInt / (float)aspectHeight;
			}
			else
			{
				int newFilledWidth = aspectWidth + (REQUIRED_SIZE - aspectWidth);
				scale = (float)newFilledWidth / (float)aspectWidth;
			}
		}

		m.postScale(scale, scale);

		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// With no scaling the platform may hand back the input itself; it is recycled below.
		if (scaledBitmap != bitmap) bitmap.recycle();
		Rect src = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

		Rect dst = new Rect(0, 0, REQUIRED_SIZE, REQUIRED_SIZE);

		int widthDifference = (src.width()-dst.width())/2;
		int heightDifference = (src.height()-dst.height())/2;

		// Insetting the source cuts the overflow evenly from both sides. Insetting the destination
		// centers a source that is narrower than the target and leaves an empty border.
		src.inset(Math.max(0, widthDifference), Math.max(0, heightDifference));
		dst.inset(Math.max(0, -widthDifference), Math.max(0, -heightDifference));

		Paint paint = new Paint();
		paint.setFilterBitmap(true);

		c.drawBitmap(scaledBitmap, src, dst, paint);

		scaledBitmap.recycle();

		return newBitmap;
	}

	public static String getAppVersion(Context ctx){
		String versionName = "v";
		try
		{
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = versionName + info.versionName;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// An unknown package gives "" instead of a bare "v".
			versionName = "";
		}
		return versionName;
	}

	public static void showErrorDialog(Context c, String msg) {
		try
		{
			// A null msg falls back to the generic error text, and any exception while building or
			// showing the dialog is swallowed.
			new AlertDialog.Builder(c).setTitle(R.string.error).setMessage(msg == null ? c.getResources().getString(R.string.generic_error): msg).setPositiveButton(R.string.ok, null).create().show();
		} catch (Exception ex) {
		}
	}

	public static boolean isValidData(Activity c, String num, String expiry, String zip, String sec, boolean savedBilling) {
		boolean result = true;

		// With saved billing all card checks are skipped and the result is true.
		if(!savedBilling){

			String errorMessage = "";
			if (num==null || num.equals("")|| num.equals(null)){
				errorMessage = errorMessage 
						+ c.getResources().getString(R.string.core_no_ccnum);
			} 
			if (expiry==null || expiry.equals("") || expiry.equals(null)){
				errorMessage = errorMessage 
						+ c.getResources().getString(R.string.core_no_exp);
			}
			if (zip==null || zip.equals("") || zip.equals(null)){
				errorMessage = errorMessage 
						+ c.getResources().getString(R.string.core_no_zip);
			} 
			// The security code fails when it is shorter than three characters; longer values pass
			// without a length cap.
			if (sec==null || sec.equals("") || sec.equals(null) || sec.length()<3){
				errorMessage = errorMessage 
						+ c.getResources().getString(R.string.core_no_cvv);
			} 
			// All failed fields are joined into one message in the order number, expiry, zip,
			// security code, and one dialog is shown.
			if (errorMessage.length()!=0){
				showErrorDialog(c, errorMessage);
				result = false;
			}
		}

		return result;
	}

	public static void showCVVInfo(Context c)
	{

		LayoutInflater inflater = LayoutInflater.from(c);
		View dialog = inflater.inflate(R.layout.alert_dialog_cvv, null);
		new AlertDialog.Builder(c)
		.setTitle(R.string.core_cvv_window)
		.setView(dialog)
		.setPositiveButton(R.string.ok, null)
		.create()
		.show();
	}

	public static void shareSMS(Context c, AppManager appManager){
		try{
			// First tries an SMS composer through ACTION_VIEW with the mms-sms type, putting the
			// share link into the invite text with String.format.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", String.format(c.getResources().getString(R.string.invite_intent_body), appManager.shareLink));
			sendIntent.setType("vnd.android-dir/mms-sms");
			c.startActivity(sendIntent);
		} catch(ActivityNotFoundException e) {
			e.printStackTrace();
			// If no app handles the SMS intent, the same text goes into a plain-text ACTION_SEND
			// with a chooser.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, c.getResources().getString(R.string.invite_intent_title));
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(c.getResources().getString(R.string.invite_intent_body), appManager.shareLink));

			c.startActivity(Intent.createChooser(sharingIntent, c.getResources().getString(R.string.invite_via)));
		}
	}

	public static boolean isStringEmpty( String string )
	{
		// Whitespace-only strings count as non-empty.
		return (string == null || string.length() <= 0);
	}

}
