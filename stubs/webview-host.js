// Stand-in for Android System WebView's script engine, used only under Robolectric: the Node.js side of
// ShadowNodeWebView. It keeps one global scope per WebView, runs each script it is sent in it, and answers
// with the script's value JSON-encoded as WebView's evaluateJavascript does ("null" for undefined or an error).
// localStorage is kept in the JSON file named by the first argument.
'use strict';
const fs = require('fs'), vm = require('vm'), readline = require('readline');
const file = process.argv[process.argv.length - 1];
let items = {};
try { items = JSON.parse(fs.readFileSync(file, 'utf8')); } catch (e) { items = {}; }
const persist = () => { fs.mkdirSync(require('path').dirname(file), { recursive: true }); fs.writeFileSync(file, JSON.stringify(items)); };
const localStorage = {
  getItem: key => Object.prototype.hasOwnProperty.call(items, key) ? items[key] : null,
  setItem: (key, value) => { items[String(key)] = String(value); persist(); },
  removeItem: key => { delete items[key]; persist(); },
  clear: () => { items = {}; persist(); },
  key: i => Object.keys(items)[i] ?? null,
  get length() { return Object.keys(items).length; }
};
const context = vm.createContext({ console: { log: (...a) => console.error(...a), error: (...a) => console.error(...a), warn: (...a) => console.error(...a) }, localStorage, setTimeout, clearTimeout });
vm.runInContext('var window = globalThis, self = globalThis;', context);
readline.createInterface({ input: process.stdin }).on('line', line => {
  const { code, name } = JSON.parse(line);
  let value = 'null';
  try {
    const result = vm.runInContext(code, context, { filename: name });
    value = result === undefined ? 'null' : JSON.stringify(result) ?? 'null';
  } catch (error) { console.error(name + ': ' + (error && error.stack || error)); }
  process.stdout.write(JSON.stringify({ value }) + '\n');
}).on('close', () => process.exit(0));
