/*
 * Static helpers shared across screens: loose JSON and flag parsing, EAN-13 check-digit
 * validation, date and text formatting, asset reading, random strings, product sharing, a
 * cross-delivery dialog and a set of view animations. showView and hideView route through
 * createAnimation, whose listener sets visibility at start or end and then runs the optional
 * callback. expand, expandFromLayout and collapse change layout height frame by frame, and by
 * default derive their duration from the view's height in dp. createProductAdapter builds a
 * horizontal product list whose quantity changes are forwarded to the caller's ProductPricing.
 */
package app.api;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.views.CustomAlertDialog;
import com.mercaldas.android.vtex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.ProductAdapter;
import app.contracts.ProductPricing;
import app.contracts.SearchView;
import app.decorations.SpacingDecoration;
import app.store.StoreConfig;

public class AppUtils {
	/**
	 * Shared SecureRandom used by randomAlphanumeric, which draws from the 62 digits and ASCII
	 * letters in AB.
	 */
	static SecureRandom rnd = new SecureRandom();
	private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	static {
		new AtomicInteger(1);
	}

	/**
	 * Removes the [" and "] markers so the text of a one-element JSON array like ["Si"] reads as
	 * Si. The comparison ignores case, so any other value is false, and a null value throws.
	 */
	public static boolean isAffirmative(String value) {
		return value.replace("[\"", "").replace("\"]", "").equalsIgnoreCase("Si");
	}

	public static boolean optAffirmative(JSONObject jsonObject, String key) {
		// A missing key defaults to "No", so absent flags read as false.
		return isAffirmative(jsonObject.optString(key, "No"));
	}

