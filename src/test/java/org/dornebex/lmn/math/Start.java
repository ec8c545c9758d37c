/*
 * Starts the app under Robolectric as a phone would: the launcher activity is found through the
 * manifest, the main looper runs until the engine has answered, and the visible screen is printed.
 * Taps (-Dtaps="练习,独立训练", comma separated) click the view with that visible text, one by one,
 * printing the screen after each. The tests use the same steps.
 */
package org.dornebex.lmn.math;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() {
    Activity activity = launch();
    System.out.println(screen(activity));
    String taps = System.getProperty("taps", "");
    for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
      System.out.println("> " + text.trim());
      tap(activity, text.trim());
      System.out.println(screen(activity));
    }
  }

  static Activity launch() {
    android.content.Context app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
    try {
      Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      settle();
      return activity;
    } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
  }

  /** Runs the main looper, time included, until nothing more is scheduled (20 s at most). */
  static void settle() {
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO)) return;
    }
  }

  /** Clicks the first visible view whose text or description is text, or its clickable parent. */
  static void tap(Activity activity, String text) {
    View view = find(activity.findViewById(android.R.id.content), text);
    if (view == null) throw new AssertionError("没有可见的「" + text + "」\n" + screen(activity));
    while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    settle();
  }

  static String walk(Activity app, String... taps) {
    for (String tap : taps) tap(app, tap);
    return screen(app);
  }

  static void shows(String screen, String... texts) {
    for (String text : texts) if (!screen.contains(text)) throw new AssertionError(text + "\n" + screen);
  }

  /** Types text into the field that follows the caption. */
  static void fill(Activity activity, String caption, String text) {
    fill(activity.findViewById(android.R.id.content), caption, text);
  }

  static void fill(View root, String caption, String text) {
    View label = find(root, caption);
    ViewGroup parent = (ViewGroup) label.getParent();
    ((TextView) parent.getChildAt(parent.indexOfChild(label) + 1)).setText(text);
    settle();
  }

  /** The first view of that type under view, depth first. */
  static <T extends View> T first(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = first(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  static View find(View view, String text) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (text.equals(label(view))) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  static String label(View view) {
    CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
    if ((text == null || text.length() == 0) && view instanceof TextView) text = ((TextView) view).getHint();
    if (text == null || text.length() == 0) text = view.getContentDescription();
    return text == null ? "" : text.toString();
  }

  /** Each visible view's text or description, in order, indented by depth. */
  static String screen(Activity activity) {
    StringBuilder out = new StringBuilder();
    print(activity.findViewById(android.R.id.content), 0, out);
    return out.toString();
  }

  private static void print(View view, int depth, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    String label = label(view);
    if (!label.isEmpty()) out.append("  ".repeat(depth)).append(label.replace("\n", " ")).append('\n');
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), depth + 1, out);
  }
}
