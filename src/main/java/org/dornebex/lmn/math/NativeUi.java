/*
 * Builds the app's Android views in code, using a palette picked once from the dark flag in the
 * constructor. Factory methods create text, cards, rows, buttons, fields and chip strips, add them
 * to a LinearLayout the caller passes in, and hook clicks to a Runnable or IntConsumer. All sizes
 * are given in dp and turned into pixels by dp(), so the activity must already have resources.
 * Composite helpers build on simpler ones: item uses card, row, column, icon and caption, and
 * pair, action and chips use button, which uses ripple, which uses shape. Static helpers build and
 * read org.json objects, and the inner Icon view draws stroked line icons on a 24-unit grid.
 */
package org.dornebex.lmn.math;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared native Android view primitives. */
final class NativeUi {

  /**
   * Serves as the Context for every view created here and as the source of display density.
   */
  final Activity activity;
  final boolean dark;
  /**
   * Opaque ARGB colors set once in the constructor for the chosen theme; every helper reads them,
   * so a view keeps the theme it was built with.
   */
  final int background, paper, wash, border, ink, muted, accent, onAccent;

  NativeUi(Activity activity, boolean dark) {
    this.activity = activity;
    this.dark = dark;
    background = dark ? 0xFF101521 : 0xFFF6F7FB;
    paper = dark ? 0xFF1A2231 : 0xFFFFFFFF;
    wash = dark ? 0xFF29374B : 0xFFE5F2ED;
    border = dark ? 0xFF344257 : 0xFFDCE4E4;
    ink = dark ? 0xFFF0F1EF : 0xFF1D2436;
    muted = dark ? 0xFFB0BBCF : 0xFF586779;
    accent = dark ? 0xFF9BDACB : 0xFF226753;
    onAccent = dark ? 0xFF142A23 : 0xFFFFFFFF;
  }

  /**
   * Rounds to the nearest pixel, e.g. with density 2.75, dp(10) = round(27.5) = 28.
   */
  int dp(float v) {
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }

  LinearLayout column() {
    LinearLayout l = new LinearLayout(activity);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  /**
   * Keeps the default horizontal orientation and centers children vertically, so icons, text and
   * chevrons of different heights line up.
   */
  LinearLayout row() {
    LinearLayout l = new LinearLayout(activity);
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  TextView text(String s, int sp) {
    TextView t = new TextView(activity);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(ink);
    // Adds 3dp of extra spacing and then applies a 1.08 multiplier between lines.
    t.setLineSpacing(dp(3), 1.08f);
    return t;
  }

  TextView heading(String s, int sp) {
    TextView t = text(s, sp);
    t.setTypeface(null, Typeface.BOLD);
    t.setAccessibilityHeading(true);
    return t;
  }

  /**
   * The radius is in dp, and outline adds a 1dp stroke in the border color.
   */
  GradientDrawable shape(int color, int radius, boolean outline) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(radius));
    if (outline) d.setStroke(dp(1), border);
    return d;
  }

  /**
   * The ripple tint is the accent RGB with its alpha replaced by 0x26 (about 15%). The opaque
   * white mask uses the same radius, so the ripple is clipped to the rounded corners.
   */
  Drawable ripple(int color, int radius, boolean outline) {
    return new RippleDrawable(
        ColorStateList.valueOf((accent & 0x00FFFFFF) | 0x26000000),
        shape(color, radius, outline),
        shape(0xFFFFFFFF, radius, false));
  }

  /**
   * Arguments are left, top, right, bottom, all in dp.
   */
  void padding(View v, int left, int top, int right, int bottom) {
    v.setPadding(dp(left), dp(top), dp(right), dp(bottom));
  }

  void line(LinearLayout c) {
    View v = new View(activity);
    v.setBackgroundColor(border);
    c.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
  }

  /**
   * The Space is 1 pixel wide, not 1dp, and dp tall.
   */
  void gap(LinearLayout c, int dp) {
    c.addView(new Space(activity), new LinearLayout.LayoutParams(1, dp(dp)));
  }

  TextView caption(LinearLayout c, String s) {
    TextView t = text(s, 13);
    t.setTextColor(muted);
    padding(t, 0, 4, 0, 5);
    c.addView(t);
    return t;
  }

