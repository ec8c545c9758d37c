/*
 * Drives the app's engine directly through its request callback and checks the replies: TeX is
 * turned into nested arrays for drawing, and bad formulas, unknown commands and faulty lab models
 * come back as failure text. The ask helper clears the last reply, sends one command and runs the
 * main looper so the callback has fired before any assertion reads data or error. A last test
 * writes a web storage file before launch and checks what the app imports from it.
 */
package org.dornebex.lmn.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  /**
   * Reply of the latest ask, set by the engine callback; cast to JSONObject by each test.
   */
  private Object data;
  /**
   * Failure text of the latest ask; null when the engine answered without failing.
   */
  private String error;

  private void ask(MainActivity app, String command, JSONObject payload) {
    // Reset before each request so a value left by an earlier ask cannot pass, and "no reply"
    // makes assertNull(error) fail if the callback never runs.
    data = null; error = "no reply";
    app.engine.request(command, payload, (reply, failure) -> { data = reply; error = failure; });
    // The reply is read only after the main looper has run until nothing more is scheduled.
    Start.settle();
  }

  @Test public void turnsTexIntoTheArraysThatFormulaViewDraws() throws Exception {
    MainActivity app = (MainActivity) Start.launch();
    ask(app, "formulas", NativeUi.json("formulas", new JSONArray().put("\\frac{a}{b}").put("x^2")));
    assertNull(error);
    JSONObject out = (JSONObject) data;
    // The expected path is the array stored under the formula, then its element 1, that array's
    // first entry and that entry's first string, where the "mfrac" tag sits.
    assertEquals("mfrac", out.getJSONArray("\\frac{a}{b}").getJSONArray(1).getJSONArray(0).getString(0));
    // The array itself is the failure message, so a mismatch prints what was produced.
    assertTrue(out.getJSONArray("x^2").toString(), out.getJSONArray("x^2").toString().contains("[\"msup\",[[\"mi\",\"x\"],[\"mn\",\"2\"]]]"));
    ask(app, "formulas", NativeUi.json("formulas", new JSONArray().put("\\frac{")));
    assertEquals("公式无法读取：\\frac{", error);
    ask(app, "nosuch", NativeUi.json());
    assertEquals("未知的命令：nosuch", error);
  }

  @Test public void labModelsAreCheckedAndUnmetConditionsReported() throws Exception {
    MainActivity app = (MainActivity) Start.launch();
    ask(app, "preset", NativeUi.json("name", "example-2"));
    // compose is the preset's first operation, whose "after" argument the following steps rewrite
    // one at a time.
    JSONObject model = (JSONObject) data, compose = model.getJSONArray("operations").getJSONObject(0);
    // Pointing step1 at its own result makes a cycle of length one.
    compose.getJSONObject("args").put("after", NativeUi.json("kind", "result", "id", "step1"));
    ask(app, "model", NativeUi.json("model", model));
    assertEquals("运算之间存在循环依赖：step1 → step1。", error);
    // input4 holds an integer, which the argument type rejects.
    compose.getJSONObject("args").put("after", NativeUi.json("kind", "input", "id", "input4"));
    ask(app, "model", NativeUi.json("model", model));
    assertEquals("「复合映射（step1）」的参数「after」需要有限映射，得到的是整数。", error);
    compose.getJSONObject("args").put("after", NativeUi.json("kind", "result", "id", "step9"));
    ask(app, "model", NativeUi.json("model", model));
    assertEquals("「复合映射（step1）」的参数「after」引用了不存在的运算 step9。", error);
    compose.getJSONObject("args").put("after", NativeUi.json("kind", "input", "id", "input2"));
    // With a valid reference, the fifth input's data becomes one entry. The request itself
    // succeeds, and the unmet size condition is reported in the reply's "error" field.
    model.getJSONArray("inputs").getJSONObject(4).getJSONObject("value").put("data", new JSONArray().put("甲"));
    ask(app, "model", NativeUi.json("model", model));
    assertEquals("「按循环位置查表」：查找表有 1 项，循环模数是 8。", ((JSONObject) data).getString("error"));
  }

  @Test public void importsThePageOldSavesOnFirstLaunch() throws Exception {
    // The same path where the web view keeps its localStorage. It is written before launch so the
    // first start finds it.
    File storage = new File(RuntimeEnvironment.getApplication().getDataDir(), "app_webview/localStorage.json");
    storage.getParentFile().mkdirs();
    JSONObject notes = NativeUi.json("group", "群的笔记");
    // One key holds valid notes JSON and the other a value that does not parse.
    Files.write(storage.toPath(), NativeUi.json("lmn.math.research-notes.v1", notes.toString(), "lmn.math.experiments.v1", "{broken").toString().getBytes(StandardCharsets.UTF_8));
    MainActivity app = (MainActivity) Start.launch();
    assertEquals(notes.toString(), app.data.getString("notes", null));
    assertTrue(app.data.getBoolean("legacyImported", false));
    // The unparsable experiments value leaves no "saved" entry, while the notes are still copied
    // and the import is marked done.
    assertTrue(!app.data.contains("saved"));
  }
}
