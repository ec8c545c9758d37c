/*
 * Tests the lab screens: opening an example model, editing inputs in a dialog, adding operations,
 * saving, deleting, exporting and importing. The helpers reach the latest dialog's view tree,
 * press its positive button, and answer file pickers by handing Robolectric's shadow activity a
 * result carrying a content Uri. The content resolver shadow supplies the bytes behind that Uri,
 * so export and import round trip through memory.
 */
package org.dornebex.lmn.math;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LabTest {
  /**
   * Caption of the outputs field in the edit dialog. Start.fill types into the view that follows
   * it.
   */
  private static final String OUTPUTS = "按定义域顺序填写各输出";

  private static Activity open(String example) {
    Activity app = Start.launch();
    Start.walk(app, "实验", example);
    return app;
  }

  /**
   * The decor view of the latest dialog, so that Start.fill and Start.first can search inside it.
   */
  private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

  private static void apply() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Start.settle();
  }

  /** Answers the file picker that the last action opened with uri. */
  private static void pick(Activity app, Uri uri) {
    ShadowActivity activity = shadowOf(app);
    // Takes the intent the app last started for a result and delivers RESULT_OK with uri as its
    // data. An activity must already have been started for a result.
    activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    Start.settle();
  }

  private static void imports(Activity app, String text) {
    // The text length goes into the name, so texts of different lengths get different Uris.
    Uri file = Uri.parse("content://lab/picked-" + text.length() + ".json");
    // The stream is registered before the import starts, so picking the Uri reads this text.
    shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    Start.walk(app, "资料", "导入模型");
    pick(app, file);
  }

  @Test public void presetRunsIntoItsResults() {
    Activity app = open("有限映射");
    Start.shows(Start.walk(app, "运行结果"), "目标元素的纤维", "\\{1,\\,4\\}", "\\{\\{3,\\,6\\},\\,\\{1,\\,4\\},\\,\\{2,\\,5\\}\\}",
      "\\{3,\\,6\\}\\longmapsto0", "不成立 · 有限实例已穷尽查验");
  }

  @Test public void editedInputChangesTheResults() {
    Activity app = open("有限映射");
    Start.tap(app, "编辑");
    // Shrinking the codomain to 0,1,2 turns the checked property from 不成立 to 成立.
    Start.fill(dialog(), "陪域", "0,1,2");
    apply();
    Start.shows(Start.walk(app, "运行结果"), "成立 · 有限实例已穷尽查验");
    assertFalse(Start.screen(app).contains("不成立"));
  }

  @Test public void badInputValueIsRejected() {
    Activity app = open("有限映射");
    Start.tap(app, "编辑");
    // 9 is outside the codomain {0,1,2,3}, so the edit is refused.
    Start.fill(dialog(), OUTPUTS, "1,2,0,1,2,9");
    apply();
    Start.shows(getTextOfLatestToast().toString(), "输出 9 不在陪域中。");
    // The map still shows its original domain and codomain, so the rejected edit changed nothing.
    Start.shows(Start.screen(app), "\\{1,\\,2,\\,3,\\,4,\\,5,\\,6\\}\\longrightarrow\\{0,\\,1,\\,2,\\,3\\}");
  }

  @Test public void addedOperationIsRun() {
    Activity app = open("有限映射");
    Start.tap(app, "添加运算");
    ListView list = Start.first(dialog(), ListView.class);
    int index = 0;
    while (!"单射判定".equals(list.getAdapter().getItem(index))) index++;
    list.performItemClick(null, index, 0); Start.settle();
    // Picks the spinner's second entry in the new operation's dialog before applying it.
    Start.first(dialog(), Spinner.class).setSelection(1);
    apply();
    Start.shows(Start.screen(app), "单射判定", "单射");
    Start.shows(Start.walk(app, "运行结果", "查看各步计算结果"), "单射判定", "不成立 · 有限实例已穷尽查验");
  }

  @Test public void savedModelReopensAndIsDeleted() {
    Activity app = open("有限关系");
    Start.tap(app, "保存");
    Start.shows(getTextOfLatestToast().toString(), "已保存到本机");
    Start.shows(Start.walk(app, "资料", "已保存的模型", "关系矩阵与等价类"), "整除关系", "添加运算");
    app.onBackPressed(); Start.settle();
    Start.tap(app, "删除「关系矩阵与等价类」");
    // Confirms the deletion dialog.
    apply();
    Start.shows(Start.screen(app), "还没有保存的模型。");
  }

  @Test public void exportedModelImportsAgain() {
    Activity app = open("置换与循环");
    Start.tap(app, "导出");
    Uri file = Uri.parse("content://lab/model.json");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Registered before the picker is answered, so the exported model lands in bytes.
    shadowOf(app.getContentResolver()).registerOutputStream(file, bytes);
    pick(app, file);
    Start.shows(getTextOfLatestToast().toString(), "文件已保存。");
    // Feeds the exported text back through the import path, as a full round trip.
    imports(app, bytes.toString(StandardCharsets.UTF_8));
    Start.shows(getTextOfLatestToast().toString(), "已导入模型");
    Start.shows(Start.walk(app, "运行结果"), "置换、循环移动与查表", "\\text{乙}");
    // Text that is not JSON is rejected with a toast.
    imports(app, "不是模型");
    Start.shows(getTextOfLatestToast().toString(), "文件不是 JSON 格式的模型。");
  }
}