  /**
   * -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 10dp bottom margin separates stacked cards.
   */
  LinearLayout card(LinearLayout c) {
    LinearLayout cd = column();
    padding(cd, 14, 13, 14, 13);
    cd.setBackground(shape(paper, 12, true));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.setMargins(0, 0, 0, dp(10));
    c.addView(cd, lp);
    return cd;
  }

  /**
   * Replaces card's plain background with a ripple of the same shape so taps show feedback. The
   * text column takes weight 1, which pushes the chevron to the end, and the subtitle caption is
   * skipped when s is null or empty.
   */
  void item(LinearLayout c, String icon, String t, String s, Runnable r) {
    LinearLayout cd = card(c);
    LinearLayout rw = row();
    LinearLayout colm = column();
    cd.setBackground(ripple(paper, 12, true));
    cd.setMinimumHeight(dp(70));
    rw.addView(icon(icon, muted), new LinearLayout.LayoutParams(dp(27), dp(31)));
    padding(colm, 12, 0, 8, 0);
    TextView title = text(t, 16);
    title.setTypeface(null, Typeface.BOLD);
    colm.addView(title);
    if (s != null && !s.isEmpty()) caption(colm, s);
    rw.addView(colm, new LinearLayout.LayoutParams(0, -2, 1));
    TextView chev = text("\u203A", 23);
    chev.setTextColor(muted);
    rw.addView(chev);
    cd.addView(rw);
    cd.setClickable(true);
    cd.setFocusable(true);
    cd.setOnClickListener(v -> r.run());
  }

  /**
   * Zero-pads n to two digits, e.g. 7 becomes "07" and 123 stays "123". Locale.ROOT keeps ASCII
   * digits whatever the device locale.
   */
  void entry(LinearLayout c, int n, String name, String meta, Runnable r) {
    LinearLayout rw = row();
    padding(rw, 4, 11, 4, 11);
    rw.setMinimumHeight(dp(52));
    rw.setBackground(ripple(paper, 8, false));
    TextView num = text(String.format(Locale.ROOT, "%02d", n), 13);
    num.setTextColor(accent);
    rw.addView(num, new LinearLayout.LayoutParams(dp(34), -2));
    rw.addView(text(name, 16), new LinearLayout.LayoutParams(0, -2, 1));
    TextView metaText = text(meta + "   \u203A", 13);
    metaText.setTextColor(muted);
    rw.addView(metaText);
    rw.setFocusable(true);
    rw.setOnClickListener(v -> r.run());
    c.addView(rw);
  }

  /**
   * Either callback may be null. That side is then disabled and drawn at 40% opacity, and the
   * other side keeps its half of the width.
   */
  void pair(
      LinearLayout c,
      String leftLabel,
      Runnable leftAction,
      String rightLabel,
      Runnable rightAction) {
    LinearLayout rw = row();
    Button left = button(
        leftLabel,
        false,
        () -> {
          // Guards against a null callback, since the lambda is built before the enabled state is
          // set.
          if (leftAction != null) leftAction.run();
        });
    Button right = button(
        rightLabel,
        false,
        () -> {
          if (rightAction != null) rightAction.run();
        });
    left.setEnabled(leftAction != null);
    right.setEnabled(rightAction != null);
    left.setAlpha(leftAction == null ? 0.4f : 1);
    right.setAlpha(rightAction != null ? 1 : 0.4f);
    rw.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
    rw.addView(new Space(activity), new LinearLayout.LayoutParams(dp(8), 1));
    rw.addView(right, new LinearLayout.LayoutParams(0, -2, 1));
    // Adds 5dp above and 7dp below the row, and an 8dp spacer separates the halves.
    gap(c, 5);
    c.addView(rw);
    gap(c, 7);
  }

  /**
   * A primary button is filled with the accent color and onAccent text and has no outline. A
   * secondary one uses the wash fill, accent text and a border.
   */
  Button button(String lbl, boolean primary, Runnable r) {
    Button b = new Button(activity);
    b.setAllCaps(false);
    b.setText(lbl);
    b.setTextSize(14);
    b.setTextColor(primary ? onAccent : accent);
    b.setBackground(ripple(primary ? accent : wash, 10, !primary));
    // Removes the default press and elevation animation so the flat ripple background is the only
    // feedback.
    b.setStateListAnimator(null);
    // Clears both the View and the TextView minimum widths so short labels are not widened; the
    // height stays at least 44dp.
    b.setMinimumWidth(0);
    b.setMinWidth(0);
    b.setMinHeight(dp(44));
    padding(b, 12, 7, 12, 7);
    b.setOnClickListener(v -> r.run());
    return b;
  }

