/*
 * Runs the whole app from one activity. It builds a header, a viewport whose content is swapped
 * for each page, and a five-tab bottom bar, all in code. Each page asks the engine for JSON and
 * lays out the reply. Navigation is a stack of Runnables: open() pushes a closure that rebuilds
 * the previous page and restores its scroll offset, home() clears the stack when a tab is picked,
 * and onBackPressed pops it. Each page() call bumps pageEpoch, and ask() drops replies meant for a
 * page that has since been replaced. SharedPreferences hold the theme, progress, stars, drafts and
 * notes, while rendered formula data is cached in memory.
 */
package org.dornebex.lmn.math;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request code that onActivityResult matches to write the pending export bytes into the document
   * the user created.
   */
  private static final int SAVE_FILE = 41;
  /**
   * Request code that onActivityResult matches to read a picked model file and pass its text to
   * lab.importText.
   */
  private static final int OPEN_MODEL = 40;
  /**
   * KEYS, LABELS and ICONS are parallel arrays that nav() walks by the same index, so they must
   * keep the same length and order; each key is also one of the tab keys that home() switches on.
   */
  private static final String[] KEYS = {"objects", "practice", "relations", "experiment", "files"};
  private static final String[] LABELS = {"学习", "练习", "关系", "实验", "资料"};
  private static final String[] ICONS = {"book", "practice", "graph", "flask", "folder"};
  private LinearLayout root;
  private LinearLayout screen;
  private ScrollView scroll;
  private FrameLayout viewport;
  private LinearLayout bottom;
  MathEngine engine;
  LabScreens lab;
  NativeUi ui;
  SharedPreferences data;
  /**
   * Each entry rebuilds an earlier page and scrolls it back to where it was; home() empties the
   * stack whenever a tab is picked.
   */
  private final Deque<Runnable> history = new ArrayDeque<Runnable>();
  /**
   * The Runnable that built the page now on screen; open() captures it as the back target before
   * running the next one.
   */
  private Runnable current;
  /**
   * UTF-8 bytes waiting for the user to pick a destination; while non-null, further export
   * requests are ignored until onActivityResult takes and clears them.
   */
  private byte[] pendingExport;
  /**
   * Keyed by TeX source and holding the pixel data returned by the "formulas" request; it is
   * shared by inline and display formulas, and this class only adds entries.
   */
  private final Map<String, JSONArray> formulaCache = new HashMap<String, JSONArray>();
  /**
   * Posts the delayed search loads on the main looper; onDestroy removes anything still queued.
   */
  private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Incremented by every page() call; ask() compares it with the value captured at request time to
   * tell whether its page is still showing.
   */
  private int pageEpoch;
  /**
   * Last scroll offset of each tab's root page, recorded when leaving that root and reapplied when
   * the tab is chosen again.
   */
  private final Map<String, Integer> tabOffsets = new HashMap<String, Integer>();
  private String tab = "objects";
  /**
   * Becomes true only when an object page's reply arrives, and page() resets it. Together with
   * tabular it decides whether formulas and links built afterwards respond to taps.
   */
  private boolean reading;
  /**
   * True only while addBlocks renders table rows, so that cell content is built without the
   * copy-on-tap behaviour.
   */
  private boolean tabular;
  /**
   * Query text and kind filter live on the activity rather than the page, so they survive a
   * rebuild of the search page after a chip change or a back navigation.
   */
  private String searchText = "";
  private String searchKind = "";
  /**
   * Text of the five rate-trial fields, kept across rebuilds of that page. The defaults are a=1,
   * start time 1, start height 3, target time 2, and an empty prediction.
   */
  private final String[] rateValues = {"1", "1", "3", "2",
    ""};
  /**
   * True while the legacy import request is outstanding; other code reads it through migrating().
   */
  private boolean migration;


  /**
   * Chooses the theme before super.onCreate, builds the fixed frame (header, viewport, bottom
   * bar), creates the engine and lab, and then shows the saved or default tab.
   */
  @Override public void onCreate(Bundle saved) {
    data = getSharedPreferences("native_math", MODE_PRIVATE);
    // Night mode as reported by the current configuration; the stored preference below may
    // override it.
    boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    String mode = data.getString("theme", "system");
    // "dark" forces dark and "system" follows the configuration flag; "light" or any other stored
    // value gives light. For example, theme "light" on a device in night mode yields dark = false.
    dark = "dark".equals(mode) || ("system".equals(mode) && dark);
    // A no-action-bar theme keeps the custom header as the only top bar.
    setTheme(dark ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
    // The theme must already be set when super.onCreate runs so that the window and every view
    // built below use it.
    super.onCreate(saved);
    ui = new NativeUi(this, dark);
    getWindow().setStatusBarColor(ui.background);
    getWindow().setNavigationBarColor(ui.background);
    // On the light theme these flags switch the status and navigation bar icons to dark so they
    // stay visible on the light background.
    if (!dark) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    root = ui.column();
    root.setBackgroundColor(ui.background);
    // Pads the root so that content clears the system bars. On API 30 and above the padding also
    // covers the keyboard, and the bottom bar is hidden while the keyboard shows so it does not
    // sit over text fields. The listener reads bottom, which is assigned below before
    // requestApplyInsets is called.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        bottom.setVisibility(insets.isVisible(WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      // The insets are returned unconsumed, so child views still receive them.
      return insets;
    });
    LinearLayout top = ui.row();
    ui.padding(top, 16, 8, 13, 7);
    TextView mark = ui.heading("Σ", 23);
    mark.setTextColor(0xffffffff);
    mark.setGravity(Gravity.CENTER);
    mark.setBackground(ui.shape(dark ? 0xff28594c : 0xff266455, 10, false));
    mark.setContentDescription("数学 · LMN");
    top.addView(mark, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
    TextView brand = ui.heading("数学 · LMN", 18);
    ui.padding(brand, 10, 0, 0, 0);
    top.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
    NativeUi.Icon settings = ui.icon("settings", ui.muted);
    settings.setContentDescription("外观设置");
    settings.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    settings.setFocusable(true);
    settings.setBackground(ui.ripple(ui.background, 16, false));
    settings.setOnClickListener(v -> appearance());
    top.addView(settings, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
    root.addView(top);
    viewport = new FrameLayout(this);
    // Weight 1 with zero height makes the viewport take all the height left over by the header and
    // the 64dp bottom bar.
    root.addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1));
    bottom = ui.row();
    ui.padding(bottom, 4, 3, 4, 5);
    root.addView(bottom, new LinearLayout.LayoutParams(-1, ui.dp(64)));
    setContentView(root);
    root.requestApplyInsets();
    // The engine must exist before home() runs, because every page fetches its content through
    // ask().
    engine = new MathEngine(this);
    lab = new LabScreens(this);
    // Restores the selected tab after recreation, for example after recreate() in appearance();
    // the history stack is not saved, so the tab reopens at its root.
    if (saved != null) tab = saved.getString("tab", "objects");
    home(tab);
    // The legacy import runs only until it succeeds once: restoreLegacy sets the flag only on a
    // successful object reply, so a failed attempt is retried on the next launch.
    if (!data.getBoolean("legacyImported", false)) restoreLegacy();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    // Only the tab key is saved; onCreate reads it back.
    state.putString("tab", tab);
    super.onSaveInstanceState(state);
  }

  @Override protected void onDestroy() {
    // Removes any debounced search load still queued before the engine is closed, so no queued
    // load runs after this point.
    main.removeCallbacksAndMessages(null);
    engine.close();
    super.onDestroy();
  }

  private void restoreLegacy() {
    migration = true;
    // Copies each of three legacy entries into local keys. An entry is copied only when it is
    // present in the reply and the local key is still missing, so local data is never overwritten.
    // An error or a non-object reply leaves everything untouched and the flag unset.
    engine.request("legacy", NativeUi.json(), (reply, error) -> {
      migration = false;
      if (error != null || !(reply instanceof JSONObject)) return;
      JSONObject value = (JSONObject) reply;
      SharedPreferences.Editor e = data.edit();
      if (!data.contains("draft") && value.optJSONObject("lmn.math.experiment.draft.v1") != null)
        e.putString("draft", value.optJSONObject("lmn.math.experiment.draft.v1").toString());
      if (!data.contains("saved") && value.optJSONObject("lmn.math.experiments.v1") != null)
        e.putString("saved", value.optJSONObject("lmn.math.experiments.v1").toString());
      if (!data.contains("notes") && value.optJSONObject("lmn.math.research-notes.v1") != null)
        e.putString("notes", value.optJSONObject("lmn.math.research-notes.v1").toString());
      e.putBoolean("legacyImported", true).apply();
    });
  }

  boolean migrating() {
    return migration;
  }

  private void appearance() {
    // labels and values are parallel: the chosen index picks the stored theme string.
    String[] labels = {"暗色", "浅色", "跟随系统"},
      values = {"dark", "light", "system"};
    // indexOf gives -1 for an unexpected stored value, which leaves no item preselected.
    int mode = java.util.Arrays.asList(values).indexOf(data.getString("theme", "system"));
    new AlertDialog.Builder(this).setTitle("外观设置")
      .setSingleChoiceItems(labels, mode, (dialog, choice) -> {
        data.edit().putString("theme", values[choice]).apply();
        dialog.dismiss();
        // The activity is recreated so that onCreate applies the new theme; the current tab comes
        // back through the saved state.
        recreate();
      })
      .setNegativeButton("关闭", null)
      .show();
  }

  /**
   * Rebuilds all five bottom cells on each tab change; only the active cell gets the accent
   * colour, the washed icon background and bold text.
   */
  private void nav() {
    bottom.removeAllViews();
    for (int i = 0; i < KEYS.length; i++) {
      String key = KEYS[i];
      boolean active = key.equals(tab);
      LinearLayout cell = ui.column();
      cell.setGravity(Gravity.CENTER);
      cell.setSelected(active);
      cell.setBackground(ui.ripple(ui.background, 12, false));
      NativeUi.Icon icon = ui.icon(ICONS[i], active ? ui.accent : ui.muted);
      icon.setBackground(ui.shape(active ? ui.wash : ui.background, 14, false));
      cell.addView(icon, new LinearLayout.LayoutParams(ui.dp(51), ui.dp(27)));
      TextView name = ui.text(LABELS[i], 12);
      name.setGravity(Gravity.CENTER);
      name.setTextColor(active ? ui.accent : ui.muted);
      if (active) name.setTypeface(null, android.graphics.Typeface.BOLD);
      cell.addView(name);
      cell.setContentDescription(LABELS[i]);
      cell.setFocusable(true);
      // Tapping a cell calls home() even for the tab already shown, which clears the history and
      // returns to that tab's root.
      cell.setOnClickListener(v -> home(key));
      bottom.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
    }
  }

  /**
   * Switches to a tab root. The outgoing tab's offset is recorded only when its root page is
   * showing, since the offset of a nested page does not belong to the root. Any key not matched
   * below falls back to the learning shelf.
   */
  private void home(String key) {
    if (scroll != null && history.isEmpty()) tabOffsets.put(tab, scroll.getScrollY());
    hideKeyboard();
    history.clear(); tab = key; nav();
    current = key.equals("experiment") ? lab::home
      : key.equals("files") ? this::files
      : key.equals("relations") ? this::relationsHome
      : key.equals("practice") ? () -> shelf(true)
      : this::objectsHome;
    // Builds the new root page; restorePosition then waits for its content to become tall enough
    // to reach the saved offset.
    current.run();
    restorePosition(tabOffsets.getOrDefault(key, 0));
  }

  /**
   * Pushes a back closure that captures the current builder and its scroll offset. Running that
   * closure makes the builder current again, rebuilds the page, and restores the offset. The first
   * page shown has no builder to capture, so nothing is pushed.
   */
  void open(Runnable next) {
    hideKeyboard();
    if (current != null) {
      Runnable previous = current; int y = scroll == null ? 0 : scroll.getScrollY();
      history.push(() -> { current = previous; previous.run(); restorePosition(y); });
    }
    current = next; next.run();
  }

  /**
   * Page content arrives asynchronously, so an immediate scrollTo may be clamped to a short page.
   * The first post tries at once, and the layout listener tries again once the content can reach
   * y. For example, with y=800 and a 1200px viewport it waits until the column is about 2000px
   * tall; it gives up as soon as another page replaces scroll.
   */
  private void restorePosition(int y) {
    if (y <= 0) return;
    ScrollView expected = scroll;
    android.view.View.OnLayoutChangeListener restore = new android.view.View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(android.view.View view, int left, int top, int right, int bottom,
                                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Keep waiting until the content is tall enough to scroll to y, or the page has changed.
        if (expected != scroll || bottom - top + 1 >= y + expected.getHeight()) {
          // The listener detaches itself, so the scroll is applied only once per call.
          view.removeOnLayoutChangeListener(this);
          expected.post(() -> expected.scrollTo(0, y));
        }
      }
    };
    screen.addOnLayoutChangeListener(restore);
    expected.post(() -> expected.scrollTo(0, y));
  }

  @Override public void onBackPressed() {
    hideKeyboard();
    // With no history the default behaviour runs and leaves the activity; otherwise the popped
    // closure becomes current and rebuilds the earlier page.
    if (history.isEmpty()) super.onBackPressed();
    else { current = history.pop(); current.run(); }
  }

  private void hideKeyboard() {
    View focused = getCurrentFocus();
    // Hides the soft keyboard using the window token of whichever view has focus; nothing is done
    // when no view has focus.
    if (focused != null) getSystemService(InputMethodManager.class)
      .hideSoftInputFromWindow(focused.getWindowToken(), 0);
  }

  /**
   * Starts a fresh page. It bumps pageEpoch so that late replies for the old page are dropped,
   * clears reading, and replaces scroll and screen with new views. Callers must call this before
   * ask(), because ask() captures the epoch at the time of the call. A back button appears only
   * when there is history, so tab roots have none.
   */
  LinearLayout page(String title, boolean search) {
    pageEpoch++; reading = false; viewport.removeAllViews();
    scroll = new ScrollView(this); scroll.setFillViewport(true);
    screen = ui.column(); screen.setFocusableInTouchMode(true); ui.padding(screen, 16, 6, 16, 20);
    scroll.addView(screen, new FrameLayout.LayoutParams(-1, -2));
    viewport.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    if (!history.isEmpty()) {
      Button back = ui.button("‹ 返回", false, this::onBackPressed);
      screen.addView(back, new LinearLayout.LayoutParams(-2, ui.dp(44)));
      ui.gap(screen, 5);
    }
    if (search) searchEntry(screen);
    if (!title.isEmpty()) { screen.addView(ui.heading(title, 25)); ui.gap(screen, 13); }
    return screen;
  }

  private void searchEntry(LinearLayout screen) {
    LinearLayout field = ui.row();
    field.setBackground(ui.ripple(ui.dark ? 0xff141514 : 0xffeaf1ef, 11, false));
    ui.padding(field, 11, 0, 12, 0);
    field.addView(ui.icon("search", ui.muted), new LinearLayout.LayoutParams(ui.dp(25), ui.dp(35)));
    TextView hint = ui.text("搜索数学知识与公式", 14); hint.setTextColor(ui.muted); ui.padding(hint, 8, 0, 0, 0); field.addView(hint);
    screen.addView(field, new LinearLayout.LayoutParams(-1, ui.dp(49))); ui.gap(screen, 13);
    field.setFocusable(true);
    // The search box here is only a tappable row; the real search page opens with no pick
    // callback, so results open normally.
    field.setOnClickListener(v -> open(() -> searchPage(null)));
  }

  /**
   * Sends a request and calls ok only if the same page is still showing and the activity is not
   * finishing. Errors are shown as a toast, and a reply that is not a JSON object is ignored.
   */
  void ask(String method, JSONObject params, java.util.function.Consumer<JSONObject> ok) {
    int generation = pageEpoch;
    engine.request(method, params, (reply, error) -> {
      if (generation != pageEpoch || isFinishing()) return;
      if (error != null) notice(error);
      else if (reply instanceof JSONObject) ok.accept((JSONObject) reply);
    });
  }

  void notice(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

  void copy(String value) {
    // An empty value is ignored, so the clipboard keeps its content and no toast is shown.
    if (value.isEmpty()) return;
    getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("数学 · LMN", value));
    notice("已复制");
  }

  private void objectsHome() { shelf(false); }

  /**
   * Serves both the learning tab and the practice tab. Learning uses the "recent" key and has a
   * search entry; practice uses "lastPractice" and has none. The continue item takes its subtitle
   * from the "title:" key that the object and practice pages write when they load.
   */
  private void shelf(boolean practice) {
    LinearLayout out = page(practice ? "独立训练" : "学习", !practice);
    String recent = data.getString(practice ? "lastPractice" : "recent", "");
    if (!recent.isEmpty()) {
      String done = data.getString("title:" + recent, "");
      ui.item(out, practice ? "practice" : "book", practice ? "继续练习" : "继续阅读", done,
        () -> { if (practice) open(() -> practicePage(recent)); else openObject(recent); });
    }
    if (practice) ui.pair(out, "检索题库", () -> open(() -> practiceSearch("", "", 0)), "解答中的方法", () -> open(this::techniqueList));
    if (practice) ui.action(out, "本机草稿与历史例题", false, () -> open(this::practiceDrafts));
    // Fixed entry into the rate-trial page, shown only on the learning shelf.
    if (!practice) ui.item(out, "book", "从速度到位置",
      "常微分方程 · 预测与计算",
      () -> open(this::showRateTrial));
    if (!practice) ui.pair(out, "我的收藏", () -> open(() -> contents("saved", "我的收藏", false)), "研究笔记", () -> open(this::notes));
    ui.caption(out, practice ? "先写下思路，再对照解法。草稿保存在本机。" : "专题目录");
    // This reply arrives after the fixed items above are laid out, so the course card always ends
    // up below them.
    ask("bookshelf", NativeUi.json("practice", practice), r -> {
      JSONArray courses = NativeUi.array(r, "courses"); LinearLayout card = ui.card(out);
      for (int i = 0; i < courses.length(); i++) {
        JSONObject course = courses.optJSONObject(i); String chapter = course.optString("id"), title = course.optString("title");
        if (i > 0) ui.line(card);
        ui.entry(card, i + 1, title, course.optInt("count") + (practice ? " 题" : " 节"),
          () -> open(() -> contents(chapter, title, practice)));
      }
    });
  }

  /**
   * Lists one chapter, or the starred items when chapter is "saved". The starred ids go to the
   * engine sorted through a TreeSet, which gives the request a stable order.
   */
  private void contents(String chapter, String title, boolean practice) {
    LinearLayout out = page(title, false);
    boolean favoriteRoot = chapter.equals("saved");
    Set<String> stars = data.getStringSet("stars", Collections.emptySet());
    ask("bookshelf", NativeUi.json("chapter", chapter, "practice", practice, "bookmarks", new JSONArray(new TreeSet<String>(stars))), r -> {
      JSONArray items = NativeUi.array(r, "items");
      if (items.length() == 0) {
        ui.caption(out, "进入词条点按收藏，就能在这里继续阅读。");
        return;
      }
      LinearLayout card = ui.card(out);
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        String id = item.optString("id");
        if (i > 0) ui.line(card);
        // In practice lists the item label is followed by the draft state. Otherwise "last read"
        // takes priority over "starred", which takes priority over the item's own label.
        String summary = practice ? item.optString("label") + " · " + (data.getString("attempt:" + id, "").isEmpty() ? "待练习" : "有草稿")
          : id.equals(data.getString("recent", "")) ? "上次阅读"
          : stars.contains(id) ? "已收藏" : item.optString("label");
        // Starred and practice lists are numbered from 1; ordinary chapter lists pass the raw
        // index, so their first entry gets 0.
        ui.entry(card, favoriteRoot || practice ? i + 1 : i,
          item.optString("title"), summary, () -> {
          if (practice) open(() -> practicePage(id));
          else openObject(id);
        });
      }
    });
  }

  private void practiceDrafts() {
    LinearLayout out = page("练习草稿", false);
    int count = 0;
    // Walks every stored key in sorted order and keeps only non-empty "attempt:" drafts, so the
    // drafts appear sorted by id.
    for (String key : new TreeSet<String>(data.getAll().keySet())) {
      if (!key.startsWith("attempt:") || data.getString(key, "").isEmpty()) continue;
      String id = key.substring("attempt:".length());
      ui.item(out, "practice", data.getString("title:" + id, id),
        data.getString("status:" + id, "草稿"), () -> open(() -> practicePage(id)));
      count++;
    }
    if (count == 0) ui.caption(out, "还没有练习草稿。");
  }

  /**
   * Shows one page of results for a query and level. Each new search and each "next page" goes
   * through open(), so Back steps through earlier queries and pages.
   */
  private void practiceSearch(String query, String level, int offset) {
    LinearLayout out = page("检索题库", false);
    EditText text = ui.field(out, "题意、知识、目标或来源", query, false);
    String[] levels = {"全部", "D1", "D2", "D3", "D4", "D5"}, values = {"", "D1", "D2", "D3", "D4", "D5"};
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, levels));
    // Math.max turns the -1 from an unknown level into the "all" entry.
    spinner.setSelection(Math.max(0, java.util.Arrays.asList(values).indexOf(level)));
    out.addView(spinner);
    ui.action(out, "查找", true, () -> {
      // Spinner position 0 is the "all" entry and maps to an empty level; other positions send the
      // label itself, such as "D3".
      String nextQuery = text.getText().toString().trim(), nextLevel = spinner.getSelectedItemPosition() == 0 ? "" : spinner.getSelectedItem().toString();
      hideKeyboard();
      open(() -> practiceSearch(nextQuery, nextLevel, 0));
    });
    ask("bookshelf", NativeUi.json("practice", true, "q", query, "level", level, "page", offset), r -> {
      JSONArray items = NativeUi.array(r, "items");
      ui.caption(out, "共 " + r.optInt("total") + " 题");
      LinearLayout card = ui.card(out);
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i); String id = item.optString("id");
        // Numbering and the next-page test assume 50 items per page. With total 120, page offset 1
        // shows items 51 to 100 and a next button because 100 < 120; page offset 2 gives 150 ≥
        // 120, so no button.
        ui.entry(card, offset * 50 + i + 1, item.optString("title"), item.optString("label"),
          () -> open(() -> practicePage(id)));
      }
      if ((offset + 1) * 50 < r.optInt("total")) ui.action(out, "下一页", false, () -> open(() -> practiceSearch(query, level, offset + 1)));
    });
  }

  private void techniqueList() {
    LinearLayout out = page("解答中的方法", false);
    ask("techniques", NativeUi.json(), r -> {
      JSONArray items = NativeUi.array(r, "items");
      EditText search = ui.field(out, "检索方法、条件或知识条目", "", false);
      LinearLayout result = ui.column(); out.addView(result);
      // Re-filters the whole technique list locally on every edit, with no further request.
      Runnable render = () -> {
        result.removeAllViews();
        // The query is lowercased and split on whitespace, and an item stays visible only if its
        // searchText contains every term. An empty query splits into one empty term, which every
        // string contains, so all items show.
        String[] terms = search.getText().toString().trim().toLowerCase(java.util.Locale.ROOT).split("\\s+");
        for (int i = 0; i < items.length(); i++) {
          JSONObject technique = items.optJSONObject(i); boolean visible = true;
          for (String term : terms) if (!technique.optString("searchText").contains(term)) { visible = false; break; }
          if (!visible) continue;
          String title = technique.optString("label");
          ui.item(result, "blocks", title,
            technique.optString("status") + " · " + technique.optInt("support") + " 个独立题族",
            () -> open(() -> {
              LinearLayout detail = page(title, false); JSONArray blocks = NativeUi.array(technique, "blocks");
              for (int b = 0; b < blocks.length(); b++) {
                LinearLayout card = ui.card(detail);
                ui.caption(card, blocks.optJSONObject(b).optString("label"));
                parts(card, NativeUi.array(blocks.optJSONObject(b), "parts"));
              }
              JSONArray evidence = NativeUi.array(technique, "evidence");
              for (int e = 0; e < evidence.length(); e++) {
                JSONObject row = evidence.optJSONObject(e);
                ui.item(detail, "practice", row.optString("title"),
                  row.optString("solution") + " · " + (row.optBoolean("replayed") ? "整数重放" : "结构匹配"),
                  () -> open(() -> practicePage(row.optString("task"))));
              }
              if (technique.has("ref")) ui.action(detail, "查看知识条目", true,
                () -> openObject(technique.optString("ref")));
            }));
        }
        if (result.getChildCount() == 0) ui.caption(result, "没有匹配的方法，试试换个条件。");
      };
      search.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int a, int c, int after) {}
        @Override public void onTextChanged(CharSequence s, int a, int before, int count) {}
        @Override public void afterTextChanged(Editable s) { render.run(); }
      });
      render.run();
    });
  }

  /**
   * Shows a practice task. The draft is saved on every keystroke; hints are revealed one at a
   * time; an integer answer can be checked; and the solutions stay hidden until "compare" is
   * pressed. The stored status records whether hints were seen.
   */
  private void practicePage(String id) {
    LinearLayout out = page("", false);
    ask("practice", NativeUi.json("id", id), r -> {
      String title = r.optString("title");
      data.edit().putString("lastPractice", id).putString("title:" + id, title).apply();
      out.addView(ui.heading(title, 23)); ui.gap(out, 12); ui.caption(out, r.optString("label"));
      parts(ui.card(out), NativeUi.array(r, "question"));
      String attemptKey = "attempt:" + id; EditText notes = ui.field(out, "我的推导", data.getString(attemptKey, ""), true);
      notes.setHint("从已知条件写起…"); notes.setMinLines(4);
      notes.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int a, int c, int after) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable s) { data.edit().putString(attemptKey, s.toString()).apply(); }
      });
      // shown is a one-element array so that the button lambdas can update the count of hints
      // revealed so far.
      final JSONArray hints = NativeUi.array(r, "hints"); final int[] shown = {0};
      if (r.has("expected")) {
        EditText numeric = ui.field(out, "整数结果（可选）", "", false);
        ui.action(out, "核对结果", false, () -> {
          try {
            // A blank or non-numeric entry throws NumberFormatException, which becomes the "enter
            // an integer" notice. Values are compared as longs.
            boolean ok = Long.parseLong(numeric.getText().toString().trim()) == r.optLong("expected");
            String result = ok ? "数值一致，推理仍需自查" : "数值不同，请复核";
            // The status prefix records whether any hint had been seen before the check.
            data.edit().putString("status:" + id, (shown[0] > 0 ? "有提示 · " : "独立 · ") + result).apply();
            notice(result);
          } catch (NumberFormatException e) { notice("请填入整数。"); }
        });
      }
      if (hints.length() > 0) {
        LinearLayout hintBox = ui.column(); out.addView(hintBox);
        ui.action(out, "下一条提示", false, () -> {
          // Once every hint has been shown, further presses only report that and add nothing.
          if (shown[0] >= hints.length()) { notice("已查看全部提示"); return; }
          parts(ui.card(hintBox), hints.optJSONArray(shown[0]++));
          data.edit().putInt("hints:" + id, shown[0]).apply();
        });
      }
      LinearLayout answerBox = ui.column();
      ui.action(out, "对照解法", true, () -> {
        // Opening the solutions counts as having seen every hint. The hint button then stops
        // adding hints, and a later check is recorded with the "with hints" prefix.
        hideKeyboard(); shown[0] = hints.length(); answerBox.setVisibility(View.VISIBLE);
        data.edit().putString("status:" + id, "已对照 · 待自查").apply();
        // Posted so that the box has been laid out and getTop() is valid before scrolling to it.
        answerBox.post(() -> scroll.smoothScrollTo(0, answerBox.getTop()));
      });
      out.addView(answerBox);
      JSONArray solutions = NativeUi.array(r, "solutions");
      // Legacy tasks carry one "answer" array that is shown ahead of any structured solutions.
      if (r.optBoolean("legacy")) parts(ui.card(answerBox), NativeUi.array(r, "answer"));
      for (int s = 0; s < solutions.length(); s++) {
        JSONObject solution = solutions.optJSONObject(s); LinearLayout card = ui.card(answerBox);
        ui.caption(card, "解法 " + (s + 1));
        JSONArray body = NativeUi.array(solution, "body");
        // Each solution body is a list of part arrays, and every one is rendered into the same
        // card.
        for (int b = 0; b < body.length(); b++) parts(card, body.optJSONArray(b));
        if (!solution.optString("methods").isEmpty()) ui.caption(card, solution.optString("methods"));
      }
      ui.caption(answerBox, r.optString("source") + "　文字证明请逐步自查");
      ui.action(answerBox, "查看知识条目", false, () -> openObject(r.optString("ref")));
      JSONArray transfer = NativeUi.array(r, "transfer");
      for (int i = 0; i < transfer.length(); i++) {
        JSONObject next = transfer.optJSONObject(i);
        ui.item(answerBox, "practice", next.optString("title"), "迁移练习", () -> open(() -> practicePage(next.optString("id"))));
      }
      EditText review = ui.field(answerBox, "复盘与疑问", data.getString("review:" + id, ""), true);
      ui.action(answerBox, "保存复盘", false, () -> { data.edit().putString("review:" + id, review.getText().toString()).apply(); notice("已保存在本机"); });
      // The box is filled while hidden and becomes visible only through the compare action.
      answerBox.setVisibility(View.GONE);
    });
  }

  private void toggleSaved(String id, Button button) {
    // Works on a copy, because a set returned by SharedPreferences must not be modified in place.
    Set<String> stars = new HashSet<String>(data.getStringSet("stars", Collections.emptySet()));
    // add returns false when the id is already present, so this removes it instead, toggling the
    // star.
    if (!stars.add(id)) stars.remove(id);
    data.edit().putStringSet("stars", stars).apply();
    // The button text always follows the new state: "unstar" when starred, "star" otherwise.
    button.setText(stars.contains(id) ? "取消收藏" : "收藏");
  }

  private void readAdjacent(String id) {
    // Captures the current offset so that the neighbouring section opens at the same vertical
    // position once its content is tall enough; Back still returns to this section at this offset.
    int y = scroll.getScrollY();
    openObject(id);
    restorePosition(y);
  }

  private void relationsHome() {
    LinearLayout out = page("数学关系", true);
    ui.item(out, "graph", "定义蕴含", "从群到幺半群与半群",
      () -> open(() -> relationGraph("group", "蕴含", false)));
    ui.item(out, "graph", "商空间与像",
      "查看线性映射和群同态的同构",
      () -> open(() -> relationGraph("quotient-vector", "同构", false)));
    ui.item(out, "graph", "证明依赖",
      "查看拉格朗日定理的推理过程",
      () -> open(() -> showProof("lagrange", null, 0, 0)));
    // The kind is set before opening, so the search page starts with the relation chip selected.
    ui.action(out, "搜索关系", false, () -> { searchKind = "relation"; open(() -> searchPage(null)); });
  }

  /**
   * Search with kind chips, debounced typing and infinite scroll. When onPick is given, tapping a
   * result hands the item to that callback instead of opening it.
   */
  private void searchPage(java.util.function.Consumer<JSONObject> onPick) {
    LinearLayout out = page("搜索", false);
    EditText query = ui.field(out, "", searchText, false); query.setHint("搜索数学知识与公式");
    String[] values = {"", "concept", "proposition", "proof", "relation"};
    String[] labels = {"全部", "概念", "命题", "证明", "关系"};
    int selected = Math.max(0, java.util.Arrays.asList(values).indexOf(searchKind));
    // A chip change rebuilds the page in place, without open(), so no history entry is added; the
    // query text is kept in searchText.
    ui.chips(out, labels, selected, index -> { searchKind = values[index]; searchPage(onPick); });
    TextView count = ui.caption(out, ""); LinearLayout results = ui.column(); out.addView(results);
    // Paging state lives in one-element arrays shared by the lambdas. offset is the number of
    // items loaded, total is the server count, search is a token bumped on each keystroke, and
    // loading blocks overlapping requests.
    final int generation = pageEpoch; final int[] offset = {0}, total = {0}, search = {0}; final boolean[] loading = {false};
    Runnable load = () -> {
      // Skips the request while one is in flight or once every result is loaded. The very first
      // load, at offset 0, always goes through.
      if (loading[0] || (offset[0] > 0 && offset[0] >= total[0])) return;
      loading[0] = true; int token = search[0];
      ask("search", NativeUi.json("query", searchText, "kind", searchKind, "offset", offset[0], "limit", 24), r -> {
        // Drops replies for a query that has since been replaced by newer typing.
        if (token != search[0]) return;
        loading[0] = false; total[0] = r.optInt("total"); count.setText("共 " + total[0] + " 条结果");
        // Advances by the number of items actually returned. With total 60, loads end at 24, 48
        // and 60, after which no more requests are made.
        JSONArray items = NativeUi.array(r, "items"); offset[0] += items.length();
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.optJSONObject(i);
          ui.item(results, item.optString("kind").equals("relation") ? "graph" : "book", item.optString("title"), item.optString("label"), () -> {
            if (onPick != null) { onPick.accept(item); return; }
            if ("relation".equals(item.optString("kind"))) openRelation(item.optString("id"));
            else openObject(item.optString("id"));
          });
        }
      });
    };
    query.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int c, int after) {}
      @Override public void onTextChanged(CharSequence s, int a, int c, int after) {
        // Each keystroke resets paging, clears the shown results and bumps the token.
        searchText = s.toString(); int request = ++search[0]; offset[0] = 0; loading[0] = false;
        // Only the last keystroke within 140ms triggers a load, and only if this page is still the
        // one showing.
        results.removeAllViews(); main.postDelayed(() -> {
          if (generation == pageEpoch && request == search[0]) load.run();
        }, 140);
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      // Loads the next batch when scrolling down within 240dp of the end of the results while more
      // remain.
      if (y > oldY && total[0] > offset[0] && out.getHeight() - y - scroll.getHeight() < ui.dp(240)) load.run();
    });
    // Initial load for the text already in the field; the watcher was attached after the field was
    // filled, so it did not fire for it.
    load.run();
  }

  private void showRateTrial() {
    LinearLayout out = page("从速度到位置", false);
    out.addView(ui.text("位置是时间的函数。速度给出每一刻的斜率，起点决定整条曲线的高度。试着只改变起点高度，预测终点。", 16));
    formula(out, "y'(t)=2at,\\quad y(t_0)=b", null);
    ui.pair(out, "认识导数", () -> openObject("ma-derivative"), "原函数",
      () -> openObject("ma-primitive"));
    ui.caption(out, "前四项填写 −8 到 8 的整数");
    String[] labels = {"系数 a", "起点时刻", "起点高度 b", "目标时刻", "预测高度（选填）"};
    EditText[] inputs = new EditText[5];
    LinearLayout fieldRow = null, result = ui.column();
    for (int i = 0; i < inputs.length; i++) {
      // A new row starts at every even index, giving two fields per row; the fifth field sits
      // alone in the third row.
      if (i % 2 == 0) out.addView(fieldRow = ui.row());
      LinearLayout cell = ui.column(); ui.padding(cell, 4, 0, 4, 0);
      fieldRow.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
      inputs[i] = ui.field(cell, labels[i], rateValues[i], false); inputs[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
      final int fixed = i;
      inputs[i].addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int a, int c, int after) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        // Every edit stores the text and clears the shown result, so a result never sits next to
        // inputs it was not computed from.
        @Override public void afterTextChanged(Editable s) { rateValues[fixed] = s.toString(); result.removeAllViews(); }
      });
    }
    ui.action(out, "计算并核对", true, () -> {
      // Snapshots the field values so the reply can be checked against what was actually sent.
      String[] values = rateValues.clone(); int[] base = new int[4];
      // The first four fields must parse as ints. The prediction is optional but must also parse
      // when it is filled.
      try { for (int i = 0; i < 4; i++) base[i] = Integer.parseInt(values[i]); if (!values[4].isEmpty()) Integer.parseInt(values[4]); }
      catch (NumberFormatException e) { notice("请填写有效整数。"); return; }
      ask("rate", NativeUi.json("a", base[0], "t0", base[1], "b", base[2], "t1", base[3]),
        r -> { if (!Arrays.equals(values, rateValues)) return; result.removeAllViews(); // Never attach stale work to changed fields.
          // The prediction is compared with the reply's end value.
          if (!values[4].isEmpty()) ui.caption(result, Integer.parseInt(values[4]) == r.optInt("end") ? "预测吻合" : "预测不同，检查起点与斜率。");
          JSONArray steps = NativeUi.array(r, "steps");
          for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i); LinearLayout card = ui.card(result);
            ui.caption(card, (i + 1) + " · " + step.optString("label"));
            formula(card, step.optString("formula"), null); formula(card, step.optString("tex"), null);
            card.addView(ui.text(step.optString("reason"), 16));
          }
        });
    });
    out.addView(result);
    ui.action(out, "独立练习初值问题", false, () -> open(() -> practicePage("ex-de-ivp")));
    ui.pair(out, "方向场", () -> openObject("de-slope"), "分离变量",
      () -> openObject("de-separate"));
  }

  void openObject(String id) { open(() -> showObject(id)); }

  /**
   * Shows one knowledge entry. Setting reading when the reply arrives makes the formulas and links
   * built by addBlocks interactive. The visit is stored as "recent", together with its title, for
   * the shelf.
   */
  private void showObject(String id) {
    LinearLayout out = page("", false);
    ask("object", NativeUi.json("id", id), r -> {
      reading = true;
      data.edit().putString("recent", id).putString("title:" + id, r.optString("title")).apply();
      String course = r.optString("course", "");
      ui.caption(out, course + "  ·  " + r.optInt("position") + " / " + r.optInt("count") + "  ·  " + r.optString("label"));
      LinearLayout titleRow = ui.row(); TextView heading = ui.heading(r.optString("title"), 24);
      titleRow.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
      Set<String> stars = data.getStringSet("stars", Collections.emptySet());
      // The button is created with an empty action, and its listener is replaced next because the
      // toggle needs a reference to the button itself.
      Button favorite = ui.button(stars.contains(id) ? "取消收藏" : "收藏", false, () -> {});
      favorite.setOnClickListener(v -> toggleSaved(id, favorite));
      titleRow.addView(favorite);
      out.addView(titleRow); ui.gap(out, 10);
      ui.pair(out, "专题目录", () -> open(() -> contents(r.optString("chapter"), course, false)),
        "复制本页 LaTeX", () -> copy(r.optString("latex")));
      if (r.optBoolean("practice")) ui.action(out, "先试做本节例题", true, () -> open(() -> practicePage(id)));
      if (id.equals("de-ode") || id.equals("de-ivp")) ui.action(out, "试算变化率与初值",
        true, () -> open(this::showRateTrial));
      addBlocks(out, NativeUi.array(r, "blocks"));
      String previous = r.optString("previous"), next = r.optString("next");
      // When there is no previous or next id, ui.pair receives null in place of that action.
      ui.pair(out, "‹ 上一节", previous.isEmpty() ? null : () -> readAdjacent(previous),
        "下一节 ›", next.isEmpty() ? null : () -> readAdjacent(next));
      // The isNull check keeps a JSON null from turning into the text "null", which would
      // otherwise be treated as a subject id.
      String subject = r.isNull("subject") ? "" : r.optString("subject", "");
      // A selected proof is passed only when this entry is itself a proof, so the proof page opens
      // on it.
      if (!subject.isEmpty())
        ui.action(out, "查看证明依赖与过程", false,
          () -> open(() -> showProof(subject, "proof".equals(r.optString("kind"))
            ? id : null, 0, 0)));
      ui.action(out, "查看相关数学关系", false, () -> open(() -> relationGraph(id, "", false)));
      ui.action(out, "编辑这个对象的笔记", false, () -> open(() -> editNote(id, r.optString("title"))));
      // The same null guard as for subject, so a JSON null never becomes an experiment id.
      String experiment = r.isNull("experiment") ? "" : r.optString("experiment", "");
      if (!experiment.isEmpty()) ui.action(out, "在实验中打开", true, () -> lab.openExample(experiment));
      JSONArray backlinks = NativeUi.array(r, "references");
      if (backlinks.length() > 0) ui.caption(out, "引用此条目的内容");
      for (int i = 0; i < backlinks.length(); i++) {
        JSONObject item = backlinks.optJSONObject(i);
        ui.item(out, "book", item.optString("title"), null, () -> openObject(item.optString("id")));
      }
    });
  }

  void openRelation(String id) { open(() -> showRelation(id)); }

  private void showRelation(String id) {
    LinearLayout out = page("", false);
    ask("relation", NativeUi.json("id", id), r -> {
      ui.caption(out, r.optString("label"));
      out.addView(ui.heading(r.optString("title"), 24)); ui.gap(out, 12);
      addBlocks(out, NativeUi.array(r, "blocks"));
      ui.action(out, "复制关系与公式", false, () -> copy(markdown(r.optString("title"), NativeUi.array(r, "blocks"))));
      // A second request, on the same page epoch, appends the neighbourhood graph below the
      // relation's text.
      ask("neighborhood", NativeUi.json("detail", id), g -> NativeGraph.add(out, ui, NativeUi.object(g, "graph"), this::openGraphNode));
    });
  }

  private void relationGraph(String conceptId, String type, boolean expanded) {
    LinearLayout out = page("局部关系", false);
    ask("neighborhood", NativeUi.json("ids", new JSONArray().put(conceptId), "type", type, "expanded", expanded),
      r -> {
        NativeGraph.add(out, ui, NativeUi.object(r, "graph"), this::openGraphNode);
        String relation = r.optString("selected");
        if (!relation.isEmpty()) ui.action(out, "查看关系与成立依据", false, () -> openRelation(relation));
        else ui.caption(out, "这个对象目前没有可绘制的关系。");
        // The expand action appears only for a limited graph that is not already expanded, so
        // expanding is a single step.
        if (r.optBoolean("limited") && !expanded)
          ui.action(out, "展开局部关系", false, () -> open(() -> relationGraph(conceptId, type, true)));
        JSONArray indirect = NativeUi.array(r, "indirect");
        if (indirect.length() > 0) ui.caption(out, "间接蕴含");
        // At most 12 indirect implications are listed, even if the reply contains more.
        for (int i = 0; i < Math.min(indirect.length(), 12); i++) {
          JSONObject related = indirect.optJSONObject(i);
          ui.item(out, "graph", related.optString("title"), null, () -> openRelation(related.optString("id")));
        }
      });
  }

  private void openGraphNode(JSONObject node) {
    if (node.optString("kind").equals("relation")) openRelation(node.optString("target"));
    else openObject(node.optString("target"));
  }

  /**
   * Proof and dependency view. up and down choose how many levels of upstream reasons and
   * downstream uses are shown, and each goes up to 2.
   */
  private void showProof(String subject, String selected, int up, int down) {
    LinearLayout out = page("证明与依赖", false);
    ask("proof", NativeUi.json("subject", subject, "selected", selected, "up", up, "down", down), r -> {
      JSONArray choices = NativeUi.array(r, "choices"), steps = NativeUi.array(r, "steps");
      // The chips appear only when there is more than one proof to choose from; the active chip
      // follows the reply's selected id.
      if (choices.length() > 1) {
        String[] titles = new String[choices.length()]; int active = 0;
        for (int i = 0; i < choices.length(); i++) {
          JSONObject choice = choices.optJSONObject(i);
          titles[i] = choice.optString("title");
          if (choice.optString("id").equals(r.optString("selected"))) active = i;
        }
        // The chip and expand actions rebuild this page in place, without open(), so changing the
        // proof or the depth adds no history entry.
        ui.chips(out, titles, active,
          index -> showProof(subject, choices.optJSONObject(index).optString("id"), up, down));
      }
      NativeGraph.add(out, ui, NativeUi.object(r, "outer"), this::openGraphNode);
      if (steps.length() > 0 && up < 2) ui.action(out, "展开上游依据", false, () -> showProof(subject, selected, up + 1, down));
      if (r.optInt("callers") > 0 && down < 2) ui.action(out, "查看下游使用", false, () -> showProof(subject, selected, up, down + 1));
      // Without structured steps the page only lists the available proofs to read as text, and
      // returns before the step graph.
      if (steps.length() == 0) {
        ui.caption(out, "可按原文阅读证明。");
        for (int i = 0; i < choices.length(); i++) {
          JSONObject choice = choices.optJSONObject(i);
          ui.item(out, "book", choice.optString("title"), null, () -> openObject(choice.optString("id")));
        }
        return;
      }
      out.addView(ui.heading("证明过程", 19)); ui.gap(out, 8);
      // A tap on a node of the inner graph finds the step whose id equals the node's target and
      // opens that step's detail.
      NativeGraph.add(out, ui, NativeUi.object(r, "inner"), node -> {
        for (int s = 0; s < steps.length(); s++) {
          JSONObject step = steps.optJSONObject(s);
          if (step.optString("id").equals(node.optString("target"))) open(() -> stepDetail(step));
        }
      });
      for (int i = 0; i < steps.length(); i++) {
        JSONObject step = steps.optJSONObject(i);
        ui.item(out, "graph", step.optString("title"), step.optString("rule"),
          () -> open(() -> stepDetail(step)));
      }
    });
  }

  private void stepDetail(JSONObject step) {
    LinearLayout out = page(step.optString("title"), false);
    ui.caption(out, step.optString("rule"));
    JSONArray context = NativeUi.array(step, "context");
    for (int i = 0; i < context.length(); i++)
      ui.caption(out, "局部范围 " + context.optString(i));
    formula(out, step.optString("tex"), null); parts(out, NativeUi.array(step, "content"));
    JSONArray uses = NativeUi.array(step, "uses");
    for (int i = 0; i < uses.length(); i++) {
      String reference = uses.optString(i);
      ui.action(out, "查看依据 " + reference, false, () -> openObject(reference));
    }
  }

  /**
   * Renders content blocks: "box" recurses into a card, "heading" adds a spaced heading, "table"
   * renders one card per row, and anything else goes through parts().
   */
  private void addBlocks(LinearLayout out, JSONArray blocks) {
    for (int i = 0; i < blocks.length(); i++) {
      JSONObject block = blocks.optJSONObject(i); if (block == null) continue;
      if (block.has("box")) addBlocks(ui.card(out), NativeUi.array(block, "box"));
      else if (block.has("heading")) { ui.gap(out, 10); out.addView(ui.heading(block.optString("heading"), 18)); ui.gap(out, 5); }
      else if (block.has("table")) {
        // tabular stays set only while the rows are rendered, so formulas and copy-on-tap inside
        // cells are built non-interactive.
        tabular = true; JSONArray rows = NativeUi.array(block, "table");
        for (int row = 0; row < rows.length(); row++) {
          JSONArray cells = rows.optJSONArray(row); LinearLayout line = ui.card(out);
          for (int cell = 0; cell < cells.length(); cell++) parts(line, cells.optJSONArray(cell));
        }
        tabular = false;
      } else parts(out, NativeUi.array(block, "parts"));
    }
  }

  private void parts(LinearLayout out, JSONArray array) {
    // Splits a part list at display formulas. For [text, inline, display, text] it emits a
    // paragraph of the first two parts, then the display formula, then a paragraph of the last
    // text. The phrasing list is flushed and cleared at each display formula and once more at the
    // end.
    if (array.length() == 0) return; List<Object> phrasing = new ArrayList<Object>();
    for (int i = 0; i < array.length(); i++) { Object part = array.opt(i);
      if (part instanceof JSONObject && ((JSONObject) part).optBoolean("display")) {
        paragraph(out, phrasing); phrasing.clear(); formula(out, ((JSONObject) part).optString("tex"), null);
      } else phrasing.add(part); }
    paragraph(out, phrasing); ui.gap(out, 4);
  }

  private void paragraph(LinearLayout out, List<Object> parts) {
    if (parts.isEmpty()) return;
    // The list is copied because parts() clears its own list after this call, while the draw
    // closure runs again later. The interactive state is fixed at build time.
    boolean interactive = reading && !tabular; List<Object> snapshot = new ArrayList<Object>(parts);
    TextView view = ui.text("", 16); out.addView(view);
    view.setLinksClickable(true); view.setHighlightColor(ui.wash); view.setMovementMethod(LinkMovementMethod.getInstance());
    JSONArray missing = new JSONArray();
    // Collects the inline TeX sources not yet cached so that one request can fetch them all.
    for (Object part : snapshot) if (part instanceof JSONObject && ((JSONObject) part).has("tex")) {
      String source = ((JSONObject) part).optString("tex"); if (!formulaCache.containsKey(source)) missing.put(source);
    }
    Runnable draw = () -> {
      SpannableStringBuilder text = new SpannableStringBuilder();
      // Inline formulas may use the screen width minus 52dp, but never less than 120dp.
      final float maxWidth = Math.max(ui.dp(120), getResources().getDisplayMetrics().widthPixels - ui.dp(52));
      for (Object part : snapshot) {
        if (part instanceof String) { text.append((String) part); continue; }
        if (!(part instanceof JSONObject)) continue; JSONObject item = (JSONObject) part; int start = text.length();
        final String source = item.optString("tex"); JSONArray pixels = formulaCache.get(source);
        // Plain parts contribute their text. A formula appears as its raw source until its pixel
        // data is cached, and after that as a single object-replacement character that carries the
        // formula span.
        text.append(source.isEmpty() ? item.optString("text") : pixels != null ? "\uFFFC" : source);
        if (text.length() == start) continue; // Nothing was appended, so there is nothing to attach a span to.
        // Cached formulas are drawn by a FormulaView span laid over the replacement character.
        if (pixels != null && !source.isEmpty())
          text.setSpan(FormulaView.inline(this, pixels, ui.ink, source, maxWidth), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Parts that carry an "object" id are always clickable, even inside tables. Any other part
        // becomes clickable only when the paragraph is interactive and the part is a formula.
        if (!item.has("object") && (!interactive || source.isEmpty())) continue;
        text.setSpan(new ClickableSpan() {
          @Override public void onClick(View widget) { if (!source.isEmpty()) copy(source);
            else openObject(item.optString("object")); }
          // Text links are underlined; formulas are only tinted with the accent colour.
          @Override public void updateDrawState(TextPaint paint) { paint.setColor(ui.accent); paint.setUnderlineText(source.isEmpty()); }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      view.setText(text);
    };
    // Draws at once with the placeholders, then redraws after the missing formulas arrive and have
    // been stored in the cache.
    draw.run();
    if (missing.length() > 0) ask("formulas", NativeUi.json("formulas", missing), r -> {
      for (Iterator<String> keys = r.keys(); keys.hasNext();) { String key = keys.next(); JSONArray rendered = r.optJSONArray(key); if (rendered != null) formulaCache.put(key, rendered); }
      draw.run();
    });
  }

  void formula(LinearLayout out, String source, String label) {
    // Display formula in its own horizontal scroller, so that a wide formula scrolls sideways
    // instead of being cut off. An empty source adds nothing.
    if (source.isEmpty()) return; boolean interactive = reading && !tabular;
    HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setFillViewport(false);
    scroller.setBackground(ui.ripple(ui.wash, 8, false)); ui.padding(scroller, 10, 5, 10, 5);
    out.addView(scroller, new LinearLayout.LayoutParams(-1, -2)); ui.gap(out, 5);
    // The draw step does nothing until pixel data for this source is cached. The label, when one
    // is given, replaces the source as the shown and described text.
    Runnable draw = () -> { JSONArray pixels = formulaCache.get(source); if (pixels == null) return;
      FormulaView view = new FormulaView(this, pixels, ui.ink, label == null ? source : label);
      view.setMinimumHeight(ui.dp(33)); view.setFocusable(interactive);
      if (interactive) view.setOnClickListener(v -> copy(source));
      scroller.removeAllViews(); scroller.addView(view, new FrameLayout.LayoutParams(-2, -2));
    };
    // A cached formula is drawn at once with no request.
    if (formulaCache.containsKey(source)) { draw.run(); return; }
    // Until the data arrives, the label or the raw source is shown as plain text, and it already
    // copies on tap when interactive.
    TextView pending = ui.text(label == null ? source : label, 15);
    if (interactive) pending.setOnClickListener(v -> copy(source));
    scroller.addView(pending);
    ask("formulas", NativeUi.json("formulas", new JSONArray().put(source)), r -> {
      JSONArray rendered = r.optJSONArray(source); if (rendered != null) { formulaCache.put(source, rendered); draw.run(); }
    });
  }

  private String markdown(String title, JSONArray blocks) {
    // Builds Markdown from the blocks: a title line, "## " headings, pipe tables and paragraphs,
    // with each block followed by a blank line.
    StringBuilder out = new StringBuilder("# " + title + "\n\n");
    for (int i = 0; i < blocks.length(); i++) {
      JSONObject block = blocks.optJSONObject(i); if (block == null) continue;
      if (block.has("heading")) out.append("## ").append(block.optString("heading"));
      else if (block.has("table")) {
        JSONArray rows = NativeUi.array(block, "table");
        for (int row = 0; row < rows.length(); row++) {
          JSONArray cells = rows.optJSONArray(row);
          // For cells "a" and "b" this yields "| a | b |"; the closing pipe is added after the
          // loop.
          for (int column = 0; column < cells.length(); column++) { out.append("| "); copyParts(out, cells.optJSONArray(column)); out.append(' '); }
          out.append("|\n");
          // The separator row follows the first row only, so the first row acts as the table
          // header.
          if (row == 0) { for (int column = 0; column < cells.length(); column++) out.append("| --- "); out.append("|\n"); }
        }
      } else copyParts(out, NativeUi.array(block, "parts"));
      out.append("\n\n");
    }
    // trim removes the blank lines left after the last block.
    return out.toString().trim();
  }

  private static void copyParts(StringBuilder out, JSONArray parts) {
    for (int i = 0; i < parts.length(); i++) {
      // A bare string entry is copied as it is; TeX is wrapped in single dollar signs and any other
      // object part uses its "text".
      JSONObject part = parts.optJSONObject(i);
      if (part == null) { out.append(parts.optString(i)); continue; }
      if (part.has("tex")) out.append('$').append(part.optString("tex")).append('$');
      else out.append(part.optString("text"));
    }
  }

  private void files() {
    LinearLayout out = page("资料", true);
    ui.item(out, "book", "我的收藏", "回到收藏的定义、命题与证明",
      () -> open(() -> contents("saved", "我的收藏", false)));
    ui.item(out, "folder", "已保存的模型", "离线读取和复用模型",
      () -> open(lab::savedPage));
    ui.item(out, "folder", "导入模型", "从系统文件中选择 JSON 模型", this::importModel);
    ui.item(out, "book", "研究笔记", "查看已保存的个人记录",
      () -> open(this::notes));
    ui.item(out, "graph", "LaTeX 证明", "从步骤引用生成证明图",
      () -> open(this::proofText));
    ui.item(out, "settings", "外观设置", "暗色、浅色、跟随系统", this::appearance);
    ui.caption(out, "模型与笔记保存在本机。数学内容随安装包更新，在线文章与审核功能请访问网站。");
    try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      ui.caption(out, "数学 · LMN  " + info.versionName + "  ·  " + info.versionCode);
    } catch (PackageManager.NameNotFoundException error) { /* The package always exists at runtime. */ }
  }

  private void notes() {
    // All notes live in one JSON object under the "notes" key, keyed by object id.
    LinearLayout out = page("研究笔记", false); JSONObject all = stored("notes");
    ui.action(out, "为数学对象写笔记", true, () -> {
      searchKind = "concept"; searchText = "";
      // Opens the search on concepts with an empty query; picking a result opens the note editor
      // for that object instead of the object itself.
      open(() -> searchPage(item -> open(() -> editNote(item.optString("id"), item.optString("title")))));
    });
    for (Iterator<String> keys = all.keys(); keys.hasNext();) {
      String key = keys.next(); Object value = all.opt(key);
      // A value that is a JSON object is previewed through its "text" field, falling back to its
      // whole JSON; any other value is previewed as a string.
      String preview = value instanceof JSONObject
        ? ((JSONObject) value).optString("text", value.toString()) : String.valueOf(value);
      // The key doubles as the editor title, because only the id is stored with the note.
      ui.item(out, "book", key, preview, () -> open(() -> editNote(key, key)));
    }
    if (all.length() == 0) ui.caption(out, "暂无保存的笔记。");
    else ui.action(out, "导出数学笔记", false, () -> exportFile("数学笔记.json",
      NativeUi.json("site", "lmn-math", "version", 1, "notes", all).toString()));
  }

  private void editNote(String id, String title) {
    LinearLayout out = page(title, false); JSONObject all = stored("notes");
    // The note store is read once, when the page is built; saving writes the whole object back.
    EditText editor = ui.field(out, "笔记", all.optString(id), true);
    editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12000) });
    ui.action(out, "保存笔记", true, () -> {
      String note = editor.getText().toString().trim();
      // Saving an empty note removes the entry instead of storing an empty string.
      try { if (note.isEmpty()) all.remove(id); else all.put(id, note);
        store("notes", all); notice("笔记已保存。"); }
      catch (JSONException error) { notice("笔记未能保存。"); }
    });
    ui.action(out, "查看关联对象", false, () -> openObject(id));
  }

  /**
   * Sends pasted LaTeX proof text to the engine and shows the returned step graph, the step list
   * and the outline in the original order. Each new generation replaces the previous result.
   */
  private void proofText() {
    LinearLayout out = page("LaTeX 证明", false);
    ui.caption(out, "支持步骤标签及引用。含明确依据的步骤可生成推理图。");
    EditText source = ui.field(out, "证明文本", "", true);
    source.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24000) });
    ui.action(out, "填入示例", false, () -> ask("proofExample", NativeUi.json(),
      r -> source.setText(r.optString("source"))));
    LinearLayout result = ui.column();
    ui.action(out, "生成证明结构", true, () -> ask("proofText", NativeUi.json("source", source.getText().toString()), r -> {
      result.removeAllViews(); JSONArray steps = NativeUi.array(r, "steps");
      // The same step lookup as on the proof page: the node's target is matched to a step id.
      NativeGraph.add(result, ui, NativeUi.object(r, "inner"), node -> {
        for (int s = 0; s < steps.length(); s++) {
          JSONObject step = steps.optJSONObject(s);
          if (step.optString("id").equals(node.optString("target"))) open(() -> stepDetail(step));
        }
      });
      for (int i = 0; i < steps.length(); i++) {
        JSONObject step = steps.optJSONObject(i);
        ui.item(result, "graph", step.optString("title"), step.optString("rule"),
          () -> open(() -> stepDetail(step)));
      }
      JSONArray outline = NativeUi.array(r, "outline");
      if (outline.length() > 0) ui.caption(result, "原文顺序");
      for (int i = 0; i < outline.length(); i++) parts(result, NativeUi.array(outline.optJSONObject(i), "parts"));
    }));
    out.addView(result);
  }

  JSONObject stored(String key) {
    // A missing key parses as "{}"; malformed stored JSON also yields an empty object instead of
    // an error.
    try { return new JSONObject(data.getString(key, "{}")); }
    catch (JSONException error) { return new JSONObject(); }
  }

  void store(String key, JSONObject value) { data.edit().putString(key, value.toString()).apply(); }

  /** @noinspection unused */
  private final class Bridge {
    @JavascriptInterface public void copy(String text) {
      // @JavascriptInterface methods run off the main thread, so the clipboard is set through
      // runOnUiThread. Null text, and text longer than 600000 characters, is ignored.
      if (text == null || text.length() > 600000) return;
      runOnUiThread(() -> getSystemService(ClipboardManager.class)
        .setPrimaryClip(ClipData.newPlainText("数学 · LMN", text)));
    }
    @JavascriptInterface public void save(String name, String text) {
      if (text == null || text.length() > 600000) return;
      // Replace path separators and control characters in the file name.
      String title = name == null ? "数学模型.json" : name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
      runOnUiThread(() -> {
        // Uses the same single pending-export slot as exportFile, so a second save is ignored
        // while one is waiting for the picker.
        if (pendingExport != null) return; pendingExport = text.getBytes(StandardCharsets.UTF_8);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The suggested file name is cut to at most 120 characters.
        intent.setType("application/json"); intent.putExtra(Intent.EXTRA_TITLE, title.substring(0, Math.min(title.length(), 120)));
        try { startActivityForResult(intent, SAVE_FILE); } catch (ActivityNotFoundException error) { pendingExport = null; }
      });
    }
  }

  void importModel() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
    // The picker accepts any file type; the chosen file is read as UTF-8 text in onActivityResult.
    intent.setType("*/*");
    try { startActivityForResult(intent, OPEN_MODEL); }
    catch (ActivityNotFoundException error) { notice("系统文件选择器不可用。"); }
  }

  void exportFile(String name, String text) {
    // Only one export can wait at a time; a request made while another is pending is ignored
    // without a notice.
    if (pendingExport != null) return; pendingExport = text.getBytes(StandardCharsets.UTF_8);
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/json"); intent.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[/\\\\\\p{Cntrl}]", "_"));
    try { startActivityForResult(intent, SAVE_FILE); }
    catch (ActivityNotFoundException error) { pendingExport = null; notice("系统文件选择器不可用。"); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The URI is taken only when the picker returned RESULT_OK with data; a cancelled picker
    // leaves it null.
    Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
    if (request == OPEN_MODEL && uri != null) {
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        if (in == null) throw new IOException();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n;
        // Reads in 4096-byte chunks and aborts once the total would pass 600000 bytes. After 146
        // full chunks, 598016 bytes are held, and one more full chunk would reach 602112, so the
        // read fails with the size notice.
        while ((n = in.read(buffer)) != -1) { if (bytes.size() + n > 600000) throw new IOException(); bytes.write(buffer, 0, n); }
        lab.importText(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      } catch (IOException error) { notice("模型文件无法读取，或超出了大小限制。"); }
    }
    if (request == SAVE_FILE) {
      // The pending bytes are taken and cleared whatever the outcome, so a cancelled picker does
      // not block later exports.
      byte[] bytes = pendingExport; pendingExport = null;
      // A cancelled picker, or a result with no stored bytes, ends the export silently.
      if (uri == null || bytes == null) return;
      try (OutputStream out = getContentResolver().openOutputStream(uri)) {
        // A null stream from the resolver is treated like a write failure and reported the same
        // way.
        if (out == null) throw new IOException(); out.write(bytes); notice("文件已保存。");
      } catch (IOException error) { notice("文件保存未完成。"); }
    }
  }
}
