/*
 * Practice commands: the practice side of bookshelf (LMN.practiceShelf), practice and techniques,
 * all read from LMN.practiceData (theory-assets/practice.js). LMN.practiceIds tells the object
 * page which sections have an exercise of their own.
 */
(function () {
  'use strict';
  const { commands, fail, textParts: parts, plainText: plain } = LMN, P = LMN.practiceData, K = LMN.knowledge;
  const titleOf = id => LMN.object(id).title;
  const idOf = (family, index) => 'ex-' + family.id + (index ? '-' + (index + 1) : '');
  const exercises = new Map();
  for (const f of P.families) f.params.forEach((args, index) => {
    const id = idOf(f, index), course = K.courses.find(c => c.id === f.chapter).title;
    const title = f.params.length > 1 ? f.title + ' · 第 ' + (index + 1) + ' 题' : f.title;
    exercises.set(id, { id, family: f, args, index, title, label: f.level + ' · ' + course,
      searchText: [title, plain(f.question(...args)), titleOf(f.ref), f.source, f.level].join(' ').toLowerCase() });
  });
  // A knowledge section id opens the first exercise that refers to it.
  const exercise = id => exercises.get(id) || [...exercises.values()].find(e => e.family.ref === id) || fail('没有这道题：' + id);
  LMN.practiceIds = new Set([...exercises.keys(), ...P.families.map(f => f.ref)]);
  const brief = e => ({ id: e.id, title: e.title, label: e.label });
  const ofChapter = chapter => [...exercises.values()].filter(e => e.family.chapter === chapter);

  LMN.practiceShelf = function (p) {
    if (p.page !== undefined || p.q !== undefined) {
      if (p.level && !/^D[1-5]$/.test(p.level)) fail('未知的难度：' + p.level);
      const terms = String(p.q || '').toLowerCase().split(/\s+/).filter(t => t), page = Math.max(0, p.page | 0);
      const found = [...exercises.values()].filter(e => (!p.level || e.family.level === p.level) && terms.every(t => e.searchText.includes(t)));
      return { total: found.length, items: found.slice(page * 50, page * 50 + 50).map(brief) };
    }
    if (p.chapter === undefined)
      return { courses: K.courses.filter(c => ofChapter(c.id).length).map(c => ({ id: c.id, title: c.title, count: ofChapter(c.id).length })) };
    if (!K.courses.some(c => c.id === p.chapter)) fail('没有这个专题：' + p.chapter);
    return { items: ofChapter(p.chapter).map(brief) };
  };

  // The next variant of the same family, then the first exercise of up to two families sharing a method.
  const transfer = e => {
    const methods = new Set((e.family.solutions || []).flatMap(s => s.methods));
    const others = P.families.filter(f => f !== e.family && (f.solutions || []).some(s => s.methods.some(m => methods.has(m)))).slice(0, 2);
    return [exercises.get(idOf(e.family, e.index + 1)), ...others.map(f => exercises.get(idOf(f, 0)))].filter(x => x).map(brief);
  };

  commands.practice = function (p) {
    const e = exercise(p.id), f = e.family, value = f.expected ? f.expected(...e.args) : undefined;
    return { title: e.title, label: e.label, question: parts(f.question(...e.args)), hints: f.hints.map(parts),
      ...(f.expected ? { expected: value } : {}),
      solutions: (f.solutions || []).map(s => ({ body: s.body(...e.args, value).map(parts), methods: '方法：' + s.methods.map(m => P.methods[m][0]).join('、') })),
      ...(f.legacy ? { legacy: true, answer: parts(f.legacy) } : {}),
      source: f.source, ref: f.ref, transfer: transfer(e) };
  };

  // A solution is replayed when its own computation gives the expected integer on every variant.
  commands.techniques = function () {
    const items = Object.entries(P.methods).map(([key, [label, ref, how, when]]) => {
      const evidence = [];
      for (const f of P.families) (f.solutions || []).forEach((s, i) => {
        if (s.methods.includes(key)) evidence.push({ title: f.title, solution: '解法 ' + (i + 1), task: idOf(f, 0),
          replayed: !!s.result && f.params.every(args => s.result(...args) === f.expected(...args)) });
      });
      const support = new Set(evidence.map(row => row.task)).size, replayed = evidence.filter(row => row.replayed).length;
      return { label, support, ref, evidence,
        status: !evidence.length ? '尚无解法使用' : replayed === evidence.length ? '全部重放通过' : replayed ? '部分重放通过' : '结构匹配',
        searchText: [label, plain(how), plain(when), titleOf(ref), ...evidence.map(row => row.title)].join(' ').toLowerCase(),
        blocks: [{ label: '做法', parts: parts(how) }, { label: '适用', parts: parts(when) }] };
    });
    return { items: items.sort((a, b) => b.support - a.support) };
  };
})();