  Button action(LinearLayout c, String lbl, boolean primary, Runnable r) {
    Button b = button(lbl, primary, r);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    // Full width, with 5dp above and 6dp below.
    lp.setMargins(0, dp(5), 0, dp(6));
    c.addView(b, lp);
    return b;
  }

  EditText field(LinearLayout c, String lbl, String v, boolean multi) {
    // lbl must not be null; an empty label only skips the caption.
    if (!lbl.isEmpty()) caption(c, lbl);
    EditText e = new EditText(activity);
    e.setText(v);
    e.setTextSize(16);
    e.setTextColor(ink);
    e.setHintTextColor(muted);
    e.setSingleLine(!multi);
    if (multi) e.setMinLines(3);
    // The fill colors here are literals, not palette fields.
    e.setBackground(shape(dark ? 0xFF151615 : 0xFFF0F4F3, 10, true));
    padding(e, 12, 7, 12, 7);
    e.setMinimumHeight(dp(47));
    c.addView(e, new LinearLayout.LayoutParams(-1, -2));
    gap(c, 6);
    return e;
  }

  /**
   * Draws a horizontally scrolling strip in which the chip at index sel is styled as primary and
   * marked selected. If sel is out of range, no chip is highlighted. Clicking passes the chip's
   * index to f but does not restyle the chips.
   */
  void chips(LinearLayout colm, String[] names, int sel, IntConsumer f) {
    HorizontalScrollView sv = new HorizontalScrollView(activity);
    sv.setHorizontalScrollBarEnabled(false);
    LinearLayout rw = row();
    sv.addView(rw);
    for (int i = 0; i < names.length; i++) {
      // Copies the loop index into an effectively final local so the lambda can capture it.
      int idx = i;
      Button b = button(names[i], i == sel, () -> f.accept(idx));
      b.setSelected(i == sel);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
      lp.rightMargin = dp(7);
      rw.addView(b, lp);
    }
    colm.addView(sv, new LinearLayout.LayoutParams(-1, -2));
    gap(colm, 10);
  }

  Icon icon(String kind, int color) {
    return new Icon(kind, color);
  }