	/**
	 * Returns null when formatting fails. The clock is UTC regardless of the device zone, and the
	 * am/pm markers are forced to lowercase, while month and day names still follow the default
	 * locale. An invalid pattern throws from the SimpleDateFormat constructor, which sits outside
	 * the try.
	 */
	public static String formatUtcDate(Date dt, String format){
		String formattedDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			DateFormatSymbols dfs = new DateFormatSymbols();
			dfs.setAmPmStrings(new String[]{"am", "pm"});
			sdf.setDateFormatSymbols(dfs);

			// A null dt throws here and is caught, so the method yields null.
			formattedDate = sdf.format(dt.getTime());
		}catch (Exception e) {
			Log.logDebug("TEST", "e = " + e.getLocalizedMessage());
		}
		return formattedDate;
	}

	/**
	 * Masks off the alpha byte and prints six lowercase hex digits, keeping leading zeros. For
	 * example, 0xFF3366CC becomes #3366cc.
	 */
	public static String getColorHex(Context ctx, @ColorRes int colorRes) {
		return String.format("#%06x", ContextCompat.getColor(ctx, colorRes) & 0xFFFFFF);
	}

	/**
	 * Resolves the string through the application singleton's context, so no Activity is needed.
	 */
	public static String getAppString(@StringRes int resId) {
		return CustomApplication.getInstance().getApplicationContext().getString(resId);
	}

	/**
	 * Null or empty arrays give "", and other elements are joined with ", ", so ["a","b",3] gives
	 * "a, b, 3". A JSONException discards everything built so far and returns "".
	 */
	public static String joinValues(JSONArray a) {
		try {
			if (a == null || a.length() == 0) {
				return "";
			}
			StringBuffer s = new StringBuffer();
			s.append(a.getString(0));
			for (int i = 1; i < a.length(); i++) {
				s.append(", ").append(a.get(i));
			}
			return s.toString();
		}catch (JSONException ignored) {
		}
		return "";
	}

	/**
	 * The literal text "null" counts as blank as well, as produced when a JSON null is turned into
	 * a string. Whitespace-only strings are not blank.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.isEmpty() || s.equals("null");
	}

	/**
	 * Left-pads the code to 13 characters with zeros, so shorter codes are checked as EAN-13. For
	 * example, "12" becomes 0000000000012, whose computed digit 7 does not match 2, so the result
	 * is false. Longer strings are not cut, so everything from index 12 on is compared against one
	 * digit.
	 */
	public static boolean isValidEan13(String eanString) {
		eanString = StringUtils.leftPad(eanString, 13, "0");
		String realControlDigit = eanString.substring(12);
		int calculatedControlDigit = calcEanCheckDigit(eanString.substring(0, 12));

		Log.logMain("EAN: "+eanString+" 12 DIGITS: "+eanString.substring(0, 12)+" Last: "+realControlDigit+" Control:"+calcEanCheckDigit(eanString.substring(0, 12)));

		return realControlDigit.equals(String.valueOf(calculatedControlDigit));
	}

	/**
	 * Weights the digits 1,3,1,3… from the left, because pos flips before its first use. The
	 * result is (10 − sum mod 10), with 10 mapped to 0. For example, 000000000001 sums to 3 and
	 * gives 7, and twelve zeros sum to 0 and give 0. Non-digit characters are not rejected.
	 */
	public static int calcEanCheckDigit(String digits) {
		char [] values = digits.toCharArray();
		int pos = 3; // alternate beetween 1 and 3
		int checkDigit = 0;
		for (int i = 0; i < values.length; i++) {
			int digitValue = Character.getNumericValue(values[i]);
			checkDigit += (digitValue * (pos = (pos == 3 ? 1 : 3)) );
		}
		checkDigit = 10 - (checkDigit%10);
		return checkDigit != 10 ? checkDigit : 0;
	}

	/**
	 * Closes the dialog before running the accept action.
	 */
	private static void dismissAndRun(CustomAlertDialog dialog, Runnable runnable, View view) {
		dialog.dismiss();
		runnable.run();
	}

	/**
	 * Joins lines with '\n' and adds no trailing newline, so CRLF endings come back as LF and an
	 * empty asset gives "". Bytes are decoded with the platform default charset, and any
	 * IOException is logged and yields null.
	 */
	public static String readAssetText(Context ctx, String path) {
		BufferedReader reader = null;
		try {
			StringBuilder assetString = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(ctx.getAssets().open(path)));
			boolean empty = true;
			String line;
			while ((line = reader.readLine()) != null) {
				if (empty) {
					empty = false;
				} else {
					assetString.append('\n');
				}
				assetString.append(line);
			}
			return assetString.toString();
		} catch (IOException e) {
			Log.logDebug("Main", "Error opening asset " + path);
		} finally {
			// Closing in finally releases the asset stream on both the success and the error path.
			// A close failure is only logged and does not change the returned text.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					Log.logDebug("Main", "Error closing asset " + path);
				}
			}
		}
		return null;
	}

	/**
	 * Each character is drawn uniformly from the 62 in AB. A len of 0 returns "", and a negative
	 * len throws from the StringBuilder constructor.
	 */
	public static String randomAlphanumeric(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		return sb.toString();
	}

	public static void showWithScale(View view) {
		showWithScale(view, null);
	}

	public static void showWithScale(View view, final Runnable onAnimationEnd) {
		showWithScaleAnimation(view, onAnimationEnd, null);
	}

	/**
	 * Scales the view from zero to full size around its center over 300 ms, with an overshoot. A
	 * non-null i only delays the start by 300 ms, and its value is ignored. The callback runs when
	 * the animation ends.
	 */
	public static void showWithScaleAnimation(View view, final Runnable onAnimationEnd, Integer i) {
		ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(300);

		if (i != null) {
			scale.setStartOffset(300);
		}
		scale.setInterpolator(new OvershootInterpolator());
		if (onAnimationEnd != null) {
			scale.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					onAnimationEnd.run();
				}
			});
		}
		view.startAnimation(scale);
	}

	public static void setViewBackground(View view, Drawable background){
		view.setBackground(background);
	}

	/**
	 * The shorter overloads fill the missing flags with false: no points and no alpha entrance
	 * animation.
	 */
	public static AnimationAdapter createProductAdapter(View v, ArrayList<Product> products, int listResId, int noItemsResId, String catName, final SearchView searchViewListener, final ProductPricing prices, boolean showPrices){
		return createProductAdapter(v, products, listResId, noItemsResId, catName, false, searchViewListener, prices, showPrices);
	}

	public static AnimationAdapter createProductAdapter(View v, final ArrayList<Product> products, int listResId, int noItemsResId, String catName, boolean showPoints, final SearchView searchViewListener, final ProductPricing prices, boolean showListPrices){
		return createProductAdapter(v, products, listResId, noItemsResId, catName, showPoints, false, searchViewListener, prices, showListPrices);
	}

	public static AnimationAdapter createProductAdapter(View v, final ArrayList<Product> products, int listResId, int noItemsResId, String catName, boolean showPoints, boolean animateFirstTime, final SearchView searchViewListener, final ProductPricing prices, boolean showListPrices){
		// Returns null without touching anything when there is no view or context. Otherwise the
		// list with listResId must exist inside v.
		if(v != null && v.getContext() != null) {
			RecyclerView.LayoutManager lm = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);
			RecyclerView grid = v.findViewById(listResId);
			// Detaches the old adapter before the list is rebuilt.
			grid.setAdapter(null);
			final ArrayList<Product> list = new ArrayList<>();
			// With category search on, out-of-stock products are dropped, so adapter positions
			// refer to this filtered copy and not to products.
			if (StoreConfig.getComponent().isSearchByCategory()) {
				for (Product p : products) {
					if (p.hasStock()) {
						list.add(p);
					}
				}
			} else {
				list.addAll(products);
			}
			// The positional calls index into the filtered list and change the quantity of its main
			// SKU through the caller. The SKU-based calls return 0.
			ProductAdapter productAdapter = new ProductAdapter(list, showPoints, catName, searchViewListener, new ProductPricing() {
				@Override
				public void onProductClicked(Product product) {
					prices.onProductClicked(product);
				}

				@Override
				public int subtractOne(Sku sku) {
					return 0;
				}

				@Override
				public int addOne(Sku sku) {
					return 0;
				}

				@Override
				public int subtractOneAt(int productPos) {
					return prices.subtractOne(list.get(productPos).getMainSku());
				}

				@Override
				public int addOneAt(int productPos) {
					return prices.addOne(list.get(productPos).getMainSku());
				}
			}, showListPrices);
			lm.setAutoMeasureEnabled(true);
			// Added only once, so rebuilding the same RecyclerView does not stack spacing
			// decorations.
			if (grid.getItemDecorationCount() == 0) {
				grid.addItemDecoration(new SpacingDecoration(10));
			}
			grid.setLayoutManager(lm);
			grid.setHasFixedSize(true);
			grid.setItemAnimator(new FadeInAnimator());
			AnimationAdapter adapter = null;
			// When animateFirstTime is set, an alpha fade with a 500 ms overshoot is nested inside
			// the scale adapter so items fade and grow together. Otherwise items only scale.
			if(animateFirstTime){
				AlphaInAnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(productAdapter);
				alphaAdapter.setDuration(500);
				alphaAdapter.setFirstOnly(false);
				alphaAdapter.setInterpolator(new OvershootInterpolator(.5f));
				ScaleInAnimationAdapter scaleAdapter = new ScaleInAnimationAdapter(alphaAdapter);
				adapter = scaleAdapter;
			}else{
				ScaleInAnimationAdapter scaleAdapter = new ScaleInAnimationAdapter(productAdapter);
				adapter = scaleAdapter;
			}
			// With first-only off, items animate every time they are bound, including when they
			// are scrolled back into view.
			adapter.setFirstOnly(false);
			grid.setNestedScrollingEnabled(true);
			grid.setAdapter(adapter);
			// Hides the empty-state view and shows the list, so callers get the populated state on
			// return.
			v.findViewById(noItemsResId).setVisibility(View.GONE);
			grid.setVisibility(View.VISIBLE);
			return adapter;
		}
		return null;
	}

	/**
	 * Does nothing unless the view's params support margins. Start and end are set from l and r as
	 * well, so direction-aware margins agree with the left and right values.
	 */
	public static void setMargins(View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			p.setMarginEnd(r);
			p.setMarginStart(l);
			v.requestLayout();
		}
	}

	/**
	 * When the product has a URL, its authority is replaced by the saved store's base URL
	 * authority, or by a fixed fallback when no store or base URL is stored. Scheme, path and
	 * query are kept. A null URL is shared as null text, and the product name becomes the subject.
	 */
	public static void shareProduct(Context ctx, Product product) {
		String urlToShare = product.getUrl();

		if (urlToShare != null) {
			Uri intentUri = Uri.parse(urlToShare);
			Store store = Store.restore(ctx);
			String expectedAuthority;
			if (store != null && !isBlank(store.getBaseUrl())) {
				expectedAuthority = Uri.parse(store.getBaseUrl()).getAuthority();
			} else {
				expectedAuthority = "www.store.example";
			}

			// Rewrites only when the authorities differ, so an already matching URL is shared
			// unchanged.
			if (!intentUri.getAuthority().equals(expectedAuthority)) {
				urlToShare = intentUri.buildUpon()
						.authority(expectedAuthority)
						.build()
						.toString();
			}
		}

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, product.getName());
		sendIntent.setType("text/plain");
		ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.sendTo)));
	}

	/**
	 * Shows nothing unless the store uses the simple cart. outOfStock picks the single-product
	 * wording, otherwise the multiple one. Without onAccept, only the cancel action is offered.
	 */
	public static void showCrossDeliveryDialog(Context context, boolean outOfStock, Runnable onAccept) {
		if (StoreConfig.getComponent().hasSimpleCart()) {
			CustomAlertDialog dialog = new CustomAlertDialog(context);
			dialog.setDescription(outOfStock ?
					R.string.product_cross_delivery_dialog_description_single
					: R.string.product_cross_delivery_dialog_description_multiple);
			if (onAccept != null) {
				dialog.setAcceptButton(R.string.product_cross_delivery_dialog_accept, view -> dismissAndRun(dialog, onAccept, view));
			}
			dialog.setCancelText(R.string.cancel);
			dialog.show();
		}
	}

	/**
	 * Animates scrollY from its current value to target over duration ms.
	 */
	public static void animateScrollY(ScrollView sv, int target, int duration) {
		ObjectAnimator.ofInt(sv, "scrollY", target).setDuration(duration).start();
	}

	/**
	 * Runs a 300 ms property translation and a 300 ms alpha animation together. At the end the
	 * view becomes VISIBLE only if alphaFin is exactly 1, and any other value leaves it GONE.
	 */
	public static void translateAndFade(final View view, float transX, float transY, float alphaIni, final float alphaFin) {
		view.animate().translationY(transY).translationX(transX).setDuration(300).start();
		AlphaAnimation animation = new AlphaAnimation(alphaIni, alphaFin);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(alphaFin == 1) {
					view.setVisibility(View.VISIBLE);
				}else {
					view.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		view.startAnimation(animation);
	}

	@Deprecated
	public static ArrayList toList(JSONArray a) {
		ArrayList l = new ArrayList();
		if (a != null) {
			try {
				for (int i = 0, len = a.length(); i < len; i++) {
					l.add(a.get(i).toString());
				}
			} catch (JSONException ignored) {
			}
		}
		return l;
	}

	/**
	 * Stops at the first non-blank value. With no arguments it returns true.
	 */
	public static boolean allBlank(String... values) {
		boolean allBlank = true;
		for (int i = 0; i < values.length && allBlank; i++) {
			allBlank = isBlank(values[i]);
		}
		return allBlank;
	}

	/**
	 * setFillAfter keeps the final alpha after the animation ends. The view alpha is reset to 1
	 * first because the animation's value multiplies it, so the end opacity equals to.
	 */
	public static void fadeTo(View view, float from, float to, int duration) {
		AlphaAnimation alpha = new AlphaAnimation(from, to);
		alpha.setDuration(duration);
		alpha.setFillAfter(true);
		view.setAlpha(1);
		view.startAnimation(alpha);
	}

	@Deprecated
	public static JSONArray toJsonArray(ArrayList<?> shelfEntries) {
		JSONArray array = new JSONArray();
		for (int i = 0; shelfEntries != null && i < shelfEntries.size(); i++) {
			array.put(shelfEntries.get(i));
		}
		return array;
	}

	public static void collapse(View v, Integer duration) {
		collapse(v, duration, null);
	}
	
	/**
	 * Starts from the measured height and shrinks it linearly, so the view must already have been
	 * measured. On the last frame the view becomes GONE instead of getting height 0, so its layout
	 * height keeps the previous frame's value.
	 */
	public static void collapse(final View v, Integer duration, final Runnable onAnimationEnd) {
		final int initialHeight = v.getMeasuredHeight();
		
		Animation a = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}else{
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					lp.height = (initialHeight - (int)(initialHeight * interpolatedTime));
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		
		// 1dp/ms
		a.setDuration(duration != null ? duration : (int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		if (onAnimationEnd != null) {
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					onAnimationEnd.run();
				}
			});
		}
		v.startAnimation(a);
	}

	public static void expand(View v, Integer duration) {
		expand(v, duration, null);
	}

	/**
	 * Measures with the parent's inner width fixed and the height unconstrained to get the natural
	 * height, so the parent must already be laid out. The height then starts at 1 px and grows
	 * linearly toward that target.
	 */
	public static void expand(final View v, Integer duration, final Runnable onAnimationEnd) {
		View parent = (View) v.getParent();
		int parentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		v.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Switching to WRAP_CONTENT on the last frame lets the view keep resizing with its
				// content after the animation.
				v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration(duration != null ? duration : (int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		if (onAnimationEnd != null) {
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					onAnimationEnd.run();
				}
			});
		}
		v.startAnimation(a);
	}

	public static void expandFromLayout(View v, Integer duration) {
		expandFromLayout(v, duration, null);
	}

	/**
	 * Works like expand, but measures against the view's own width minus its margins as an upper
	 * bound and starts from height 0. The params must be LinearLayout.LayoutParams, or the cast
	 * throws.
	 */
	public static void expandFromLayout(final View v, Integer duration, final Runnable onAnimationEnd) {
		v.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(v.getWidth() - layoutParams.leftMargin - layoutParams.rightMargin, View.MeasureSpec.AT_MOST);

		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		v.measure(widthMeasureSpec, heightMeasureSpec);
		final int targetHeight = v.getMeasuredHeight();
		v.getLayoutParams().height = 0;

		Animation a = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration(duration != null ? duration : (int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		if (onAnimationEnd != null) {
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					onAnimationEnd.run();
				}
			});
		}
		v.startAnimation(a);
	}

	/**
	 * Both methods read an int from loosely encoded JSON text. A missing key or unparsable text
	 * gives 0.
	 */
	public static int getBrandEcomId(String jsonString){
		return getJsonInt(jsonString, "brandEcomId");
	}

	public static int getCartLimit(String jsonString){
		return getJsonInt(jsonString, "cart_limit");
	}

	/**
	 * Unescapes and flattens the input before parsing. For example, the text
	 * ["{\"cart_limit\":5}"] loses its backslashes, the quotes around the object and the brackets,
	 * leaving {"cart_limit":5}, which yields 5. Brackets are removed anywhere in the text,
	 * including inside the object.
	 */
	private static int getJsonInt(String jsonString, String attribute) {
		int value = 0;
		jsonString = jsonString
				.replace("\\","")
				.replace("\"{","{")
				.replace("}\"","}")
				.replace("[", "").replace("]","");
		try {
			JSONObject object = new JSONObject(jsonString);
			value = object.optInt(attribute);
		}catch (JSONException ignored) {
		}
		return value;
	}

	public static void showView(View view) {
		showView(view, 300);
	}

	public static void showView(View view, int duration) {
		showView(view, duration, null);
	}

	/**
	 * An already visible view is not animated, and the callback runs at once. Otherwise the view
	 * is made INVISIBLE so it does not show at full opacity before the fade-in's start listener
	 * makes it VISIBLE.
	 */
	public static void showView(View view, int duration, Runnable onAnimationEnd) {
		if (view.getVisibility() == View.VISIBLE) {
			if (onAnimationEnd != null) {
				onAnimationEnd.run();
			}
			return;
		}
		view.setVisibility(View.INVISIBLE);
		// 5: fade in
		Animation anim = createAnimation(5, view, duration, onAnimationEnd);
		view.startAnimation(anim);
	}

	public static void showView(View view, Runnable onAnimationEnd) {
		showView(view, 300, onAnimationEnd);
	}

	public static void hideView(View view) {
		hideView(view, 300);
	}

	public static void hideView(View view, int duration) {
		hideView(view, duration, null);
	}

	/**
	 * A view that is not visible is left alone, and the callback runs at once. Otherwise the
	 * fade-out's end listener sets the view GONE and then runs the callback.
	 */
	public static void hideView(View view, int duration, Runnable onAnimationEnd) {
		if (view.getVisibility() != View.VISIBLE) {
			if (onAnimationEnd != null) {
				onAnimationEnd.run();
			}
			return;
		}
		view.setVisibility(View.INVISIBLE);
		// 6: fade out
		Animation anim = createAnimation(6, view, duration, onAnimationEnd);
		view.startAnimation(anim);
	}

	public static void hideView(View view, Runnable onAnimationEnd) {
		hideView(view, 300, onAnimationEnd);
	}

	/**
	 * NFD splits letters like é or ñ into a base letter plus a mark, so e and n survive.
	 * Characters with no ASCII base, such as €, vanish entirely.
	 */
	public static String removeAccents(String text) {
		char[] out = new char[text.length()];
		String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);
		int len = 0;
		for (int i = 0; i < normalized.length(); i++) {
			char c = normalized.charAt(i);
			// keeps only ASCII characters, which drops the decomposed combining marks
			if (c <= '\u007f') {
				out[len++] = c;
			}
		}
		return new String(out, 0, len);
	}

	public static Animation createAnimation(int type, View view, int duration) {
		return createAnimation(type, view, duration, null);
	}

	/**
	 * The listener sets VISIBLE when an entering animation starts and GONE when a leaving one
	 * ends, then runs the callback. Unknown types get a zero translation with mode -1, so
	 * visibility is untouched but the callback still runs.
	 */
	public static Animation createAnimation(int type, final View view, int duration, final Runnable onAnimationEnd) {
		Animation anim;
		final int mode;
		// types 5 and 6 fade in and out, the others slide relative to the parent
		if (type == 5 || type == 6) {
			float from = type == 5 ? 0 : 1;
			float to = type == 5 ? 1 : 0;
			mode = type == 5 ? View.VISIBLE : View.GONE;
			anim = new AlphaAnimation(from, to);
		} else {
			float fromXDelta = 0, toXDelta =  0, fromYDelta = 0, toYDelta = 0;
			// Deltas are fractions of the parent size. Types 1 and 2 slide in from the left and
			// right, 3 and 4 slide out to the left and right, 9 enters from above, and 7 and 10
			// leave downward and upward. Type 8 moves down by the parent height while keeping the
			// view visible.
			switch (type) {
				case 1: {
					fromXDelta = -1;
					mode = View.VISIBLE;
				}
				break;
				case 2: {
					fromXDelta = 1;
					mode = View.VISIBLE;
				}
				break;
				case 3:
					toXDelta = -1;
					mode = View.GONE;
					break;
				case 4:
					toXDelta = 1;
					mode = View.GONE;
					break;
				case 9:
					fromYDelta = -1;
					mode = View.VISIBLE;
					break;
				case 8:
					toYDelta = 1;
					mode = View.VISIBLE;
					break;
				case 7:
					toYDelta = 1;
					mode = View.GONE;
					break;
				case 10:
					toYDelta = -1;
					mode = View.GONE;
					break;
				default:
					mode = -1;
			}
			anim = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT,fromXDelta,
					Animation.RELATIVE_TO_PARENT,toXDelta,

					Animation.RELATIVE_TO_PARENT,fromYDelta,
					Animation.RELATIVE_TO_PARENT,toYDelta
			);
		}

		anim.setDuration(duration);
		// Every type uses the accelerate interpolator, which starts slowly and speeds up.
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (mode == View.VISIBLE && view != null) {
					view.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mode == View.GONE && view != null) {
					view.setVisibility(View.GONE);
				}
				if (onAnimationEnd != null) {
					onAnimationEnd.run();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		return anim;
	}

	/**
	 * Maps 1 to 12 to Spanish month names, so it expects one-based months rather than Calendar's
	 * zero-based ones. Other values give "".
	 */
	public static String getMonthName(int month) {
		String monthName = "";
		if (month == 1) {
			monthName = "Enero";
		} else if (month == 2) {
			monthName = "Febrero";
		} else if (month == 3) {
			monthName = "Marzo";
		} else if (month == 4) {
			monthName = "Abril";
		} else if (month == 5) {
			monthName = "Mayo";
		} else if (month == 6) {
			monthName = "Junio";
		} else if (month == 7) {
			monthName = "Julio";
		} else if (month == 8) {
			monthName = "Agosto";
		} else if (month == 9) {
			monthName = "Septiembre";
		} else if (month == 10) {
			monthName = "Octubre";
		} else if (month == 11) {
			monthName = "Noviembre";
		} else if (month == 12) {
			monthName = "Diciembre";
		}
		return monthName;
	}

	/**
	 * Counts from Monday as 1 to Sunday as 7, unlike Calendar.DAY_OF_WEEK, where 1 is Sunday.
	 * Other values give "".
	 */
	public static String getDayName(int day) {
		String dayName = "";
		if (day == 1) {
			dayName = "Lunes";
		} else if (day == 2) {
			dayName = "Martes";
		} else if (day == 3) {
			dayName = "Miércoles";
		} else if (day == 4) {
			dayName = "Jueves";
		} else if (day == 5) {
			dayName = "Viernes";
		} else if (day == 6) {
			dayName = "Sábado";
		} else if (day == 7) {
			dayName = "Domingo";
		}
		return dayName;
	}
}
