/*
 * Builds the lab screens: a home list of example models, a list of saved models, and a two-stage
 * workspace where the user edits a JSON model of typed inputs, operations and outputs, then views
 * run results. Every edit follows one path: clone the current model, change the clone, and pass it
 * to commit, which asks the host with "model" and only then replaces model, stores it as "draft"
 * and redraws. The fields model, summary, catalog, stage and savedKey are shared by all screens.
 * catalog is fetched once and supplies operation specs and type labels, while summary is refreshed
 * on every workspace draw and supplies result ports, the dependency graph and run outputs. Values
 * are pointed to by small reference objects with kind, id and an optional port, which Choice pairs
 * with a label and a type for the pickers.
 */
package org.dornebex.lmn.math;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the lab state in instance fields, because each screen is rebuilt from these fields and not
 * from earlier views.
 */
final class LabScreens {
    /**
     * INPUTS and INPUT_NAMES are parallel arrays. Picker index i in inputs() creates an input of
     * type INPUTS[i] named INPUT_NAMES[i], so both arrays must keep the same order and length.
     */
    private static final String[] INPUTS = {
        "set","list","map","relation","atom","integer","number","function","cycle"
    };
    private static final String[] INPUT_NAMES = {
        "有限集合","有序元素表","有限映射","有限二元关系","集合元素",
        "整数","实数","实函数","循环位置"
    };
    /**
     * Display labels for argument and parameter keys. Every lookup uses getOrDefault, so a key
     * absent here is shown as the raw key.
     */
    private static final Map<String,String> FIELDS = new HashMap<>();
    static {
        String[][] values = {
            {"f","映射或函数"},{"x","输入"},{"y","目标元素"},{"r","关系"},
            {"n","模数"},{"p","位置"},{"offset","偏移"},{"domain","定义域"},
            {"codomain","陪域"},{"values","输出表"},{"first","先应用"},
            {"after","后应用"},{"start","起始值"},{"end","结束值"},
            {"count","采样数"},{"position","循环位置"},{"table","查找表"},
            {"condition","条件"},{"yes","成立时"},{"no","否则"},
            {"left","左侧"},{"right","右侧"}
        };
        for (String[] value : values) FIELDS.put(value[0], value[1]);
    }

    final MainActivity activity;
    final NativeUi ui;
    /**
     * stage 0 shows the build view and stage 1 shows results; the chips in refresh switch between
     * them.
     */
    private int stage;
    /**
     * model is the working copy, summary is the host's latest reply for it, and catalog is
     * requested lazily on the first workspace draw and then reused.
     */
    private JSONObject model, summary, catalog;
    /**
     * The key in the "saved" store that the current model came from or was last saved under. An
     * empty key means the next plain save allocates a fresh key instead of overwriting an entry.
     */
    private String savedKey = "";

    /**
     * Reads activity.ui at construction, so the activity must create its ui before creating this
     * object.
     */
    LabScreens(MainActivity activity) { this.activity = activity; ui = activity.ui; }

    /**
     * Each entry opens a preset by name. The continue button appears only when the stored draft
     * has at least one key, and it opens that draft with an empty savedKey, so saving it creates a
     * new saved entry.
     */
    void home() {
        LinearLayout page = activity.page("实验工作台", true);
        ui.item(page, "map", "有限映射", "映射、纤维与商集", () -> openExample("example-0"));
        ui.item(page, "matrix", "有限关系", "关系矩阵与等价类", () -> openExample("relations"));
        ui.item(page, "cycle", "置换与循环", "循环移动、变换复合与查表", () -> openExample("example-2"));
        ui.item(page, "blocks", "自定义模型", "搭建数学与算法组件", () -> openExample("blank"));
        ui.item(page, "graph", "实函数与参数", "求值、采样和函数图像", () -> openExample("example-1"));
        if (activity.stored("draft").length() > 0)
            ui.action(page, "继续上次实验", false, () -> openModel(activity.stored("draft"), ""));
    }

    /**
     * While the activity reports a migration, the received preset is dropped and the user is asked
     * to retry, so the current model stays in place.
     */
    void openExample(String name) {
        activity.ask("preset", NativeUi.json("name", name), preset -> {
            if (activity.migrating()) { activity.notice("正在读取上一版模型，请稍后重试。"); return; }
            openModel(preset, "");
        });
    }
    /**
     * Cloning keeps later edits away from the object held by the saved store or the preset reply.
     * Storing the draft before opening lets the home screen offer to continue this model.
     */
    private void openModel(JSONObject value, String key) {
        savedKey = key; stage = 0; model = clone(value);
        activity.store("draft", model); activity.open(this::workspace);
    }
    /**
     * The host turns the pasted text into a model, which opens as unsaved (empty key), so a plain
     * save stores it under a new key.
     */
    void importText(String text) {
        activity.ask("load", NativeUi.json("text", text), loaded -> {
            openModel(loaded, "");
            activity.notice("已导入模型");
        });
    }

    /**
     * Lists one open entry and one delete action per saved model, skipping values that are not
     * JSON objects.
     */
    void savedPage() {
        LinearLayout page = activity.page("已保存的模型", false);
        JSONObject saved = activity.stored("saved");
        Iterator<String> keys = saved.keys();
        while (keys.hasNext()) {
            String id = keys.next(); JSONObject item = saved.optJSONObject(id);
            if (item == null) continue;
            // Passing id as the key makes a later plain save overwrite this same saved entry.
            ui.item(page, "folder", item.optString("name"), "打开模型", () -> openModel(item, id));
            ui.action(page, "删除「" + item.optString("name") + "」", false, () ->
                new AlertDialog.Builder(activity).setTitle("删除保存的模型？")
                    .setMessage(item.optString("name"))
                    .setPositiveButton("删除", (dialog, which) -> {
                        // Deletion runs in the dialog callback, after the listing loop has
                        // finished, then rebuilds the page from the updated store.
                        saved.remove(id); activity.store("saved", saved); savedPage();
                    }).setNegativeButton("取消", null).show());
        }
        if (saved.length() == 0) ui.caption(page, "还没有保存的模型。");
    }