  /**
   * Reads keys at even positions and values at the following odd ones, e.g. json("a", 1, "b", "x")
   * gives {"a":1,"b":"x"}. Keys must be Strings, and a JSONException from put is rethrown as an
   * IllegalArgumentException.
   */
  static JSONObject json(Object... kv) {
    JSONObject o = new JSONObject();
    try {
      for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return o;
  }

  /**
   * Never returns null. A null o, a missing key or a non-array value all yield a new empty array
   * that is not attached to o.
   */
  static JSONArray array(JSONObject o, String k) {
    JSONArray x = o == null ? null : o.optJSONArray(k);
    return x == null ? new JSONArray() : x;
  }

  /**
   * Never returns null. A null o, a missing key or a non-object value all yield a new empty object
   * that is not attached to o.
   */
  static JSONObject object(JSONObject o, String k) {
    JSONObject x = o == null ? null : o.optJSONObject(k);
    return x == null ? new JSONObject() : x;
  }

  /**
   * Being an inner class, it uses the outer activity as its context and the outer paper color in
   * circle(). It is hidden from accessibility services because the adjacent text carries the
   * meaning.
   */
  final class Icon extends View {

    final String kind;
    final int color;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Icon(String kind, int color) {
      super(activity);
      this.kind = kind;
      this.color = color;
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas c) {
      // Sizes the icon to 64% of the shorter side, centers it, and scales so 24 grid units span
      // that size. For example, a 54x62 px view gives s = 34.56, a translation of (9.72, 13.72)
      // and a scale of 1.44.
      float s = Math.min(getWidth(), getHeight()) * 0.64f;
      c.save();
      c.translate((getWidth() - s) / 2, (getHeight() - s) / 2);
      c.scale(s / 24f, s / 24f);
      // The paint is reset on every draw because circle() leaves it changed mid-draw.
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      // The stroke width is in grid units, so it scales with the canvas.
      paint.setStrokeWidth(1.65f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      switch (kind) {
        case "search":
          c.drawCircle(10, 10, 6, paint);
          c.drawLine(14.5f, 14.5f, 20, 20, paint);
          break;
        case "settings":
          path(
              c,
              9,
              3,
              15,
              3,
              16,
              6,
              20,
              7,
              22,
              11,
              20,
              14,
              20,
              18,
              16,
              20,
              12,
              19,
              8,
              21,
              4,
              18,
              4,
              14,
              2,
              11,
              4,
              7,
              8,
              6,
              9,
              3);
          c.drawCircle(12, 12, 3, paint);
          break;
        case "map":
          c.drawRoundRect(2, 3, 9, 10, 1, 1, paint);
          c.drawRoundRect(15, 14, 22, 21, 1, 1, paint);
          path(c, 6, 10, 6, 17, 15, 17);
          break;
        case "book":
          path(
              c,
              12,
              5,
              8,
              3,
              3,
              3,
              3,
              20,
              8,
              20,
              12,
              22,
              16,
              20,
              21,
              20,
              21,
              3,
              16,
              3,
              12,
              5,
              12,
              22);
          break;
        case "cycle":
          // Two 146-degree arcs of one circle leave gaps near 6 to 40 and 186 to 220 degrees,
          // where the two arrowhead paths sit.
          c.drawArc(4, 4, 20, 20, -140, 146, false, paint);
          c.drawArc(4, 4, 20, 20, 40, 146, false, paint);
          path(c, 21, 6, 20, 13, 14, 12);
          path(c, 3, 18, 4, 11, 10, 12);
          break;
        case "flask":
          path(c, 8, 3, 16, 3, 14, 3, 14, 10, 20, 20, 4, 20, 10, 10, 10, 3);
          c.drawLine(7, 15, 17, 15, paint);
          break;
        case "practice":
          path(c, 4, 18, 4, 21, 8, 21, 21, 8, 16, 3, 4, 15, 4, 18);
          path(c, 13, 6, 18, 11);
          break;
        case "folder":
          path(c, 3, 6, 9, 6, 12, 9, 21, 9, 21, 19, 3, 19, 3, 6);
          break;
        case "graph":
          path(c, 5, 17, 12, 6, 19, 17);
          circle(c, 5, 18);
          circle(c, 12, 5);
          circle(c, 19, 18);
          break;
        case "matrix":
          c.drawRoundRect(3, 3, 21, 21, 2, 2, paint);
          // Runs for i = 9 and i = 15, giving two inner lines each way and a 3x3 grid.
          for (int i = 9; i <= 15; i += 6) {
            c.drawLine(i, 3, i, 21, paint);
            c.drawLine(3, i, 21, i, paint);
          }
          break;
        case "blocks":
          // i and j each take 4 and 13, giving four 6-unit squares in a 2x2 layout.
          for (int i = 4; i < 17; i += 9)
            for (int j = 4; j < 17; j += 9)
              c.drawRoundRect(i, j, i + 6, j + 6, 1, 1, paint);
          break;
        // Any kind not matched above falls back to a left-pointing chevron.
        default:
          path(c, 15, 4, 7, 12, 15, 20);
      }
      c.restore();
    }

    /**
     * Reads coordinates as x,y pairs, moves to the first pair and draws lines through the rest. A
     * shape is only closed when its last pair repeats the first, as in settings and folder.
     */
    void path(Canvas c, float... xy) {
      Path q = new Path();
      q.moveTo(xy[0], xy[1]);
      for (int i = 2; i < xy.length; i += 2) q.lineTo(xy[i], xy[i + 1]);
      c.drawPath(q, paint);
    }

    /** Draws a node: filled with the paper color, then outlined. */
    void circle(Canvas c, float x, float y) {
      // The fill is drawn before the outline so each node hides the ends of the graph edges under
      // it. The stroke style and icon color are then restored for any later drawing.
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(NativeUi.this.paper);
      c.drawCircle(x, y, 3, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(color);
      c.drawCircle(x, y, 3, paint);
    }
  }
}
