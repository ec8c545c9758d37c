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
  private Object data;
  private String error;

  private void ask(MainActivity app, String command, JSONObject payload) {
    data = null; error = "no reply";
    app.engine.request(command, payload, (reply, failure) -> { data = reply; error = failure; });
    Start.settle();
  }

  @Test public void turnsTexIntoTheArraysThatFormulaViewDraws() throws Exception {
    MainActivity app = (MainActivity) Start.launch();
    ask(app, "formulas", NativeUi.json("formulas", new JSONArray().put("\\frac{a}{b}").put("x^2")));
    assertNull(error);
    JSONObject out = (JSONObject) data;
    assertEquals("mfrac", out.getJSONArray("\\frac{a}{b}").getJSONArray(1).getJSONArray(0).getString(0));
    assertTrue(out.getJSONArray("x^2").toString(), out.getJSONArray("x^2").toString().contains("[\"msup\",[[\"mi\",\"x\"],[\"mn\",\"2\"]]]"));
    ask(app, "formulas", NativeUi.json("formulas", new JSONArray().put("\\frac{")));
    assertEquals("公式无法读取：\\frac{", error);
    ask(app, "nosuch", NativeUi.json());
    assertEquals("未知的命令：nosuch", error);
  }

  @Test public void importsThePageOldSavesOnFirstLaunch() throws Exception {
    File storage = new File(RuntimeEnvironment.getApplication().getDataDir(), "app_webview/localStorage.json");
    storage.getParentFile().mkdirs();
    JSONObject notes = NativeUi.json("group", "群的笔记");
    Files.write(storage.toPath(), NativeUi.json("lmn.math.research-notes.v1", notes.toString(), "lmn.math.experiments.v1", "{broken").toString().getBytes(StandardCharsets.UTF_8));
    MainActivity app = (MainActivity) Start.launch();
    assertEquals(notes.toString(), app.data.getString("notes", null));
    assertTrue(app.data.getBoolean("legacyImported", false));
    assertTrue(!app.data.contains("saved"));
  }
}
