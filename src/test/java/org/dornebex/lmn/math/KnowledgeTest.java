/*
 * Walks the knowledge screens the way a user would, through Start's helpers. Each test launches a
 * fresh app, taps views by their visible text, and checks the printed screen text for expected
 * entries or their absence. It covers the shelf, favourites, search paging and kind filters,
 * relation and proof graphs, LaTeX proof parsing and a worked rate trial.
 */
package org.dornebex.lmn.math;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeTest {
  @Test public void opensAnObjectFromTheShelfWithItsFormulaDrawn() {
    Activity app = Start.launch();
    String screen = Start.walk(app, "代数结构", "拉格朗日定理");
    Start.shows(screen, "代数结构  ·  6 / 12  ·  定理", "|G|=[G:H]\\,|H|", "查看证明依赖与过程");
    // The formula must be drawn by FormulaView, not shown as plain text.
    assertTrue(Start.find(app.findViewById(android.R.id.content), "|G|=[G:H]\\,|H|") instanceof FormulaView);
  }

  @Test public void starredObjectsAreListed() {
    Activity app = Start.launch();
    Start.walk(app, "微积分", "导数", "收藏");
    // Two back presses leave the object and its section; settle lets the shelf redraw before
    // "我的收藏" is tapped.
    app.onBackPressed(); app.onBackPressed(); Start.settle();
    Start.shows(Start.walk(app, "我的收藏"), "导数", "上次阅读");
  }

  @Test public void searchFiltersByKind() {
    Activity app = Start.launch();
    String first = Start.walk(app, "搜索数学知识与公式");
    Start.shows(first, "共 46 条结果");
    // This entry lies beyond the first batch of results, so it only appears after scrolling.
    assertFalse(first.contains("纤维即等价类"));
    // The ScrollView is taken as the grandparent of the result count label.
    ScrollView scroll = (ScrollView) Start.find(app.findViewById(android.R.id.content), "共 46 条结果").getParent().getParent();
    // Scrolling to the full height of the child reaches the bottom, which brings in more results.
    scroll.scrollTo(0, scroll.getChildAt(0).getHeight()); Start.settle();
    Start.shows(Start.screen(app), "纤维即等价类");
    // Tapping the "关系" kind narrows the same search from 46 to 12 results.
    Start.shows(Start.walk(app, "关系"), "共 12 条结果", "群是幺半群");
  }

  @Test public void relationGraphShowsIndirectImplications() {
    Activity app = Start.launch();
    Start.shows(Start.walk(app, "关系", "定义蕴含"), "群 定义", "幺半群 定义", "间接蕴含", "幺半群是半群");
    Start.shows(Start.walk(app, "查看关系与成立依据"), "群是幺半群", "群的定义包含单位元与结合律，所以每个群都是幺半群。");
    Start.tap(app, "复制关系与公式");
    Start.shows(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString(),
      "# 群是幺半群", "群的定义包含单位元与结合律，所以每个群都是幺半群。", "群 蕴含 幺半群");
  }

  @Test public void relationGraphExpandsPastThreeRelations() {
    Activity app = Start.launch();
    String limited = Start.walk(app, "代数结构", "拉格朗日定理", "查看相关数学关系");
    Start.shows(limited, "纤维 定义", "展开局部关系");
    // At first only a few relations are drawn, so "等价类 定义" stays hidden until the graph is
    // expanded.
    assertFalse(limited.contains("等价类 定义"));
    Start.shows(Start.walk(app, "展开局部关系"), "等价类 定义", "纤维 定义");
  }

  @Test public void proofDependenciesShowStepsAndOtherProofs() {
    Activity app = Start.launch();
    Start.shows(Start.walk(app, "关系", "证明依赖"), "拉格朗日定理：纤维计数", "左陪集划分 G", "逐块计数", "展开上游依据");
    String first = Start.walk(app, "展开上游依据");
    Start.shows(first, "商集 定义", "像 定义");
    // Each "展开上游依据" tap goes one level further up, so "等价关系 定义" appears only on the second tap.
    assertFalse(first.contains("等价关系 定义"));
    Start.shows(Start.walk(app, "展开上游依据"), "等价关系 定义", "幺半群 定义");
    Start.shows(Start.walk(app, "查看下游使用"), "元素的阶整除群的阶");
    Start.shows(Start.walk(app, "拉格朗日定理：纤维计数"), "投影到陪集", "纤维求和");
  }

  @Test public void proofTextReadsTheExampleAndRejectsAnEmptySource() {
    Activity app = Start.launch();
    Start.shows(Start.walk(app, "资料", "LaTeX 证明", "生成证明结构"), "LaTeX 证明");
    // Generating from an empty source leaves the screen in place and shows this toast.
    Start.shows(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().toString(), "证明文本为空。");
    Start.shows(Start.walk(app, "填入示例", "生成证明结构"), "原文顺序", "3. 于是 …。", "计数");
  }

  @Test public void rateTrialComputesTheEndValue() {
    Activity app = Start.launch();
    // With the default a, C=3-1·(1)²=2 is shown; y(2)=6 is the predicted end value.
    Start.shows(Start.walk(app, "从速度到位置", "计算并核对"), "3 · 预测终点", "y(2)=6", "C=3-1\\cdot(1)^2=2");
    Start.fill(app, "系数 a", "-3");
    // With a=-3, the same step gives C=3-(-3)·(1)²=6.
    Start.shows(Start.walk(app, "计算并核对"), "C=3-(-3)\\cdot(1)^2=6");
  }
}
