/*
 * The function laboratory: catalog, preset, model, value and load. A model's inputs carry typed
 * values; each operation takes its args from inputs, literals or other operations' result ports,
 * and is computed here on the finite sets, maps and relations (or real functions) it is given.
 * Faults in a model's structure fail the request; a run whose operation finds its condition unmet
 * answers with an error field instead.
 */
(function () {
  'use strict';
  const { commands, fail } = LMN;
  const TYPES = { set: '有限集合', list: '有序元素表', map: '有限映射', relation: '有限二元关系', atom: '集合元素',
    integer: '整数', number: '实数', function: '实函数', cycle: '循环位置', check: '性质判定', series: '采样序列',
    bijection: '纤维到像的双射' };
  const FAMILIES = { polynomial: (f, x) => f.a * x * x + f.b * x + f.c, sine: (f, x) => f.a * Math.sin(f.b * x) + f.c,
    exponential: (f, x) => f.a * Math.exp(f.b * x) + f.c };
  const key = v => JSON.stringify(v);
  const show = v => Array.isArray(v) ? '{' + v.map(show).join(', ') + '}' : String(v);
  const isObject = v => v !== null && typeof v === 'object' && !Array.isArray(v);
  const isAtom = v => typeof v === 'string' && v !== '' || typeof v === 'number' && Number.isFinite(v) || Array.isArray(v) && v.every(isAtom);
  const unique = values => [...new Map(values.map(v => [key(v), v])).values()];
  const has = (values, v) => values.some(w => key(w) === key(v));
  const array = (v, what) => Array.isArray(v) ? v : fail(what + '必须是列表。');
  const round = x => Number(x.toPrecision(12));
  // An actual type fits an expected one when equal, an integer where a number is asked, or any number as an element.
  const matches = (actual, expected) => actual === expected || expected === 'number' && actual === 'integer'
    || expected === 'atom' && (actual === 'number' || actual === 'integer');

  const atoms = (v, what) => array(v, what).map(x => isAtom(x) ? x : fail(what + '中的 ' + key(x) + ' 不是元素。'));
  const set = (v, what) => unique(atoms(v, what));
  const integer = (v, what) => Number.isSafeInteger(v) ? v : fail(what + '必须是整数。');
  const number = (v, what) => typeof v === 'number' && Number.isFinite(v) ? v : fail(what + '必须是实数。');
  const NORMAL = {
    set: v => set(v, '集合'),
    list: v => atoms(v, '元素表'),
    map(v) {
      if (!isObject(v)) fail('映射必须给出定义域、陪域和对应表。');
      const domain = set(v.domain, '定义域'), codomain = set(v.codomain, '陪域'), out = new Map();
      for (const row of array(v.rows, '对应表')) {
        if (!Array.isArray(row) || row.length !== 2) fail('对应表的每一行必须是 [输入, 输出]。');
        if (!has(domain, row[0])) fail('输入 ' + show(row[0]) + ' 不在定义域中。');
        if (!has(codomain, row[1])) fail('输出 ' + show(row[1]) + ' 不在陪域中。');
        if (out.has(key(row[0]))) fail('输入 ' + show(row[0]) + ' 有两个输出。');
        out.set(key(row[0]), row[1]);
      }
      const missing = domain.find(x => !out.has(key(x)));
      if (missing !== undefined) fail('定义域元素 ' + show(missing) + ' 没有输出。');
      return { domain, codomain, rows: domain.map(x => [x, out.get(key(x))]) };
    },
    relation(v) {
      if (!isObject(v)) fail('关系必须给出底集合和有序对。');
      const domain = set(v.domain, '底集合');
      const pairs = array(v.pairs, '有序对').map(p => Array.isArray(p) && p.length === 2 ? p : fail('每个有序对必须恰有两个元素。'));
      for (const x of pairs.flat()) if (!has(domain, x)) fail('元素 ' + show(x) + ' 不在底集合中。');
      return { domain, pairs: unique(pairs) };
    },
    atom: v => isAtom(v) ? v : fail('集合元素不能为空。'),
    integer: v => integer(v, '值'),
    number: v => number(v, '值'),
    function(v) {
      if (!isObject(v) || !FAMILIES[v.family]) fail('函数族必须是多项式、正弦或指数。');
      return { family: v.family, a: number(v.a, '系数 a'), b: number(v.b, '系数 b'), c: number(v.c, '系数 c') };
    },
    cycle(v) {
      if (!isObject(v)) fail('循环位置必须给出模数和位置。');
      const n = integer(v.n, '模数'), p = integer(v.p, '位置');
      if (n < 1) fail('模数必须是正整数。');
      return { n, p: (p % n + n) % n };
    },
    check: v => isObject(v) && typeof v.holds === 'boolean' ? { holds: v.holds } : fail('判定结果必须是成立或不成立。'),
    series: v => array(v, '采样').map(p => Array.isArray(p) && p.length === 2 ? [number(p[0], '采样点'), number(p[1], '采样值')] : fail('每个采样点必须是 [x, y]。')),
    bijection: v => array(v, '双射').map(r => Array.isArray(r) && r.length === 2 ? [set(r[0], '纤维'), NORMAL.atom(r[1])] : fail('双射的每一行必须是 [纤维, 像]。'))
  };
  const normal = (type, data) => (NORMAL[type] || fail('未知的对象类型：' + type))(data);

  // Finite-set helpers behind the operations.
  const apply = (f, x) => (f.rows.find(r => key(r[0]) === key(x)) || fail(show(x) + ' 不在定义域中。'))[1];
  const image = f => f.codomain.filter(y => f.rows.some(r => key(r[1]) === key(y)));
  const fiber = (f, y) => f.rows.filter(r => key(r[1]) === key(y)).map(r => r[0]);
  const related = (r, x, y) => r.pairs.some(p => key(p) === key([x, y]));
  const equivalence = r => r.domain.every(x => related(r, x, x)) && r.pairs.every(([x, y]) => related(r, y, x))
    && r.pairs.every(([x, y]) => r.pairs.every(([u, v]) => key(y) !== key(u) || related(r, x, v)));
  const classOf = (r, x) => r.domain.filter(y => related(r, x, y));
  const needEquivalence = r => equivalence(r) || fail('这个关系不是等价关系，没有商集。');
  const check = holds => ({ holds });
  const evaluate = (f, x) => {
    const y = FAMILIES[f.family](f, x);
    return Number.isFinite(y) ? round(y) : fail('函数在 ' + x + ' 处的值超出了实数范围。');
  };

  // id, name, parameters, result type, knowledge refs, requirements, computation on the args' data.
  const OPERATIONS = [
    ['image', '映射的像', { f: 'map' }, 'set', ['mapping-image'], '', a => image(a.f)],
    ['fiber', '映射的纤维', { f: 'map', y: 'atom' }, 'set', ['fiber'], '目标元素必须属于陪域。',
      a => has(a.f.codomain, a.y) ? fiber(a.f, a.y) : fail('目标元素 ' + show(a.y) + ' 不在陪域中。')],
    ['fibers', '纤维商集', { f: 'map' }, 'set', ['quotient-set', 'fiber'], '', a => image(a.f).map(y => fiber(a.f, y))],
    ['fiber-bijection', '纤维商到像的双射', { f: 'map' }, 'bijection', ['fiber-bijection'], '',
      a => image(a.f).map(y => [fiber(a.f, y), y])],
    ['injective', '单射判定', { f: 'map' }, 'check', ['injective'], '', a => check(image(a.f).length === a.f.domain.length)],
    ['surjective', '满射判定', { f: 'map' }, 'check', ['surjective'], '', a => check(image(a.f).length === a.f.codomain.length)],
    ['bijective', '双射判定', { f: 'map' }, 'check', ['bijective'], '',
      a => check(image(a.f).length === a.f.domain.length && image(a.f).length === a.f.codomain.length)],
    ['compose', '复合映射', { first: 'map', after: 'map' }, 'map', ['composition'], '先应用的映射的陪域必须包含于后应用的映射的定义域。',
      a => {
        for (const y of a.first.codomain) if (!has(a.after.domain, y)) fail('陪域元素 ' + show(y) + ' 不在后应用的映射的定义域中。');
        return { domain: a.first.domain, codomain: a.after.codomain, rows: a.first.rows.map(([x, y]) => [x, apply(a.after, y)]) };
      }],
    ['apply', '映射求值', { f: 'map', x: 'atom' }, 'atom', ['function'], '输入必须属于定义域。', a => apply(a.f, a.x)],
    ['tabulate', '由输出表构造映射', { domain: 'list', codomain: 'set', values: 'list' }, 'map', ['function'],
      '定义域与输出表一样长，输出都在陪域中。', a => a.domain.length === a.values.length
        ? NORMAL.map({ domain: a.domain, codomain: a.codomain, rows: a.domain.map((x, i) => [x, a.values[i]]) })
        : fail('定义域有 ' + a.domain.length + ' 个元素，输出表有 ' + a.values.length + ' 项。')],
    ['congruence', '模 n 同余关系', { domain: 'set', n: 'integer' }, 'relation', ['congruence', 'equivalence'], '底集合由整数组成，模数是正整数。',
      a => {
        if (a.n < 1) fail('模数必须是正整数。');
        if (!a.domain.every(Number.isSafeInteger)) fail('同余只对整数定义。');
        return { domain: a.domain, pairs: a.domain.flatMap(x => a.domain.filter(y => ((x - y) % a.n + a.n) % a.n === 0).map(y => [x, y])) };
      }],
    ['residue', '模 n 余数', { x: 'integer', n: 'integer' }, 'integer', ['mod-n'], '模数是正整数。',
      a => a.n >= 1 ? (a.x % a.n + a.n) % a.n : fail('模数必须是正整数。')],
    ['is-equivalence', '等价关系判定', { r: 'relation' }, 'check', ['equivalence'], '', a => check(equivalence(a.r))],
    ['classes', '商集（全部等价类）', { r: 'relation' }, 'set', ['quotient-set', 'equivalence-class'], '关系必须是等价关系。',
      a => needEquivalence(a.r) && unique(a.r.domain.map(x => classOf(a.r, x)))],
    ['class', '等价类', { r: 'relation', x: 'atom' }, 'set', ['equivalence-class'], '关系必须是等价关系，代表元属于底集合。',
      a => needEquivalence(a.r) && (has(a.r.domain, a.x) ? classOf(a.r, a.x) : fail(show(a.x) + ' 不在底集合中。'))],
    ['cycles', '轮换分解', { f: 'map' }, 'list', ['permutation-3'], '映射必须是集合到自身的双射。',
      a => {
        const same = a.f.domain.length === a.f.codomain.length && a.f.domain.every(x => has(a.f.codomain, x));
        if (!same || image(a.f).length !== a.f.domain.length) fail('只有集合到自身的双射才能分解为轮换。');
        const seen = new Set(), out = [];
        for (const start of a.f.domain) {
          if (seen.has(key(start))) continue;
          const cycle = [];
          for (let x = start; !seen.has(key(x)); x = apply(a.f, x)) { seen.add(key(x)); cycle.push(x); }
          out.push(cycle);
        }
        return out;
      }],
    ['shift', '循环移动', { position: 'cycle', offset: 'integer' }, 'cycle', ['mod-n'], '',
      a => NORMAL.cycle({ n: a.position.n, p: a.position.p + a.offset })],
    ['cycle-position', '构造循环位置', { n: 'integer', p: 'integer' }, 'cycle', ['mod-n'], '模数是正整数。', a => NORMAL.cycle(a)],
    ['lookup', '按循环位置查表', { table: 'list', position: 'cycle' }, 'atom', ['mod-n'], '查找表的长度等于循环的模数。',
      a => a.table.length === a.position.n ? a.table[a.position.p]
        : fail('查找表有 ' + a.table.length + ' 项，循环模数是 ' + a.position.n + '。')],
    ['evaluate', '函数求值', { f: 'function', x: 'number' }, 'number', ['function'], '', a => evaluate(a.f, a.x)],
    ['sample', '函数采样', { f: 'function', start: 'number', end: 'number', count: 'integer' }, 'series', ['function'],
      '起始值小于结束值，采样数在 2 到 400 之间。', a => {
        if (!(a.start < a.end)) fail('起始值必须小于结束值。');
        if (a.count < 2 || a.count > 400) fail('采样数必须在 2 到 400 之间。');
        return [...Array(a.count).keys()].map(i => { const x = round(a.start + (a.end - a.start) * i / (a.count - 1)); return [x, evaluate(a.f, x)]; });
      }],
    ['choose', '条件选择', { condition: 'check', yes: 'atom', no: 'atom' }, 'atom', [], '', a => a.condition.holds ? a.yes : a.no],
    ['equal', '相等判定', { left: 'atom', right: 'atom' }, 'check', ['set'], '', a => check(key(a.left) === key(a.right))]
  ].map(([id, name, parameters, result, knowledgeRefs, requirements, run]) => ({ id, name, parameters, result, knowledgeRefs, requirements, run }));
  const operations = new Map(OPERATIONS.map(o => [o.id, o]));
  const REAL = new Set(['evaluate', 'sample']);

  commands.catalog = () => ({
    operations: OPERATIONS.map(o => Object.assign({ id: o.id, name: o.name, parameters: o.parameters, knowledgeRefs: o.knowledgeRefs },
      o.requirements ? { requirements: o.requirements } : {})),
    types: TYPES
  });

  commands.preset = p => LMN.labPresets[p.name] ? JSON.parse(JSON.stringify(LMN.labPresets[p.name])) : fail('没有这个示例：' + p.name);

  commands.value = p => ({ type: p.type, data: normal(p.type, p.data) });

  // Checks a model's structure: every op's ports and parameters, every reference, types and order.
  function analyse(model, depth = 0) {
    if (!isObject(model)) fail('模型必须是对象。');
    if (depth > 8) fail('复用的模型嵌套过深。');
    const components = model.components === undefined ? {} : isObject(model.components) ? model.components : fail('复用模型表必须是对象。');
    const inputs = new Map(), ops = new Map(), slots = {}, name = op => op.spec.name + '（' + op.id + '）';
    for (const input of array(model.inputs, '输入')) {
      if (!isObject(input) || typeof input.id !== 'string' || !input.id) fail('每个输入都必须有编号。');
      if (inputs.has(input.id)) fail('输入编号重复：' + input.id);
      if (!TYPES[input.type]) fail('未知的对象类型：' + input.type);
      if (!isObject(input.value) || input.value.type !== input.type) fail('输入「' + input.name + '」的值与类型不符。');
      try { inputs.set(input.id, Object.assign({}, input, { data: normal(input.type, input.value.data) })); }
      catch (error) { fail('输入「' + input.name + '」：' + error.message); }
    }
    for (const op of array(model.operations, '运算')) {
      if (!isObject(op) || typeof op.id !== 'string' || !op.id) fail('每个运算都必须有编号。');
      if (ops.has(op.id) || inputs.has(op.id)) fail('运算编号重复：' + op.id);
      let spec;
      if (op.component !== undefined) {
        const inner = components[op.component] || fail('找不到复用的模型：' + op.component);
        const analysis = analyse(inner, depth + 1), parameters = {};
        for (const input of inner.inputs) parameters[input.id] = input.type;
        spec = { name: String(inner.name || op.component), parameters, ports: analysis.ports, analysis };
      } else {
        const builtIn = operations.get(op.operator) || fail('未知的运算：' + op.operator);
        spec = Object.assign({ ports: { value: builtIn.result } }, builtIn);
      }
      ops.set(op.id, { id: op.id, op, spec, args: isObject(op.args) ? op.args : {} });
      slots[op.id] = spec.ports;
    }
    const typeOf = (ref, where) => {
      if (!isObject(ref)) fail(where + '没有指向任何对象。');
      if (ref.kind === 'input') return (inputs.get(ref.id) || fail(where + '引用了不存在的输入 ' + ref.id + '。')).type;
      if (ref.kind === 'result') {
        const port = ref.port || 'value', from = slots[ref.id] || fail(where + '引用了不存在的运算 ' + ref.id + '。');
        return from[port] || fail(where + '引用了运算 ' + ref.id + ' 没有的结果「' + port + '」。');
      }
      if (ref.kind === 'literal') {
        if (!isObject(ref.value) || !TYPES[ref.value.type]) fail(where + '的常量没有类型。');
        try { normal(ref.value.type, ref.value.data); } catch (error) { fail(where + '：' + error.message); }
        return ref.value.type;
      }
      fail(where + '的引用类型未知：' + ref.kind);
    };
    for (const o of ops.values()) for (const [param, expected] of Object.entries(o.spec.parameters)) {
      const where = '「' + name(o) + '」的参数「' + param + '」';
      const actual = typeOf(o.args[param] || fail(where + '还没有选择对象。'), where);
      if (!matches(actual, expected)) fail(where + '需要' + TYPES[expected] + '，得到的是' + TYPES[actual] + '。');
    }
    // Depth-first order; meeting an operation that is still open means the results feed back into themselves.
    const order = [], state = new Map();
    const visit = (o, path) => {
      if (state.get(o.id) === 'done') return;
      if (state.get(o.id) === 'open') fail('运算之间存在循环依赖：' + [...path.slice(path.indexOf(o.id)), o.id].join(' → ') + '。');
      state.set(o.id, 'open');
      for (const ref of Object.values(o.args)) if (isObject(ref) && ref.kind === 'result') visit(ops.get(ref.id), [...path, o.id]);
      state.set(o.id, 'done'); order.push(o);
    };
    for (const o of ops.values()) visit(o, []);
    const outputs = array(model.outputs, '输出'), ports = {};
    for (const out of outputs) {
      if (!isObject(out) || typeof out.id !== 'string' || !out.id) fail('每个输出都必须有编号。');
      ports[out.id] = typeOf(out.ref, '输出「' + out.name + '」');
    }
    return { inputs, ops, order, outputs, slots, ports };
  }

  function graph(a) {
    const depth = new Map(), edges = [];
    for (const o of a.order) depth.set(o.id, 1 + Math.max(0, ...Object.values(o.args)
      .filter(r => r.kind === 'result').map(r => depth.get(r.id))));
    const source = ref => ref.kind === 'input' ? 'i-' + ref.id : ref.kind === 'result' ? 'o-' + ref.id : null;
    const columns = [[...a.inputs.values()].map(i => ({ id: 'i-' + i.id, label: i.name || i.id, caption: TYPES[i.type], kind: 'input', target: 'i-' + i.id }))];
    for (const o of a.order) {
      (columns[depth.get(o.id)] = columns[depth.get(o.id)] || []).push({ id: 'o-' + o.id, label: o.spec.name, caption: o.id, kind: 'operation', target: 'o-' + o.id });
      for (const ref of Object.values(o.args)) if (source(ref)) edges.push({ from: source(ref), to: 'o-' + o.id, type: '依赖', auxiliary: false });
    }
    const last = a.outputs.map(out => ({ id: 'p-' + out.id, label: out.name || out.id, caption: TYPES[a.ports[out.id]], kind: 'output', target: 'p-' + out.id }));
    for (const out of a.outputs) if (source(out.ref)) edges.push({ from: source(out.ref), to: 'p-' + out.id, type: '输出', auxiliary: false });
    return { columns: [...columns.filter(c => c && c.length), ...(last.length ? [last] : [])], edges, focus: '' };
  }

  // Runs every operation in order; given replaces input values by id (a reused model's args).
  function run(a, given = {}, trace = [], used = new Set()) {
    const results = {};
    const typed = (ref, type) => ref.kind === 'literal' ? { type: ref.value.type, data: normal(ref.value.type, ref.value.data) }
      : ref.kind === 'input' ? given[ref.id] || { type, data: a.inputs.get(ref.id).data }
      : results[ref.id][ref.port || 'value'];
    for (const o of a.order) {
      const args = {};
      for (const [param, type] of Object.entries(o.spec.parameters)) args[param] = typed(o.args[param], type);
      let outputs;
      try {
        if (o.spec.analysis) outputs = run(o.spec.analysis, args, trace, used);
        else { outputs = { value: { type: o.spec.result, data: o.spec.run(Object.fromEntries(Object.entries(args).map(([k, v]) => [k, v.data]))) } }; used.add(o.spec.id); }
      } catch (error) {
        if (error instanceof LMN.EngineError && !error.located) { error.message = '「' + o.spec.name + '」：' + error.message; error.located = true; }
        throw error;
      }
      results[o.id] = outputs;
      trace.push({ id: o.id, operation: o.op.operator || o.op.component, outputs });
    }
    const out = {};
    for (const output of a.outputs) out[output.id] = typed(output.ref, a.ports[output.id]);
    return out;
  }

  commands.model = function (p) {
    const a = analyse(p.model), reply = { slots: a.slots, graph: graph(a) };
    if (p.run === false) return reply;
    const trace = [], used = new Set();
    try {
      reply.run = { outputs: run(a, {}, trace, used), trace };
      if ([...used].some(id => REAL.has(id))) reply.run.precision = '实数按双精度浮点计算，结果保留 12 位有效数字。';
    } catch (error) {
      if (!(error instanceof LMN.EngineError)) throw error;
      reply.run = { outputs: {}, trace }; reply.error = error.message;
    }
    return reply;
  };

  commands.load = function (p) {
    let model;
    try { model = JSON.parse(String(p.text)); } catch (error) { fail('文件不是 JSON 格式的模型。'); }
    if (!isObject(model) || !Array.isArray(model.inputs) || !Array.isArray(model.operations) || !Array.isArray(model.outputs))
      fail('文件中没有模型的输入、运算和输出。');
    const { inputs } = analyse(model);
    for (const input of model.inputs) input.value = { type: input.type, data: inputs.get(input.id).data };
    return { name: String(model.name || '导入的模型'), inputs: model.inputs, operations: model.operations, outputs: model.outputs,
      components: model.components || {} };
  };
})();