    /**
     * Entry point for every redraw. With no model it falls back to home. The catalog is requested
     * only while it is null, and refresh runs inside that callback so spec and type lookups
     * already have data.
     */
    private void workspace() {
        if (model == null) { home(); return; }
        LinearLayout page = activity.page(model.optString("name", "未命名模型"), false);
        if (catalog == null)
            activity.ask("catalog", NativeUi.json(), value -> {
                catalog = value; refresh(page);
            });
        else refresh(page);
    }

    /**
     * Asks the host to evaluate the current model and draws everything inside the reply, so
     * summary always matches what is shown. Picking a chip sets stage and calls workspace, which
     * builds a new page and asks again. The results stage returns early, so inputs and operations
     * are only drawn in stage 0.
     */
    private void refresh(LinearLayout page) {
        activity.ask("model", NativeUi.json("model", model), value -> {
            summary = value;
            ui.chips(page, new String[]{"搭建模型", "运行结果"}, stage, selected -> {
                stage = selected; workspace();
            });
            header(page);
            if (stage == 1) { results(page); return; }
            // The graph button appears only when the summary graph has at least one edge.
            if (NativeUi.array(NativeUi.object(summary, "graph"), "edges").length() > 0)
                ui.action(page, "查看模型依赖图", false,
                    () -> activity.open(this::dependencyPage));
            inputs(page);
            operations(page);
        });
    }

    /**
     * Graph node targets carry a two-character prefix, "i-", "o-" or "p-", for an input, an
     * operation or an output; substring(2) removes it to get the id. byId yields an empty object
     * when nothing matches, which the editors then treat as a new item.
     */
    private void dependencyPage() {
        JSONObject graph = NativeUi.object(summary, "graph");
        NativeGraph.add(activity.page("模型依赖图", false), ui, graph, node -> {
            String target = node.optString("target");
            if (target.startsWith("i-"))
                editInput(byId(NativeUi.array(model, "inputs"), target.substring(2)));
            if (target.startsWith("o-"))
                editOperation(byId(NativeUi.array(model, "operations"), target.substring(2)),
                    null);
            if (target.startsWith("p-"))
                activity.open(() -> showOutput(target.substring(2)));
        });
    }

