/*
 * Static helpers shared by the UI: unit conversion, work posted through AccountManager.handler,
 * number formatting, cached typefaces, edge-effect colors and haptics. The conversions read
 * density and displayMetrics, which keep their defaults (1 and an empty DisplayMetrics) until
 * initDisplay runs, so initDisplay should be called first. Posting helpers do nothing while the
 * shared handler is null.
 */
package app.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Vibrator;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import core.AccountManager;

/**
 * <p>
 * 工具集
 */
public abstract class ViewUtils
{
	public static Paint shadowPaint;
	public static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	public interface EmptyMarker
	{
	}
	private final static boolean isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

	/**
	 * Clears the text selection when a touch ends or is cancelled, so a tapped link does not stay
	 * highlighted. Any exception from the base class is swallowed, and false is returned, meaning
	 * the event was not consumed.
	 */
	public static class SelectableLinkMovementMethod extends LinkMovementMethod
	{
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
		{
			try {
				boolean res = super.onTouchEvent(widget, buffer, event);
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					Selection.removeSelection(buffer);
				}
				return res;
			} catch (Exception ignore) {
			}
			return false;
		}
	}

	/**
	 * Keyed by asset path; getTypeface reads and fills it while holding its lock.
	 */
	private final static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

	public static int dpToPxCeil(float dp)
	{
		if (dp == 0) {
			return 0;
		}
		// Rounds up, so a density of 2.625 and 1 dp give 2.625, which becomes 3 px.
		return (int)Math.ceil(density * dp);
	}

	public static float dpToPx(float dp)
	{
		if (dp == 0) {
			return 0;
		}
		return dp * density;
	}

	public static void removeCallbacks(Runnable runnable)
	{
		if (null == AccountManager.handler){
			return;
		}
		AccountManager.handler.removeCallbacks(runnable);
	}

	/**
	 * Note the order: maximum, then minimum. NaN gives minValue, and an infinity gives the bound
	 * on its side. For example, clamp(5, 3, 0) gives 3.
	 */
	public static float clamp(float value, float maxValue, float minValue) {
		if (Float.isNaN(value)) {
			return minValue;
		}
		if (Float.isInfinite(value)) {
			return value > 0 ? maxValue : minValue;
		}
		return Math.max(Math.min(value, maxValue), minValue);
	}

	public static float cmToPx(float cm, boolean isWidth)
	{
		// Converts centimetres to inches (2.54 cm per inch), then multiplies by the dpi of the
		// chosen axis; for example, 1 cm at 400 xdpi is about 157.5 px.
		return cm / 2.54f * (isWidth ? displayMetrics.xdpi : displayMetrics.ydpi);
	}

	public static float lerpFloat(float minValue, float maxValue, float factor) {
		return minValue + factor * (maxValue - minValue);
	}

	public static int lerpInt(int minValue, int maxValue, float factor) {
		// The cast truncates toward zero, so lerpInt(0, 10, 0.55f) gives 5.
		return (int)(minValue + factor * (maxValue - minValue));
	}

	public static float pxToSp(float pixel)
	{
		return pixel / displayMetrics.scaledDensity;
	}

	public static int spToPx(float sp)
	{
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
	}

	public static boolean containsRtlText(CharSequence charSequence)
	{
		if (charSequence != null && charSequence.length() > 0) {
			for (int i = 0; i < charSequence.length(); i++) {
				char ch = charSequence.charAt(i);
				// Counts only characters from U+0590 to U+06FF, which covers the Hebrew and Arabic
				// Unicode blocks; right-to-left scripts outside this range give false.
				if (ch >= 0x590 && ch <= 0x6ff) {
					return true;
				}
			}
		}
		return false;
	}

	public static void post(Runnable runnable)
	{
		postDelayed(runnable, 0L);
	}

	public static void postDelayed(Runnable runnable, long delay)
	{
		if (null == AccountManager.handler) {
			return;
		}
		// Only an exact zero uses post; any other delay, including a negative one, goes to
		// postDelayed.
		if (delay == 0) {
			AccountManager.handler.post(runnable);
		} else {
			AccountManager.handler.postDelayed(runnable, delay);
		}
	}

	public static void performHaptic(View view) {
		try {
			if (view != null && view.getContext() != null) {
				// Haptics fire only on API 26 and later, and only when the vibrator supports
				// amplitude control. FLAG_IGNORE_VIEW_SETTING makes the feedback play even if the
				// view has haptics turned off.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator.hasAmplitudeControl()) {
						view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
					}
				}
			}
		} catch (Exception ignore) {}
	}

	public static boolean isTablet() {
		return false;
	}

	public static boolean isFoldable() {
		return false;
	}

	public static float density = 1;
	public static boolean enabled = false;
	public static boolean animationEnabled = true;

	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Scratch objects shared by every caller; their contents hold only until the next user
	 * overwrites them.
	 */
	public final static Rect tmpRect = new Rect();
	public final static RectF tmpRectF = new RectF();

	public static Point screenSize = new Point();
	public static float refreshRate = 60.0f;
	public static int navigationBarHeight = 0;

	public static int getScreenHeight()
	{
		return displayMetrics.heightPixels;
	}

	public static int getScreenWidth()
	{
		return displayMetrics.widthPixels;
	}

	public static void initDisplay(float valueDensity)
	{
		density = valueDensity;

		// The density comes from the argument, not from these metrics. From here on,
		// displayMetrics is the app resources' own instance.
		displayMetrics = AccountManager.getInstance().getContext().getResources().getDisplayMetrics();

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Black with an alpha of 0x2A out of 0xFF, about 16% opacity.
		shadowPaint.setColor(0x2A000000);
	}

	public static void setEdgeEffectColor(ScrollView scrollView, int color) {
		// Before API 29 there is no public setter, so the private glow fields are changed by
		// reflection. Any failure leaves the colors as they were.
		if (isQOrLater) {
			scrollView.setTopEdgeEffectColor(color);
			scrollView.setBottomEdgeEffectColor(color);
		} else {
			try {
				Field rf = ScrollView.class.getDeclaredField("mEdgeGlowTop");
				rf.setAccessible(true);
				EdgeEffect mEdgeGlow = (EdgeEffect)rf.get(scrollView);
				if (mEdgeGlow != null) {
					mEdgeGlow.setColor(color);
				}
				rf = ScrollView.class.getDeclaredField("mEdgeGlowBottom");
				rf.setAccessible(true);
				mEdgeGlow = (EdgeEffect)rf.get(scrollView);
				if (mEdgeGlow != null) {
					mEdgeGlow.setColor(color);
				}
			} catch (Exception ignore) {}
		}
	}

	public static int getStableBottomInset(View view) {
		// Gives 0 when the view is exactly the screen height, or the screen height minus the
		// navigation bar. It also gives 0 when the view has no root insets, which is the case
		// while it is detached.
		if (view != null && view.getHeight() != screenSize.y && view.getHeight() != screenSize.y - navigationBarHeight) {
			try {
				WindowInsets windowInsets = view.getRootWindowInsets();
				if (windowInsets != null) {
					return windowInsets.getStableInsetBottom();
				}
			} catch (Exception ignored) {
			}
		}
		return 0;
	}

	// Suffixes for thousands, millions and so on, used by formatCompact.
	public static final String[] unitSuffixes = {"", "K", "M", "G",
			"T", "P"};


	// Formats the value with comma-separated groups of three digits.
	public static String formatGrouped(int value) 
	{
		// Values below 1000, including negatives, are returned without grouping.
		if (value < 1000) {
			return Integer.toString(value);
		}
		ArrayList<String> numbers = new ArrayList<>();
		while (value != 0) {
			// Groups are collected from the low end. Every group except the highest is
			// zero-padded, so 1000005 gives the groups "005", "000", "1" and then "1,000,005".
			int val = value % 1000;
			value /= 1000;
			if (value > 0) {
				numbers.add(String.format(Locale.ENGLISH, "%03d", val));
			} else {
				numbers.add(Integer.toString(val));
			}			
		}
		StringBuilder builder = new StringBuilder();
		for (int i = numbers.size() - 1; i >= 0; --i) {
			builder.append(numbers.get(i));
			if (i != 0) {
				builder.append(",");
			}
		}
		return builder.toString();
	}

	/**
	 * fileSize chooses the unit, and zero means the value itself chooses it. Example: 1500 with
	 * fileSize 0 divides once, giving 1.5 and "1.5K", while 2000000 gives 2.0 and "2M".
	 */
	public static String formatCompact(int value, int fileSize) 
	{
		if (value == 0) {
			return "0";
		}

		float realValue = value;
		int unitIndex = 0;

		if (fileSize == 0) {
			fileSize = value;
		}

		if (fileSize < 1000) {
			return formatGrouped(value);
		}

		// Stops at the last suffix, so the unit never goes past the end of unitSuffixes.
		while (fileSize >= 1000 && unitIndex < unitSuffixes.length - 1) {
			fileSize /= 1000;
			realValue /= 1000;
			unitIndex ++;
		}

		// Values too small for the chosen unit show as "0"; for example, value 50 with fileSize
		// 1000000 gives 0.00005.
		if (realValue < 0.1) {
			return "0";
		}

		float ceiled = realValue * 10.0f;
		if ((int)realValue != realValue) {
			// Truncates to one decimal instead of rounding: 1999 becomes 1.999, then 19.99, then
			// 19, and the result is "1.9K".
			return String.format(Locale.ENGLISH, "%.1f%s", (float)((int)ceiled) / 10.0f, unitSuffixes[unitIndex]);
		} else {
			return String.format(Locale.ENGLISH, "%s%s", formatGrouped((int)realValue), unitSuffixes[unitIndex]);
		}	
	}

	public static Typeface getTypeface(String assetPath) {//处理字体
		synchronized (typefaceCache)
		{
			// A failed load returns null and caches nothing, so the next call for the same path
			// tries again.
			if (!typefaceCache.containsKey(assetPath)) {
				try {
					Typeface t;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Typeface.Builder builder = new Typeface.Builder(AccountManager.getInstance().getContext().getAssets(), assetPath);
						// Paths containing "medium" get weight 700, and paths containing "italic"
						// are set to italic; the matching is case-sensitive.
						if (assetPath.contains("medium")) {
							builder.setWeight(700);
						}
						if (assetPath.contains("italic")) {
							builder.setItalic(true);
						}
						t = builder.build();
					} else {
						t = Typeface.createFromAsset(AccountManager.getInstance().getContext().getAssets(), assetPath);
					}
					typefaceCache.put(assetPath, t);
				} catch (Exception e) {
					return null;
				}
			}
			return typefaceCache.get(assetPath);
		}
	}

}
