/*
 * The app's math engine: globalThis.nativeMath(command, payload) answers every command with a JSON string,
 * {"ok":true,"data":…} or {"ok":false,"error":"…"}. Other scripts add their commands to LMN.commands.
 */
(function () {
  'use strict';
  class EngineError extends Error {}
  const commands = Object.create(null);
  const fail = message => { throw new EngineError(message); };
  const LMN = globalThis.LMN = { commands, fail, EngineError };

  // TeX to MathML through temml, then MathML to the nested arrays that FormulaView draws.
  const DRAWN = new Set(['mi', 'mo', 'mn', 'mtext', 'mspace', 'mrow', 'mtable', 'mtr', 'mtd', 'mfrac', 'msub', 'msup',
    'msubsup', 'munder', 'mover', 'munderover', 'msqrt', 'mroot']);
  const ENTITIES = { amp: '&', lt: '<', gt: '>', quot: '"', apos: "'", nbsp: '\u00a0' };
  const unescape = text => text.replace(/&(#x[0-9a-f]+|#[0-9]+|[a-z]+);/gi, (all, name) =>
    name[0] !== '#' ? ENTITIES[name] ?? all : String.fromCodePoint(name[1] === 'x' || name[1] === 'X' ? parseInt(name.slice(2), 16) : +name.slice(1)));

  LMN.mathml = function (xml) {
    const token = /<(\/?)([a-zA-Z][\w:-]*)[^>]*?(\/?)>|([^<]+)/g;
    const top = { children: [] }, stack = [top];
    let m;
    while ((m = token.exec(xml))) {
      const parent = stack[stack.length - 1];
      if (m[4] !== undefined) { if (m[4].trim() || parent.tag === 'mtext') parent.children.push(unescape(m[4])); }
      else if (m[1]) { if (stack.length > 1) stack.pop(); }
      else { const node = { tag: m[2], children: [] }; parent.children.push(node); if (!m[3]) stack.push(node); }
    }
    const convert = node => {
      const tag = DRAWN.has(node.tag) ? node.tag : 'mrow';
      const texts = node.children.filter(c => typeof c === 'string');
      if (node.children.length === texts.length && tag !== 'mrow' && tag !== 'mtable' && tag !== 'mtr' && tag !== 'mtd')
        return [tag, texts.join('')];
      return [tag, node.children.map(c => typeof c === 'string' ? ['mtext', c] : convert(c))];
    };
    const math = top.children.find(c => typeof c !== 'string');
    if (!math) fail('公式无法转换。');
    return convert(math);
  };

  LMN.tex = function (tex) {
    try { return LMN.mathml(temml.renderToString(tex, { throwOnError: true })); }
    catch (error) { if (error instanceof EngineError) throw error; fail('公式无法读取：' + tex); }
  };

  commands.formulas = function (payload) {
    if (!Array.isArray(payload.formulas) || payload.formulas.some(f => typeof f !== 'string')) fail('公式列表必须是字符串数组。');
    const out = {};
    for (const tex of payload.formulas) out[tex] = LMN.tex(tex);
    return out;
  };

  // The old web version's saves, kept in this page's localStorage.
  const LEGACY = ['lmn.math.experiment.draft.v1', 'lmn.math.experiments.v1', 'lmn.math.research-notes.v1'];
  commands.legacy = function () {
    const out = {};
    for (const key of LEGACY) {
      const text = globalThis.localStorage ? localStorage.getItem(key) : null;
      if (text === null) continue;
      try { out[key] = JSON.parse(text); } catch (error) { /* an unreadable save is left behind */ }
    }
    return out;
  };

  globalThis.nativeMath = function (command, payload) {
    try {
      const handler = commands[command];
      if (typeof handler !== 'function') fail('未知的命令：' + command);
      if (payload === null || typeof payload !== 'object' || Array.isArray(payload)) fail('请求参数必须是对象。');
      return JSON.stringify({ ok: true, data: handler(payload) });
    } catch (error) {
      return JSON.stringify({ ok: false, error: error instanceof EngineError ? error.message : '数学运行失败：' + error.message });
    }
  };
})();