    /**
     * Save, copy and export share one row as equal buttons. Renaming edits a clone and goes
     * through commit, so the host sees the renamed model before it replaces the current one.
     */
    private void header(LinearLayout page) {
        LinearLayout row = ui.row(); page.addView(row);
        rowButton(row, "保存", () -> save(false));
        rowButton(row, "另存副本", () -> save(true));
        rowButton(row, "导出", () ->
            activity.exportFile(model.optString("name") + ".json", model.toString()));
        ui.action(page, "更改模型名称", false, () -> {
            LinearLayout form = ui.column(); ui.padding(form, 16, 5, 16, 4);
            EditText name = ui.field(form, "名称", model.optString("name"), false);
            new AlertDialog.Builder(activity).setTitle("更改模型名称").setView(form)
                .setPositiveButton("保存", (dialog, which) -> {
                    JSONObject next = clone(model); put(next, "name", name.getText().toString().trim());
                    commit(next);
                }).setNegativeButton("取消", null).show();
        });
    }
    /**
     * Width 0 with weight 1 gives every button in the row an equal share; -2 is WRAP_CONTENT for
     * the height.
     */
    private void rowButton(LinearLayout row, String text, Runnable action) {
        Button button = ui.button(text, false, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(ui.dp(3), 0, ui.dp(3), ui.dp(8)); row.addView(button, params);
    }
    /**
     * A new key is drawn when the model was never saved or when copying. A copy gets a name suffix
     * and becomes the current model, so later plain saves go to the copy's key. The stored entry
     * is a clone, so further edits do not change it until saved again.
     */
    private void save(boolean copy) {
        JSONObject saved = activity.stored("saved");
        if (savedKey.isEmpty() || copy) savedKey = "model-" + UUID.randomUUID();
        JSONObject next = clone(model); if (copy) put(next, "name", next.optString("name") + " · 副本");
        put(saved, savedKey, next); activity.store("saved", saved);
        if (copy) { model = next; activity.store("draft", model); workspace(); }
        activity.notice("已保存到本机");
    }
    /**
     * model, draft and the screen change only inside the reply callback, with "run" set to false,
     * so an edit takes effect only after the host has answered for the new model.
     */
    private void commit(JSONObject next) {
        activity.ask("model", NativeUi.json("model", next, "run", false), value -> {
            model = next; activity.store("draft", model); workspace();
        });
    }

    /**
     * Each card shows the input's name, type label and short value. "Apply operation" passes a
     * Choice referencing this input as the seed, so the picker lists only operations with a
     * compatible parameter and the editor preselects it.
     */
    private void inputs(LinearLayout page) {
        page.addView(ui.heading("输入", 19)); ui.gap(page, 7);
        JSONArray inputs = NativeUi.array(model, "inputs");
        for (int i = 0; i < inputs.length(); i++) {
            JSONObject item = inputs.optJSONObject(i); LinearLayout card = ui.card(page);
            String name = item.optString("name"); card.addView(ui.heading(name, 16));
            ui.caption(card, typeName(item.optString("type"))); value(card, NativeUi.object(item, "value"), false);
            LinearLayout row = ui.row(); card.addView(row);
            rowButton(row, "编辑", () -> editInput(item));
            rowButton(row, "应用运算",
                () -> operationPicker(new Choice(name, item.optString("type"),
                    NativeUi.json("kind", "input", "id", item.optString("id")))));
            rowButton(row, "移除", () -> remove("inputs", item.optString("id")));
        }
        // The new input object has no id, so editInput allocates one when the user applies it.
        ui.action(page, "添加输入", true, () -> pick("选择对象类型", INPUT_NAMES,
            i -> editInput(NativeUi.json("type", INPUTS[i], "name", INPUT_NAMES[i]))));
    }
    /**
     * Cards list each operation with its arguments, resolved to readable names. Each output port
     * that summary reports for the operation adds two actions: feed it into a new operation, or
     * make it a model output. Ports therefore come from the last host reply, not from the model
     * itself.
     */
    private void operations(LinearLayout page) {
        page.addView(ui.heading("运算", 19)); ui.gap(page, 7);
        JSONArray operations = NativeUi.array(model, "operations");
        for (int i = 0; i < operations.length(); i++) {
            JSONObject item = operations.optJSONObject(i); String id = item.optString("id");
            JSONObject spec = spec(item.optString("operator"));
            JSONObject component = NativeUi.object(NativeUi.object(model, "components"),
                item.optString("component"));
            // Operations built from a reused model take their title from the embedded component.
            // Built-in ones take it from the catalog spec.
            String name = item.has("component")
                ? component.optString("name") : spec.optString("name");
            LinearLayout card = ui.card(page); card.addView(ui.heading(name, 16));
            JSONObject args = NativeUi.object(item, "args"); Iterator<String> keys = args.keys();
            while (keys.hasNext()) { String key = keys.next(); JSONObject reference = args.optJSONObject(key);
                ui.caption(card, FIELDS.getOrDefault(key, key) + " · " + referenceName(reference)); }
            LinearLayout row = ui.row(); card.addView(row);
            rowButton(row, "修改参数", () -> editOperation(item, null));
            rowButton(row, "移除", () -> remove("operations", id));
            JSONObject slots = NativeUi.object(NativeUi.object(summary, "slots"), id);
            Iterator<String> ports = slots.keys();
            while (ports.hasNext()) {
                String port = ports.next(); String type = slots.optString(port);
                // The default port "value" is shown under the bare operation name, and any other
                // port is appended, e.g. "Name · rest".
                String label = port.equals("value") ? name : name + " · " + port;
                Choice value = new Choice(label, type, NativeUi.json("kind", "result",
                    "id", id, "port", port));
                LinearLayout actions = ui.row(); card.addView(actions);
                rowButton(actions, "用" + typeName(type), () -> operationPicker(value));
                rowButton(actions, "设为输出", () -> addOutput(value));
            }
            JSONArray refs = NativeUi.array(spec, "knowledgeRefs");
            for (int j = 0; j < refs.length(); j++) {
                // A caption is created for each reference, but only the first is visible, so the
                // heading appears once above the list of links.
                String ref = refs.optString(j); ui.caption(card, "数学依据").setVisibility(j == 0 ? View.VISIBLE : View.GONE);
                ui.action(card, knowledgeName(ref), false, () -> activity.openObject(ref));
            }
        }
        ui.action(page, "添加运算", true, () -> operationPicker(null));
        ui.action(page, "复用已保存模型", false, this::chooseComponent);
    }

    /**
     * Maps known knowledge ids to display titles. Unknown ids get a generic label, but the button
     * still opens the given id.
     */
    private String knowledgeName(String reference) {
        return switch (reference) {
            case "composition" -> "复合映射";
            case "fiber" -> "映射的纤维";
            case "surjective" -> "满射";
            case "function" -> "映射";
            case "set" -> "集合";
            case "bijective" -> "双射";
            case "mapping-image" -> "映射的像";
            case "fiber-bijection" -> "纤维商与像的自然双射";
            case "quotient-set" -> "商集";
            case "equivalence" -> "等价关系";
            case "congruence" -> "同余";
            case "mod-n" -> "模整数加法群";
            case "equivalence-class" -> "等价类";
            case "permutation-3" -> "三个元素的置换群";
            case "injective" -> "单射";
            default -> "查看知识条目";
        };
    }

    /**
     * The new output gets the next free "output" id and keeps the chosen value's label and
     * reference, which results() later uses to look up run outputs by id.
     */
    private void addOutput(Choice value) {
        JSONObject next = clone(model); JSONArray outputs = NativeUi.array(next, "outputs");
        outputs.put(NativeUi.json("id", allocate("output", outputs), "name", value.label,
            "ref", value.reference));
        put(next, "outputs", outputs); commit(next);
    }
    /**
     * Rebuilds the array without every entry whose id equals the given one, then commits.
     */
    private void remove(String field, String id) {
        JSONObject next = clone(model); JSONArray old = NativeUi.array(next, field);
        JSONArray value = new JSONArray();
        for (int i = 0; i < old.length(); i++)
            if (!id.equals(old.optJSONObject(i).optString("id"))) value.put(old.optJSONObject(i));
        put(next, field, value); commit(next);
    }
    /**
     * Linear search of catalog operations by id. It returns an empty object when nothing matches
     * (for example for component operations, whose operator is empty), so callers' optString calls
     * fall back to defaults.
     */
    private JSONObject spec(String id) {
        JSONArray values = NativeUi.array(catalog, "operations");
        for (int i = 0; i < values.length(); i++)
            if (values.optJSONObject(i).optString("id").equals(id))
                return values.optJSONObject(i);
        return NativeUi.json();
    }
    /**
     * Falls back to the raw type string when the catalog has no label for it.
     */
    private String typeName(String type) { return NativeUi.object(catalog, "types").optString(type, type); }

    /**
     * Lists catalog operations whose name contains the query. When a context value is given, an
     * operation is also required to have at least one parameter type that accepts the context's
     * type. The matches list is kept in the same order as the adapter's names, so a clicked row
     * index maps straight back to its spec.
     */
    private void operationPicker(Choice context) {
        LinearLayout layout = ui.column(); ui.padding(layout, 18, 10, 18, 8);
        EditText query = ui.field(layout, "", "", false);
        query.setHint("按名称查找运算");
        ListView list = new ListView(activity);
        layout.addView(list, new LinearLayout.LayoutParams(-1, ui.dp(330)));
        List<JSONObject> matches = new ArrayList<>();
        Runnable filter = () -> {
            matches.clear(); List<String> names = new ArrayList<>();
            String text = query.getText().toString().trim();
            JSONArray values = NativeUi.array(catalog, "operations");
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                JSONObject parameters = NativeUi.object(item, "parameters");
                // With no context every operation counts as compatible; otherwise one accepting
                // parameter is enough.
                boolean compatible = context == null;
                Iterator<String> keys = parameters.keys();
                while (keys.hasNext()) if (matches(context == null ? "" : context.type,
                    parameters.optString(keys.next()))) compatible = true;
                // An empty query is contained in every name, so it lists all compatible
                // operations.
                if (compatible && item.optString("name").contains(text)) {
                    matches.add(item); names.add(item.optString("name"));
                }
            }
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        };
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            // Re-filters on each keystroke, replacing the adapter with the new matches.
            public void onTextChanged(CharSequence s, int a, int b, int c) { filter.run(); }
            public void afterTextChanged(Editable s) { }
        });
        filter.run();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("选择运算").setView(layout)
            .setNegativeButton("取消", null).create();
        // The editor receives only the operator id plus the context as seed; it has no id, so
        // applying adds a new step.
        list.setOnItemClickListener((parent, view, which, id) -> {
            JSONObject item = matches.get(which); dialog.dismiss();
            editOperation(NativeUi.json("operator", item.optString("id")), context);
        });
        dialog.show();
    }
    /**
     * Lists saved models by name. The chosen one is embedded as newComponent under a fresh id made
     * of "component-" and the first 8 characters of a random UUID, and its inputs become the
     * parameters in editOperation.
     */
    private void chooseComponent() {
        JSONObject saved = activity.stored("saved"); List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>(); Iterator<String> keys = saved.keys();
        while (keys.hasNext()) { String id = keys.next(); JSONObject item = saved.optJSONObject(id);
            if (item == null) continue; ids.add(id); names.add(item.optString("name")); }
        if (ids.isEmpty()) { activity.notice("请先保存一个要复用的模型。"); return; }
        pick("复用模型", names.toArray(new String[0]), i -> editOperation(NativeUi.json("component",
            "component-" + UUID.randomUUID().toString().substring(0, 8),
            "newComponent", saved.optJSONObject(ids.get(i))), null));
    }
    /**
     * Handles three cases: a built-in operator whose parameters come from the catalog spec, a
     * newly chosen component embedded as newComponent, and an existing component read from
     * model.components. For components, the parameter keys are the embedded model's input ids
     * mapped to their types. Each parameter gets a spinner whose entry 0 is a placeholder,
     * followed by every compatible choice.
     */
    private void editOperation(JSONObject existing, Choice seed) {
        String id = existing.optString("id"); String operator = existing.optString("operator");
        String reused = existing.optString("component");
        JSONObject embedded = existing.optJSONObject("newComponent");
        if (embedded == null && existing.has("component"))
            embedded = NativeUi.object(NativeUi.object(model, "components"), reused);
        JSONObject spec = spec(operator); JSONObject parameters = embedded == null
            ? NativeUi.object(spec, "parameters") : NativeUi.json();
        JSONObject old = NativeUi.object(existing, "args");
        // Fills a fresh object rather than the spec's parameters, so the catalog itself is never
        // written here.
        if (embedded != null) { JSONArray componentInputs = NativeUi.array(embedded, "inputs");
            for (int i = 0; i < componentInputs.length(); i++) { JSONObject item = componentInputs.optJSONObject(i);
                put(parameters, item.optString("id"), item.optString("type")); } }
        LinearLayout dialogView = ui.column(); ui.padding(dialogView, 16, 6, 16, 4);
        if (!spec.optString("requirements").isEmpty()) ui.caption(dialogView, spec.optString("requirements"));
        List<Choice> values = choices(); Map<String, Spinner> fields = new LinkedHashMap<>();
        Map<String, List<Choice>> fieldValues = new LinkedHashMap<>();
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) { String key = keys.next(); String type = parameters.optString(key);
            ui.caption(dialogView, FIELDS.getOrDefault(key, key) + " · " + typeName(type));
            List<Choice> options = new ArrayList<>(); options.add(new Choice("请选择 "
                + typeName(type), type, null));
            // Results of the operation being edited are left out, so a step cannot take its own
            // output as an argument.
            for (Choice value : values) if (matches(value.type, type) &&
                    !("result".equals(value.reference.optString("kind")) &&
                    value.reference.optString("id").equals(id))) options.add(value);
            String[] labels = options.stream().map(value -> value.label).toArray(String[]::new);
            Spinner spinner = new Spinner(activity);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter); spinner.setBackground(ui.shape(ui.paper, 9, true));
            dialogView.addView(spinner, new LinearLayout.LayoutParams(-1, ui.dp(47)));
            JSONObject current = old.optJSONObject(key);
            // Starts at 1 to skip the placeholder, whose reference is null. The existing argument
            // wins; without one the seed is selected, so every empty field that offers the seed
            // preselects it. If several options match, the last one stays selected.
            for (int i = 1; i < options.size(); i++) if (sameReference(options.get(i).reference, current)
                || (current == null && seed != null && sameReference(options.get(i).reference, seed.reference)))
                spinner.setSelection(i);
            fields.put(key, spinner); fieldValues.put(key, options);
        }
        ScrollView scroll = new ScrollView(activity); scroll.addView(dialogView);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(embedded == null ? spec.optString("name") : embedded.optString("name"))
            .setView(scroll).setPositiveButton("应用", null).setNegativeButton("取消", null).create();
        JSONObject reusedModel = embedded;
        // Setting the click listener after show replaces the default close-on-click, so a missing
        // selection leaves the dialog open for correction.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                JSONObject args = NativeUi.json();
                for (String key : fields.keySet()) {
                    int index = fields.get(key).getSelectedItemPosition();
                    // Index 0 is the placeholder and -1 means nothing is selected; both stop the
                    // apply.
                    if (index < 1) { activity.notice("请为「" + FIELDS.getOrDefault(key, key) + "」选择对象。"); return; }
                    put(args, key, fieldValues.get(key).get(index).reference);
                }
                JSONObject next = clone(model); JSONArray operations = NativeUi.array(next, "operations");
                // A new operation gets the next free "step" id. replace then appends it, while an
                // edited one keeps its id and its position in the list.
                JSONObject operation = NativeUi.json("id",
                    id.isEmpty() ? allocate("step", operations) : id, "args", args);
                if (reusedModel != null) {
                    JSONObject components = NativeUi.object(next, "components");
                    // The component is stored in model.components under its id, so editing an
                    // existing component rewrites that same entry.
                    put(components, reused, reusedModel); put(next, "components", components);
                    put(operation, "component", reused);
                } else put(operation, "operator", operator);
                put(next, "operations", replace(operations, id, operation));
                dialog.dismiss(); commit(next);
            }));
        dialog.show();
    }
    /**
     * Collects every value an argument can point to: each input, and each result port that summary
     * reports per operation. Labels include the operation id so that repeated operations stay
     * distinct, with the port after a slash unless it is "value".
     */
    private List<Choice> choices() {
        List<Choice> values = new ArrayList<>();
        JSONArray inputs = NativeUi.array(model, "inputs"); JSONArray operations = NativeUi.array(model, "operations");
        for (int i = 0; i < inputs.length(); i++) { JSONObject input = inputs.optJSONObject(i);
            values.add(new Choice(input.optString("name"), input.optString("type"),
                NativeUi.json("kind", "input", "id", input.optString("id")))); }
        for (int i = 0; i < operations.length(); i++) { JSONObject op = operations.optJSONObject(i);
            String id = op.optString("id"); JSONObject slots = NativeUi.object(NativeUi.object(summary, "slots"), id); Iterator<String> ports = slots.keys();
            String name = op.has("component") ? NativeUi.object(NativeUi.object(model, "components"), op.optString("component")).optString("name")
                : spec(op.optString("operator")).optString("name");
            while (ports.hasNext()) { String port = ports.next();
                values.add(new Choice(name + " · " + id + (port.equals("value") ? "" : " / " + port),
                    slots.optString(port), NativeUi.json("kind", "result", "id", id, "port", port))); } }
        return values;
    }
    /**
     * Literal references show their data. Others use the label of the matching choice, or the raw
     * id when no choice matches. It rebuilds choices on every call.
     */
    private String referenceName(JSONObject reference) {
        if (reference == null) return "";
        if (reference.optString("kind").equals("literal"))
            return String.valueOf(NativeUi.object(reference, "value").opt("data"));
        for (Choice value : choices()) if (sameReference(reference, value.reference)) return value.label;
        return reference.optString("id");
    }

    /**
     * Builds one text field per part of the value, in a fixed order per type, because readInput
     * reads the fields by index. For maps, the outputs field lists the second element of each row
     * in domain order. For relations, each stored pair becomes one line. Functions get a family
     * spinner plus coefficients a, b and c, defaulting to 1, 0 and 0.
     */
    private void editInput(JSONObject existing) {
        String id = existing.optString("id"), type = existing.optString("type");
        Object value = NativeUi.object(existing, "value").opt("data");
        JSONObject data = value instanceof JSONObject ? (JSONObject) value : NativeUi.json();
        LinearLayout layout = ui.column(); ui.padding(layout, 16, 6, 16, 6);
        EditText name = ui.field(layout, "名称", existing.optString("name", typeName(type)), false);
        List<EditText> fields = new ArrayList<>(); Spinner family = null;
        switch (type) {
            case "set": case "list": fields.add(ui.field(layout, "元素用逗号分隔", value instanceof JSONArray ?
                list((JSONArray) value, ",") : "", false)); break;
            case "map":
                fields.add(ui.field(layout, "定义域", list(data.optJSONArray("domain"), ","), false));
                fields.add(ui.field(layout, "陪域", list(data.optJSONArray("codomain"), ","), false));
                JSONArray rows = NativeUi.array(data, "rows"); JSONArray outputs = new JSONArray();
                for (int i = 0; i < rows.length(); i++) outputs.put(rows.optJSONArray(i).opt(1));
                fields.add(ui.field(layout, "按定义域顺序填写各输出", list(outputs, ","), false)); break;
            case "relation":
                fields.add(ui.field(layout, "底集合", list(data.optJSONArray("domain"), ","), false));
                JSONArray pairs = NativeUi.array(data, "pairs"); StringJoiner pairText = new StringJoiner("\n");
                for (int i = 0; i < pairs.length(); i++) pairText.add(list(pairs.optJSONArray(i), ","));
                fields.add(ui.field(layout, "每行一个有序对，用逗号分隔", pairText.toString(), true)); break;
            case "function":
                ui.caption(layout, "表达式"); family = new Spinner(activity);
                family.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"二次多项式","正弦函数","指数函数"}));
                // Index 1 selects sine, index 2 exponential, and anything else polynomial. This
                // order must match the array in readInput.
                layout.addView(family); family.setSelection(data.optString("family").equals("sine") ? 1
                    : data.optString("family").equals("exponential") ? 2 : 0);
                for (String key : new String[]{"a","b","c"}) fields.add(ui.field(layout,
                    "系数 " + key, data.optString(key, key.equals("a") ? "1" : "0"), false)); break;
            case "cycle": fields.add(ui.field(layout, "模数", data.optString("n", "8"), false));
                fields.add(ui.field(layout, "位置", data.optString("p", "0"), false)); break;
            default: fields.add(ui.field(layout, "值", value == null ? "" : String.valueOf(value), false));
        }
        ScrollView scroll = new ScrollView(activity); scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("编辑" + typeName(type)).setView(scroll)
            .setPositiveButton("应用", null).setNegativeButton("取消", null).create();
        Spinner selectedFamily = family;
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                // Parse errors from readInput surface as a notice and keep the dialog open. The
                // host's reply to "value" is stored as the input's value, and an empty name falls
                // back to the type label.
                try {
                    Object inputValue = readInput(type, fields, selectedFamily);
                    activity.ask("value", NativeUi.json("type", type, "data", inputValue),
                        result -> {
                            JSONObject next = clone(model); JSONArray inputs =
                                NativeUi.array(next, "inputs"); String label = name.getText()
                                .toString().trim(); if (label.isEmpty()) label = typeName(type);
                            put(next, "inputs", replace(inputs, id, NativeUi.json("id",
                                id.isEmpty() ? allocate("input", inputs) : id, "type", type,
                                "name", label, "value", result)));
                            dialog.dismiss(); commit(next);
                        });
                } catch (IllegalArgumentException error) { activity.notice(error.getMessage()); }
            }));
        dialog.show();
    }
    /**
     * Turns the fields into JSON data for the type, throwing IllegalArgumentException with a user
     * message on bad input. For a map, domain "a,b" with outputs "1,2" gives rows
     * [["a",1],["b",2]], while three domain entries with two outputs are rejected.
     */
    private Object readInput(String type, List<EditText> fields, Spinner family) {
        String first = fields.get(0).getText().toString();
        return switch (type) {
            case "set", "list" -> parseList(first);
            case "map" -> {
                JSONArray domain = parseList(first), codomain = parseList(fields.get(1).getText().toString());
                JSONArray values = parseList(fields.get(2).getText().toString());
                if (domain.length() != values.length()) throw new IllegalArgumentException("请为每个输入填写一个陪域输出。");
                JSONArray rows = new JSONArray();
                for (int i = 0; i < domain.length(); i++) rows.put(new JSONArray().put(domain.opt(i)).put(values.opt(i)));
                yield NativeUi.json("domain", domain, "codomain", codomain, "rows", rows);
            }
            case "relation" -> {
                JSONArray pairs = new JSONArray();
                // Each non-blank line becomes one pair, e.g. "1,2" gives [1,2]; lines are split on
                // LF or CRLF.
                for (String line : fields.get(1).getText().toString().split("\\r?\\n"))
                    if (!line.trim().isEmpty()) pairs.put(parseList(line));
                yield NativeUi.json("domain", parseList(first), "pairs", pairs);
            }
            // The spinner position indexes the family names, so the order here matches the labels
            // and the selection logic in editInput.
            case "function" -> NativeUi.json("family", (new String[]{"polynomial","sine","exponential"})
                [family.getSelectedItemPosition()], "a", number(first), "b",
                number(fields.get(1).getText().toString()), "c", number(fields.get(2).getText().toString()));
            case "cycle" -> NativeUi.json("n", number(first), "p", number(fields.get(1).getText().toString()));
            // Both types go through number, which yields a Long for whole values and a Double
            // otherwise.
            case "number", "integer" -> number(first);
            // Numeric-looking text becomes a number and anything else stays a string, e.g. "3"
            // gives 3 and "x" gives "x".
            default -> atom(first.trim());
        };
    }

    /**
     * Re-running calls workspace, which asks the host again. A non-empty summary error is shown
     * alone. Otherwise each model output's value is looked up by output id in run.outputs,
     * followed by an optional step trace and a precision note.
     */
    private void results(LinearLayout page) {
        page.addView(ui.heading("运行结果", 19)); ui.gap(page, 6);
        ui.action(page, "重新运行", true, this::workspace);
        String error = summary.optString("error");
        if (!error.isEmpty()) { ui.caption(page, "运算条件不满足。" + error); return; }
        JSONObject run = NativeUi.object(summary, "run");
        JSONObject values = NativeUi.object(run, "outputs");
        JSONArray outputs = NativeUi.array(model, "outputs");
        if (outputs.length() == 0) ui.caption(page, "可以把任何中间结果设为输出。");
        for (int i = 0; i < outputs.length(); i++) {
            JSONObject output = outputs.optJSONObject(i); String id = output.optString("id");
            LinearLayout card = ui.card(page); card.addView(ui.heading(output.optString("name"), 17));
            ui.gap(card, 6); value(card, NativeUi.object(values, id), true);
            ui.action(card, "移除输出", false, () -> remove("outputs", id));
        }
        JSONArray trace = NativeUi.array(run, "trace");
        if (trace.length() > 0) ui.action(page, "查看各步计算结果", false,
            () -> activity.open(() -> intermediate(trace)));
        if (run.has("precision")) ui.caption(page, run.optString("precision"));
    }
    /**
     * One card per trace step, titled by the spec name of its operation or by the step id, with
     * every port value rendered in detail.
     */
    private void intermediate(JSONArray trace) {
        LinearLayout page = activity.page("计算过程", false);
        for (int i = 0; i < trace.length(); i++) {
            JSONObject step = trace.optJSONObject(i); JSONObject values = NativeUi.object(step, "outputs");
            LinearLayout card = ui.card(page); JSONObject spec = spec(step.optString("operation"));
            card.addView(ui.heading(spec.optString("name", step.optString("id")), 17));
            Iterator<String> keys = values.keys(); while (keys.hasNext()) value(card, NativeUi.object(values, keys.next()), true);
        }
    }
    /**
     * Reached from the dependency graph. It renders the output's value from the last run, titled
     * by the output name or a generic fallback.
     */
    private void showOutput(String id) {
        JSONObject output = byId(NativeUi.array(model, "outputs"), id);
        value(activity.page(output.optString("name", "输出"), false),
            NativeUi.object(NativeUi.object(NativeUi.object(summary, "run"), "outputs"), id), true);
    }
    /**
     * Renders a typed value. Null data draws nothing. In detail mode cycles add a ring diagram,
     * maps add a row table, relations show a 0/1 matrix instead of only the base set, and series
     * add a copy action. Types not handled below go through tex.
     */
    private void value(LinearLayout page, JSONObject typed, boolean detail) {
        String type = typed.optString("type"); Object data = typed.opt("data");
        if (data == null) return;
        if (type.equals("check")) {
            JSONObject check = (JSONObject) data;
            ui.caption(page, (check.optBoolean("holds") ? "成立" : "不成立") + " · 有限实例已穷尽查验");
            return;
        }
        if (type.equals("series")) {
            JSONArray points = (JSONArray) data; if (points.length() == 0) return;
            page.addView(plot(points), new LinearLayout.LayoutParams(-1, ui.dp(195)));
            ui.caption(page, points.length() + " 个采样点");
            if (detail) ui.action(page, "复制采样数据", false, () -> activity.copy(list(points, "\n")));
            return;
        }
        if (type.equals("cycle")) {
            JSONObject value = (JSONObject) data;
            if (detail) page.addView(cycle(value), new LinearLayout.LayoutParams(-1, ui.dp(164)));
            formula(page, "p=" + value.optInt("p") + "\\pmod{" + value.optInt("n") + "}"); return;
        }
        if (type.equals("map")) { JSONObject map = (JSONObject) data;
            formula(page, texSet(map.optJSONArray("domain")) + "\\longrightarrow" + texSet(map.optJSONArray("codomain")));
            JSONArray rows = NativeUi.array(map, "rows"); if (detail) showTable(page, rows, "输入", "输出"); return; }
        if (type.equals("relation")) { JSONObject relation = (JSONObject) data;
            JSONArray domain = NativeUi.array(relation, "domain"), pairs = NativeUi.array(relation, "pairs");
            if (!detail) { formula(page, texSet(domain)); return; }
            relationMatrix(page, domain, pairs); return; }
        if (type.equals("bijection")) { showTable(page, (JSONArray) data, "等价类", "像元素"); return; }
        // For family sine with a=2, b=3, c=1 the formula is f(x)=2\sin((3)x)+(1); for a polynomial
        // it is 2x^2+(3)x+(1).
        if (type.equals("function")) { JSONObject function = (JSONObject) data;
            String b = "(" + tex(function.opt("b")) + ")",
                c = "(" + tex(function.opt("c")) + ")";
            String expression = function.optString("family").equals("sine")
                ? "\\sin(" + b + "x)" : function.optString("family").equals("exponential")
                ? "e^{" + b + "x}" : "x^2+" + b + "x";
            formula(page, "f(x)=" + tex(function.opt("a")) + expression + "+" + c); return; }
        if (!detail && type.equals("set")) { ui.caption(page, list((JSONArray) data, "、")); return; }
        formula(page, tex(data));
    }
    private void formula(LinearLayout page, String tex) { activity.formula(page, tex, null); }
    /**
     * Draws at most the first 12 rows. The copy action always copies every row as a LaTeX aligned
     * block, with rows separated by \\ and a newline.
     */
    private void showTable(LinearLayout page, JSONArray rows, String left, String right) {
        ui.caption(page, left + " → " + right);
        for (int i = 0; i < Math.min(rows.length(), 12); i++) {
            JSONArray row = rows.optJSONArray(i);
            formula(page, tex(row.opt(0)) + "\\longmapsto" + tex(row.opt(1)));
        }
        if (rows.length() > 12) ui.caption(page, "先显示 12 项，完整映射可复制。");
        ui.action(page, "复制完整映射", false, () -> {
            StringJoiner aligned = new StringJoiner("\\\\\n", "\\begin{aligned}\n", "\n\\end{aligned}");
            for (int i = 0; i < rows.length(); i++) { JSONArray row = rows.optJSONArray(i);
                aligned.add(tex(row.opt(0)) + "&\\longmapsto" + tex(row.opt(1))); }
            activity.copy(aligned.toString());
        });
    }
    /**
     * Pairs are matched by their JSON text, so [1,2] matches only domain elements that serialize
     * the same way, and 1 differs from "1". Example: domain [1,2] with pairs [[1,2]] gives
     * \begin{bmatrix}0&1\\0&0\end{bmatrix}.
     */
    private void relationMatrix(LinearLayout page, JSONArray domain, JSONArray pairs) {
        int size = domain.length(); if (size == 0) { ui.caption(page, "空关系矩阵"); return; }
        Set<String> chosen = new HashSet<>();
        for (int i = 0; i < pairs.length(); i++) chosen.add(pairs.optJSONArray(i).toString());
        StringJoiner rows = new StringJoiner("\\\\", "\\begin{bmatrix}", "\\end{bmatrix}");
        for (int row = 0; row < size; row++) {
            StringJoiner cells = new StringJoiner("&");
            for (int column = 0; column < size; column++) cells.add(chosen.contains(
                new JSONArray().put(domain.opt(row)).put(domain.opt(column)).toString()) ? "1" : "0");
            rows.add(cells.toString());
        }
        formula(page, rows.toString());
    }
    /**
     * Points are spaced evenly by index, and only the second element of each point is plotted.
     * Each y is divided by scale = max(1, largest |y|) and then mapped from [low, high] onto the
     * height. For ys -2, 0, 4: scale 4, low -0.5, high 1, and y=0 lands one third of the way up. A
     * flat series is drawn at mid-height.
     */
    private View plot(JSONArray points) {
        return new View(activity) { final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                int count = points.length(); float left = ui.dp(18), bottom = getHeight() - ui.dp(15),
                    top = ui.dp(13), right = getWidth() - ui.dp(14); double low =
                    Double.MAX_VALUE, high = -Double.MAX_VALUE; for (int i = 0; i < count; i++) {
                    double y = points.optJSONArray(i).optDouble(1); low = Math.min(low, y);
                    high = Math.max(high, y); }
                double scale = Math.max(1.0, Math.max(Math.abs(low), Math.abs(high)));
                low /= scale; high /= scale;
                paint.setColor(ui.border); paint.setStrokeWidth(ui.dp(1));
                canvas.drawLine(left, top, left, bottom, paint);
                canvas.drawLine(left, bottom, right, bottom, paint);
                Path path = new Path();
                for (int i = 0; i < count; i++) {
                    // max(count-1, 1) avoids dividing by zero when there is a single point.
                    float x = left + (right - left) * i / Math.max(count - 1, 1);
                    float y = high == low ? (top + bottom) * .5f
                        : (float) (bottom - (bottom - top) * (points.optJSONArray(i).optDouble(1) / scale - low) / (high - low));
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                paint.setColor(ui.accent); paint.setStrokeWidth(ui.dp(2));
                paint.setStyle(Paint.Style.STROKE); canvas.drawPath(path, paint);
            } };
    }
    /**
     * Places n dots evenly on a circle, starting at the top and moving clockwise because screen y
     * grows downward. Dot p is larger and uses the accent colour. For n=8 the dots are 45° apart,
     * with 0 at the top and 2 at the right. With n of 0 or less, only the circle is drawn.
     */
    private View cycle(JSONObject value) {
        return new View(activity) { final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) * .76f;
                paint.setColor(ui.border); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(ui.dp(1));
                canvas.drawCircle(cx, cy, radius, paint); paint.setStyle(Paint.Style.FILL);
                int n = value.optInt("n"), p = value.optInt("p");
                for (int i = 0; i < n; i++) { double angle = Math.PI * 2 * i / n - Math.PI / 2;
                    paint.setColor(i == p ? ui.accent : ui.muted);
                    canvas.drawCircle((float) (cx + radius * Math.cos(angle)),
                        (float) (cy + radius * Math.sin(angle)), ui.dp(i == p ? 6 : 3), paint);
                } }
        };
    }
    /**
     * Passes the index of the tapped label to the consumer; cancelling calls nothing.
     */
    private void pick(String title, String[] labels, java.util.function.IntConsumer value) {
        new AlertDialog.Builder(activity).setTitle(title).setItems(labels, (d, index) -> value.accept(index))
            .setNegativeButton("取消", null).show();
    }
    /**
     * True when a parameter expecting type expected can take a value of type actual: equal types,
     * an integer for a number, or a number or integer for an atom. For example integer→atom is
     * true, but number→integer is false.
     */
    private static boolean matches(String actual, String expected) {
        return actual.equals(expected) || expected.equals("number") && actual.equals("integer")
            || expected.equals("atom") && (actual.equals("number") || actual.equals("integer"));
    }
    /**
     * A missing port counts as "value", so {kind result, id step1} equals the same reference with
     * port "value". A null on either side never matches.
     */
    private static boolean sameReference(JSONObject left, JSONObject right) {
        return left != null && right != null && left.optString("kind").equals(right.optString("kind"))
            && left.optString("id").equals(right.optString("id"))
            && left.optString("port", "value").equals(right.optString("port", "value"));
    }
    /**
     * Returns the first entry with the id, or a new empty object when none matches.
     */
    private static JSONObject byId(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) if (id.equals(array.optJSONObject(i).optString("id")))
            return array.optJSONObject(i);
        return NativeUi.json();
    }
    /**
     * Swaps in next wherever the id matches, keeping the list order, and appends next when id is
     * empty.
     */
    private static JSONArray replace(JSONArray old, String id, JSONObject next) {
        JSONArray values = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            values.put(item.optString("id").equals(id) ? next : item);
        }
        if (id.isEmpty()) values.put(next);
        return values;
    }
    /**
     * Starts at length+1 and counts up past taken ids. With step1 and step3 present it tries
     * step3, finds it taken, and returns step4.
     */
    private static String allocate(String prefix, JSONArray values) {
        int number = values.length() + 1; while (byId(values, prefix + number).length() > 0) number++;
        return prefix + number;
    }
    /**
     * Deep copy through JSON text, so changes to the copy never reach the original; the checked
     * exception becomes an unchecked one.
     */
    private static JSONObject clone(JSONObject value) {
        try { return new JSONObject(value.toString()); }
        catch (org.json.JSONException error) { throw new IllegalArgumentException(error); }
    }
    /**
     * Turns org.json's checked exception into an unchecked IllegalArgumentException carrying the
     * invalid-number message.
     */
    private static void put(JSONObject target, String key, Object value) {
        try { target.put(key, value); }
        catch (org.json.JSONException error) { throw new IllegalArgumentException("请输入有效数值。"); }
    }
    /**
     * A null array gives an empty string, and each element is written with String.valueOf.
     */
    private static String list(JSONArray array, String separator) {
        if (array == null) return "";
        StringJoiner joiner = new StringJoiner(separator);
        for (int i = 0; i < array.length(); i++) joiner.add(String.valueOf(array.opt(i)));
        return joiner.toString();
    }
    /**
     * Splits on ASCII commas, full-width commas or newlines, drops blank pieces and converts each
     * trimmed piece with atom. For example "1， a,,2.5" gives [1, "a", 2.5].
     */
    private static JSONArray parseList(String value) {
        JSONArray result = new JSONArray();
        for (String part : value.split("[,，\\n]"))
            if (!part.trim().isEmpty()) result.put(atom(part.trim()));
        return result;
    }
    /**
     * The pattern takes an optional sign, digits with an optional fraction or a leading-dot
     * fraction, and an optional exponent. So "1e3" becomes the number 1000, while "0x1" stays
     * text.
     */
    private static Object atom(String value) {
        if (value.matches("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[Ee][-+]?\\d+)?")) return number(value);
        return value;
    }
    /**
     * Rejects unparsable, NaN and infinite input. Whole values within ±(2^53−1), where every whole
     * double is exact, become Long and the rest Double. For example "2.0" gives 2, "2.5" gives
     * 2.5, and "1e20" stays a Double.
     */
    private static Number number(String value) {
        try { double result = Double.parseDouble(value.trim());
            if (!Double.isFinite(result)) throw new NumberFormatException();
            boolean wholeExactly = result == Math.rint(result) && Math.abs(result) <= 9007199254740991d;
            return wholeExactly ? (Number) Long.valueOf((long) result) : Double.valueOf(result); }
        catch (NumberFormatException error) { throw new IllegalArgumentException("请输入有效数值。"); }
    }
    /**
     * Arrays render as sets. A number's trailing exponent is rewritten, so 1.0E20 becomes
     * 1.0\times10^{20}. Any other value is wrapped in \text{} with LaTeX special characters
     * escaped, e.g. "a_b" becomes \text{a\_b}.
     */
    private static String tex(Object value) {
        if (value instanceof JSONArray) return texSet((JSONArray) value);
        if (value instanceof Number) return value.toString().replaceFirst(
            "[Ee]([+-]?\\d+)$", "\\\\times10^{$1}");
        String text = String.valueOf(value); StringBuilder result = new StringBuilder();
        for (char character : text.toCharArray()) {
            if (character == '\\') result.append("\\backslash{}");
            else if ("{}$%#&_".indexOf(character) >= 0) result.append('\\').append(character);
            else if (character == '^') result.append("\\char94{}");
            else if (character == '~') result.append("\\sim{}");
            else result.append(character);
        }
        return "\\text{" + result + "}";
    }
    /**
     * Joins the elements with a thin space after each comma inside \{ \}; a null or empty array
     * gives \{\}.
     */
    private static String texSet(JSONArray values) {
        StringJoiner joiner = new StringJoiner(",\\,", "\\{", "\\}");
        if (values != null) for (int i = 0; i < values.length(); i++) joiner.add(tex(values.opt(i)));
        return joiner.toString();
    }
    /**
     * The label is shown in spinners and pickers, the type drives matches, and the reference is
     * what gets stored in args and outputs. The spinner placeholder carries a null reference.
     */
    private static final class Choice {
        final String label, type; final JSONObject reference;
        Choice(String label, String type, JSONObject reference) {
            this.label = label; this.type = type; this.reference = reference;
        }
    }
}
