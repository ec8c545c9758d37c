/*
 * The function laboratory's example models, in the form the app stores and exports: typed inputs,
 * operations whose args point at inputs or earlier results, and outputs. The lab commands
 * (engine/lab.js) check and run them like any other model.
 */
(function () {
  'use strict';
  const input = (id, type, name, data) => ({ id, type, name, value: { type, data } });
  const ref = id => ({ kind: 'input', id });
  const result = (id, port = 'value') => ({ kind: 'result', id, port });
  const step = (id, operator, args) => ({ id, operator, args });
  const output = (id, name, from) => ({ id, name, ref: from });
  const rows = (domain, f) => domain.map(x => [x, f(x)]);

  globalThis.LMN.labPresets = {
    'example-0': {
      name: '有限映射、纤维与商集',
      inputs: [
        input('input1', 'map', '余数映射', { domain: [1, 2, 3, 4, 5, 6], codomain: [0, 1, 2, 3], rows: rows([1, 2, 3, 4, 5, 6], x => x % 3) }),
        input('input2', 'atom', '目标元素', 1)
      ],
      operations: [
        step('step1', 'image', { f: ref('input1') }),
        step('step2', 'fiber', { f: ref('input1'), y: ref('input2') }),
        step('step3', 'fibers', { f: ref('input1') }),
        step('step4', 'fiber-bijection', { f: ref('input1') }),
        step('step5', 'surjective', { f: ref('input1') })
      ],
      outputs: [
        output('output1', '映射的像', result('step1')),
        output('output2', '目标元素的纤维', result('step2')),
        output('output3', '纤维商集', result('step3')),
        output('output4', '纤维商到像的双射', result('step4')),
        output('output5', '是否满射', result('step5'))
      ],
      components: {}
    },
    'example-1': {
      name: '实函数的求值与采样',
      inputs: [
        input('input1', 'function', '二次函数', { family: 'polynomial', a: 1, b: 0, c: -2 }),
        input('input2', 'number', '自变量', 1.5),
        input('input3', 'number', '起点', -2),
        input('input4', 'number', '终点', 2),
        input('input5', 'integer', '采样数', 9)
      ],
      operations: [
        step('step1', 'evaluate', { f: ref('input1'), x: ref('input2') }),
        step('step2', 'sample', { f: ref('input1'), start: ref('input3'), end: ref('input4'), count: ref('input5') })
      ],
      outputs: [output('output1', '函数值', result('step1')), output('output2', '函数图像', result('step2'))],
      components: {}
    },
    'example-2': {
      name: '置换、循环移动与查表',
      inputs: [
        input('input1', 'map', '轮换 (1 2 3)', { domain: [1, 2, 3], codomain: [1, 2, 3], rows: [[1, 2], [2, 3], [3, 1]] }),
        input('input2', 'map', '对换 (1 2)', { domain: [1, 2, 3], codomain: [1, 2, 3], rows: [[1, 2], [2, 1], [3, 3]] }),
        input('input3', 'cycle', '表盘位置', { n: 8, p: 3 }),
        input('input4', 'integer', '移动步数', 6),
        input('input5', 'list', '八格查找表', ['甲', '乙', '丙', '丁', '戊', '己', '庚', '辛'])
      ],
      operations: [
        step('step1', 'compose', { first: ref('input1'), after: ref('input2') }),
        step('step2', 'cycles', { f: result('step1') }),
        step('step3', 'bijective', { f: result('step1') }),
        step('step4', 'shift', { position: ref('input3'), offset: ref('input4') }),
        step('step5', 'lookup', { table: ref('input5'), position: result('step4') })
      ],
      outputs: [
        output('output1', '复合变换', result('step1')),
        output('output2', '轮换分解', result('step2')),
        output('output3', '是否双射', result('step3')),
        output('output4', '移动后的位置', result('step4')),
        output('output5', '查表结果', result('step5'))
      ],
      components: {}
    },
    relations: {
      name: '关系矩阵与等价类',
      inputs: [
        input('input1', 'set', '底集合', [0, 1, 2, 3, 4, 5, 6, 7, 8]),
        input('input2', 'integer', '模数', 3),
        input('input3', 'atom', '代表元', 4),
        input('input4', 'relation', '整除关系', { domain: [1, 2, 3, 6], pairs: [[1, 1], [1, 2], [1, 3], [1, 6], [2, 2], [2, 6], [3, 3], [3, 6], [6, 6]] })
      ],
      operations: [
        step('step1', 'congruence', { domain: ref('input1'), n: ref('input2') }),
        step('step2', 'is-equivalence', { r: result('step1') }),
        step('step3', 'classes', { r: result('step1') }),
        step('step4', 'class', { r: result('step1'), x: ref('input3') }),
        step('step5', 'is-equivalence', { r: ref('input4') })
      ],
      outputs: [
        output('output1', '模 3 同余', result('step1')),
        output('output2', '同余是等价关系', result('step2')),
        output('output3', '商集', result('step3')),
        output('output4', '代表元的等价类', result('step4')),
        output('output5', '整除是等价关系', result('step5'))
      ],
      components: {}
    },
    blank: { name: '自定义模型', inputs: [], operations: [], outputs: [], components: {} }
  };
})();
