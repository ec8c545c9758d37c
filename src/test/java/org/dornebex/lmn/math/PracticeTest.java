/*
 * Drives the practice screens through Start's helpers. It covers one task's integer answer check,
 * stepwise hints, kept drafts and compared solutions, plus bank search with paging and a level
 * filter, and the techniques list with its text filter and evidence. Each test launches anew, and
 * task() opens the same first exponential growth task.
 */
package org.dornebex.lmn.math;

import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
  /**
   * Title of the task opened by task(), and tapped again to reopen it from the list.
   */
  private static final String TASK = "指数增长的初值问题 · 第 1 题";

  private static Activity task() {
    Activity app = Start.launch();
    Start.walk(app, "练习", "常微分方程", TASK);
    return app;
  }

  @Test public void integerAnswerIsChecked() {
    Activity app = task();
    Start.shows(Start.screen(app), "D2 · 常微分方程", "整数结果（可选）");
    Start.tap(app, "核对结果");
    // Checking with the field empty asks for an integer.
    Start.shows(getTextOfLatestToast().toString(), "请填入整数。");
    Start.fill(app, "整数结果（可选）", "11"); Start.tap(app, "核对结果");
    // 11 differs from the expected value, while 12 below matches.
    Start.shows(getTextOfLatestToast().toString(), "数值不同，请复核");
    Start.fill(app, "整数结果（可选）", "12"); Start.tap(app, "核对结果");
    Start.shows(getTextOfLatestToast().toString(), "数值一致，推理仍需自查");
  }

  @Test public void hintsAreShownOneAtATime() {
    Activity app = task();
    String first = Start.walk(app, "下一条提示");
    Start.shows(first, "两边积分。");
    // Only the first hint is shown until the button is tapped again.
    assertFalse(first.contains("确定它。"));
    Start.shows(Start.walk(app, "下一条提示"), "两边积分。", "确定它。");
    Start.tap(app, "下一条提示");
    // A third tap finds no more hints and says all were seen.
    Start.shows(getTextOfLatestToast().toString(), "已查看全部提示");
  }

  @Test public void draftIsKept() {
    Activity app = task();
    Start.fill(app, "我的推导", "先分离变量");
    app.onBackPressed(); Start.settle();
    // After going back, the list marks this family as having a draft, while another D2 family
    // stays pending.
    Start.shows(Start.screen(app), "D2 · 常微分方程 · 有草稿", "D2 · 常微分方程 · 待练习");
    Start.shows(Start.walk(app, TASK), "先分离变量");
  }

  @Test public void solutionsShowAfterCompare() {
    Activity app = task();
    assertFalse(Start.screen(app).contains("解法 1"));
    Start.shows(Start.walk(app, "对照解法"), "解法 1", "方法：分离变量、用初值定常数", "可分离方程 · 第 1 题");
  }

  @Test public void searchFiltersByLevelAndPages() {
    Activity app = Start.launch();
    String all = Start.walk(app, "练习", "检索题库");
    Start.shows(all, "共 74 题", "下一页");
    // "51" is absent from the first page of the 74 results and appears on the next.
    assertFalse(all.contains("51"));
    Start.shows(Start.walk(app, "下一页"), "51", "共 74 题");
    app.onBackPressed(); Start.settle();
    // Selects the fifth entry of the first spinner, the level that yields the D4 tasks.
    Start.first(app.findViewById(android.R.id.content), Spinner.class).setSelection(4);
    String level = Start.walk(app, "查找");
    Start.shows(level, "共 13 题", "D4 · ");
    // The 13 D4 results fit on one page, so there is no next page and no D2 entries.
    assertFalse(level.contains("下一页") || level.contains("D2 · "));
  }

  @Test public void techniquesFilterAndShowTheirEvidence() {
    Activity app = Start.launch();
    Start.shows(Start.walk(app, "练习", "解答中的方法"), "链式法则", "分离变量");
    // Typing the equation narrows the list to methods whose text matches it.
    Start.fill(app, "检索方法、条件或知识条目", "y'=g(t)h(y)");
    String filtered = Start.screen(app);
    Start.shows(filtered, "分离变量", "全部重放通过 · 2 个独立题族");
    assertFalse(filtered.contains("链式法则"));
    Start.shows(Start.walk(app, "分离变量"), "做法", "适用", "解法 1 · 整数重放", "可分离方程", "查看知识条目");
    Start.shows(Start.walk(app, "可分离方程"), "可分离方程 · 第 1 题", "对照解法");
  }
}
