/*
 * Knowledge commands: bookshelf (learning side), object, search, neighborhood, relation, proof,
 * proofText, proofExample and rate, all read from LMN.knowledge (theory-assets/knowledge.js).
 */
(function () {
  'use strict';
  const { commands, fail } = LMN, K = LMN.knowledge;
  const courses = new Map(K.courses.map(c => [c.id, c]));
  const objects = new Map(), relations = new Map();

  // Text with $…$, $$…$$ and [[id]] turned into parts; a $$ formula splits the text into blocks.
  const parts = text => text.split(/(\$\$[^$]+\$\$|\$[^$]+\$|\[\[[\w-]+\]\])/).filter(s => s).map(s =>
    s.startsWith('$$') ? { tex: s.slice(2, -2), display: true } : s.startsWith('$') ? { tex: s.slice(1, -1) }
      : s.startsWith('[[') ? { text: objects.get(s.slice(2, -2)).title, object: s.slice(2, -2) } : s);
  const links = text => [...text.matchAll(/\[\[([\w-]+)\]\]/g)].map(m => m[1]);
  const plain = text => text.replace(/\[\[([\w-]+)\]\]/g, (all, id) => objects.get(id).title).replace(/\$/g, '');

  for (const [id, chapter, kind, title, label, text, extra = {}] of K.objects)
    objects.set(id, { id, chapter, kind, title, label, text, uses: [], ...extra });
  for (const [id, type, from, to, title, text] of K.relations) relations.set(id, { id, type, from, to, title, text, kind: 'relation', label: type });
  for (const o of objects.values()) for (const id of links(o.text)) if (!objects.has(id)) throw new Error('缺少条目 ' + id);
  const chapterItems = chapter => [...objects.values()].filter(o => o.chapter === chapter);
  const object = id => objects.get(id) || fail('没有这个条目：' + id);
  Object.assign(LMN, { textParts: parts, plainText: plain, object });
  const brief = o => ({ id: o.id, title: o.title, label: o.label, kind: o.kind });
  // An object rests on what it links in its text, what it declares, and what its proofs' steps use.
  const proofsOf = subject => [...objects.values()].filter(o => o.kind === 'proof' && o.subject === subject);
  const upstream = id => [...new Set([...links(object(id).text), ...object(id).uses, ...(object(id).kind === 'proposition'
    ? proofsOf(object(id).subject || id).flatMap(p => (K.proofs[p.id] || []).flatMap(s => s[4])) : [])])].filter(u => u !== id);
  const callers = id => [...objects.values()].filter(o => o.id !== id && upstream(o.id).includes(id)).map(o => o.id);

  commands.bookshelf = function (p) {
    if (p.practice) return LMN.practiceShelf ? LMN.practiceShelf(p) : fail('练习题库尚未收录。');
    if (p.chapter === undefined) return { courses: K.courses.map(c => ({ id: c.id, title: c.title, count: chapterItems(c.id).length })) };
    if (p.chapter === 'saved') return { items: (p.bookmarks || []).filter(id => objects.has(id)).map(id => brief(objects.get(id))) };
    if (!courses.has(p.chapter)) fail('没有这个专题：' + p.chapter);
    return { items: chapterItems(p.chapter).map(brief) };
  };

  commands.object = function (p) {
    const o = object(p.id), list = chapterItems(o.chapter), at = list.indexOf(o);
    return { title: o.title, course: courses.get(o.chapter).title, chapter: o.chapter, position: at + 1, count: list.length,
      label: o.label, kind: o.kind, latex: o.text.replace(/\[\[([\w-]+)\]\]/g, (all, id) => objects.get(id).title),
      practice: !!(LMN.practiceIds && LMN.practiceIds.has(o.id)), blocks: [{ parts: parts(o.text) }],
      previous: at > 0 ? list[at - 1].id : '', next: at < list.length - 1 ? list[at + 1].id : '',
      subject: o.subject || null, experiment: o.experiment || null,
      references: [...objects.values()].filter(x => links(x.text).includes(o.id)).map(x => ({ id: x.id, title: x.title })) };
  };

  commands.search = function (p) {
    const kinds = ['', 'concept', 'proposition', 'proof', 'relation'];
    if (!kinds.includes(p.kind || '')) fail('未知的条目类型：' + p.kind);
    const terms = String(p.query || '').toLowerCase().split(/\s+/).filter(t => t);
    const found = [...objects.values(), ...relations.values()].filter(o => (!p.kind || o.kind === p.kind) &&
      terms.every(t => (o.title + ' ' + o.label + ' ' + plain(o.text)).toLowerCase().includes(t)));
    const offset = Math.max(0, p.offset | 0), limit = Math.max(1, p.limit | 0 || 24);
    return { total: found.length, items: found.slice(offset, offset + limit).map(brief) };
  };

  const node = o => ({ id: o.id, label: o.title, caption: o.label, kind: o.kind, target: o.id });
  commands.neighborhood = function (p) {
    if (p.detail !== undefined) {
      const r = relations.get(p.detail) || fail('没有这个关系：' + p.detail);
      return { graph: { columns: [[node(object(r.from))], [node(object(r.to))]], edges: [{ from: r.from, to: r.to, type: r.type, auxiliary: false }], focus: r.from } };
    }
    const id = (p.ids || [])[0]; object(id);
    const near = [...relations.values()].filter(r => (!p.type || r.type === p.type) && (r.from === id || r.to === id));
    const cap = p.expanded ? Infinity : 3;
    const into = near.filter(r => r.to === id), out = near.filter(r => r.from === id);
    const shown = [...into.slice(0, cap), ...out.slice(0, cap)];
    const columns = [into.slice(0, cap).map(r => node(object(r.from))), [node(object(id))], out.slice(0, cap).map(r => node(object(r.to)))].filter(c => c.length);
    // Implications reached through another implication, two or more steps away.
    const indirect = [], seen = new Set(out.filter(r => r.type === '蕴含').map(r => r.id));
    for (let frontier = out.filter(r => r.type === '蕴含'); frontier.length;) {
      frontier = [...relations.values()].filter(r => r.type === '蕴含' && !seen.has(r.id) && frontier.some(f => f.to === r.from));
      for (const r of frontier) { seen.add(r.id); indirect.push({ id: r.id, title: r.title }); }
    }
    return { graph: { columns, edges: shown.map(r => ({ from: r.from, to: r.to, type: r.type, auxiliary: false })), focus: id },
      selected: shown.length ? shown[0].id : '', limited: into.length > cap || out.length > cap, indirect };
  };

  commands.relation = function (p) {
    const r = relations.get(p.id) || fail('没有这个关系：' + p.id);
    return { label: r.type, title: r.title, blocks: [{ parts: parts(r.text) }, { parts: [object(r.from).title + ' ' + r.type + ' ' + object(r.to).title] }] };
  };

  // Steps laid out in columns by the length of their longest chain of earlier steps.
  const inner = steps => {
    const depth = new Map();
    for (const s of steps) depth.set(s.id, Math.max(-1, ...s.after.map(a => depth.get(a))) + 1);
    const columns = [];
    for (const s of steps) (columns[depth.get(s.id)] = columns[depth.get(s.id)] || []).push({ id: s.id, label: s.title, caption: s.rule, kind: 'step', target: s.id });
    return { columns, edges: steps.flatMap(s => s.after.map(a => ({ from: a, to: s.id, type: '蕴含', auxiliary: false }))), focus: '' };
  };

  commands.proof = function (p) {
    const subject = object(p.subject), choices = proofsOf(p.subject);
    const chosen = choices.find(c => c.id === p.selected) || choices[0];
    const steps = chosen ? K.proofs[chosen.id].map(([id, title, rule, tex, uses, after]) =>
      ({ id, title, rule, context: [chosen.title], tex, content: [title + '（' + rule + '）'], uses, after })) : [];
    // Outer graph: up+1 levels of reasons, the subject, then down levels of uses.
    const columns = [[node(subject)]], edges = [];
    const grow = (levels, next, before) => {
      let layer = [subject.id];
      for (let i = 0; i < levels; i++) {
        const ids = [...new Set(layer.flatMap(next))].filter(x => !columns.flat().some(n => n.id === x));
        if (!ids.length) break;
        for (const x of ids) for (const from of layer.filter(l => next(l).includes(x))) edges.push(before ? { from: x, to: from, type: '参与', auxiliary: i > 0 } : { from, to: x, type: '参与', auxiliary: i > 0 });
        before ? columns.unshift(ids.map(x => node(object(x)))) : columns.push(ids.map(x => node(object(x))));
        layer = ids;
      }
    };
    grow(Math.max(0, p.up | 0) + 1, upstream, true);
    grow(Math.max(0, p.down | 0), callers, false);
    return { choices: choices.map(c => ({ id: c.id, title: c.title })), selected: chosen ? chosen.id : '',
      outer: { columns, edges, focus: subject.id }, steps, inner: inner(steps), callers: callers(subject.id).length };
  };

  // A LaTeX proof: each \item is a step, with an optional \label{…}, a rule \by{…}, references to
  // earlier steps \ref{…} and to knowledge entries \cite{…}.
  const EXAMPLE = ['\\begin{proof}',
    '\\item\\label{classes} 左陪集 $gH$ 两两相等或不交，划分 $G$。\\by{等价类}\\cite{coset}',
    '\\item\\label{size} 左乘 $g$ 给出双射 $H\\to gH$，故 $|gH|=|H|$。\\by{双射}\\cite{bijective}',
    '\\item\\label{count} 于是 $|G|=[G:H]\\,|H|$。\\by{计数}\\ref{classes}\\ref{size}',
    '\\end{proof}'].join('\n');
  commands.proofExample = () => ({ source: EXAMPLE });

  commands.proofText = function (p) {
    const source = String(p.source || '').replace(/\\(begin|end)\{proof\}/g, '').trim();
    if (!source) fail('证明文本为空。');
    const items = source.split(/\\item\b/).slice(1);
    if (!items.length) fail('没有读到步骤：请用 \\item 写出每一步。');
    const steps = [], labels = new Set();
    items.forEach((item, i) => {
      const take = name => [...item.matchAll(new RegExp('\\\\' + name + '\\{([^}]*)\\}', 'g'))].map(m => m[1].trim());
      const id = take('label')[0] || 's' + (i + 1);
      if (labels.has(id)) fail('标签重复：' + id);
      const after = take('ref');
      for (const ref of after) if (!labels.has(ref)) fail('第 ' + (i + 1) + ' 步引用了前面没有的标签：' + ref);
      for (const cite of take('cite')) object(cite);
      labels.add(id);
      const text = item.replace(/\\(label|by|ref|cite)\{[^}]*\}/g, '').trim();
      const tex = (text.match(/\$([^$]+)\$/) || [])[1] || '';
      steps.push({ id, title: (i + 1) + '. ' + text.replace(/\$[^$]*\$/g, '…').slice(0, 24), rule: take('by')[0] || '推理',
        context: [], tex, content: parts(text), uses: take('cite'), after });
    });
    return { steps, inner: inner(steps), outline: steps.map((s, i) => ({ parts: [(i + 1) + '. ', ...s.content] })) };
  };

  // The rate trial: y'(t)=2at with y(t0)=b, so y(t)=at²+(b−at0²).
  commands.rate = function (p) {
    const [a, t0, b, t1] = ['a', 't0', 'b', 't1'].map(k => p[k]);
    if (![a, t0, b, t1].every(v => Number.isInteger(v) && v >= -8 && v <= 8)) fail('a、t0、b、t1 必须是 −8 到 8 的整数。');
    const c = b - a * t0 * t0, end = a * t1 * t1 + c;
    return { end, steps: [
      { label: '求原函数', formula: "y'(t)=" + 2 * a + 't', tex: 'y(t)=' + a + 't^2+C', reason: '导数为 2at 的函数是 at² 加一个常数。' },
      { label: '代入初值', formula: 'y(' + t0 + ')=' + b, tex: 'C=' + b + '-' + (a < 0 ? '(' + a + ')' : a) + '\\cdot(' + t0 + ')^2=' + c, reason: '起点高度决定常数 C。' },
      { label: '预测终点', formula: 'y(t)=' + a + 't^2+(' + c + ')', tex: 'y(' + t1 + ')=' + end, reason: '把目标时刻代入解。' }
    ] };
  };
})();
