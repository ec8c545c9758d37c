/*
 * The knowledge shelf's content: courses (a course id is also its chapter id), objects and relations.
 * In text, $…$ is an inline formula, $$…$$ a display formula and [[id]] a link to another object.
 */
(function () {
  'use strict';
  const K = globalThis.LMN.knowledge = {};
  K.courses = [
    { id: 'calculus', title: '微积分' },
    { id: 'ode', title: '常微分方程' },
    { id: 'sets', title: '集合与映射' },
    { id: 'algebra', title: '代数结构' }
  ];
  // [id, chapter, kind, title, label, text, extra]
  K.objects = [
    ['ma-derivative', 'calculus', 'concept', '导数', '定义', '函数 $f$ 在点 $x$ 的导数是差商的极限：$$f\'(x)=\\lim_{h\\to 0}\\frac{f(x+h)-f(x)}{h}$$它是曲线在该点切线的斜率。'],
    ['ma-primitive', 'calculus', 'concept', '原函数', '定义', '若 $F\'=f$，称 $F$ 为 $f$ 的原函数。两个原函数只差一个常数：$$F(x)=\\int f(x)\\,dx + C$$参见[[ma-derivative]]。'],
    ['ma-ftc', 'calculus', 'proposition', '微积分基本定理', '定理', '若 $f$ 连续且 $F$ 是它的[[ma-primitive]]，则$$\\int_a^b f(x)\\,dx=F(b)-F(a)$$', { uses: ['ma-derivative', 'ma-primitive'] }],
    ['de-ode', 'ode', 'concept', '常微分方程', '定义', '含未知函数 $y(t)$ 及其[[ma-derivative]]的等式，例如 $y\'=2at$。解是满足等式的函数。'],
    ['de-slope', 'ode', 'concept', '方向场', '定义', '方程 $y\'=f(t,y)$ 在每点 $(t,y)$ 给出斜率 $f(t,y)$，这些小线段组成方向场；解曲线处处与之相切。'],
    ['de-separate', 'ode', 'proposition', '分离变量法', '方法', '方程 $y\'=g(t)h(y)$ 在 $h(y)\\neq 0$ 处可写成$$\\int\\frac{dy}{h(y)}=\\int g(t)\\,dt$$两边各取[[ma-primitive]]。', { uses: ['ma-primitive'] }],
    ['de-ivp', 'ode', 'proposition', '初值问题', '命题', '方程 $y\'=f(t)$ 加上初值 $y(t_0)=b$ 恰有一个解：$$y(t)=b+\\int_{t_0}^{t} f(s)\\,ds$$', { uses: ['ma-ftc', 'de-ode'] }],
    ['set', 'sets', 'concept', '集合', '定义', '集合由其元素确定：$A=B$ 当且仅当二者元素相同。'],
    ['function', 'sets', 'concept', '映射', '定义', '映射 $f:A\\to B$ 给[[set]] $A$ 的每个元素指定 $B$ 中唯一的像 $f(a)$。', { experiment: 'example-0' }],
    ['composition', 'sets', 'concept', '映射的复合', '定义', '$f:A\\to B$ 与 $g:B\\to C$ 的复合是 $(g\\circ f)(a)=g(f(a))$。见[[function]]。'],
    ['mapping-image', 'sets', 'concept', '像', '定义', '[[function]] $f:A\\to B$ 的像是 $f(A)=\\{f(a)\\mid a\\in A\\}$。'],
    ['fiber', 'sets', 'concept', '纤维', '定义', '点 $b$ 上的纤维是原像 $f^{-1}(b)=\\{a\\in A\\mid f(a)=b\\}$；不同点的纤维互不相交。'],
    ['injective', 'sets', 'concept', '单射', '定义', '若 $f(a)=f(a\')$ 推出 $a=a\'$，则 $f$ 是单射：每个[[fiber]]至多一个元素。'],
    ['surjective', 'sets', 'concept', '满射', '定义', '若 $f(A)=B$，即[[mapping-image]]是全体，则 $f$ 是满射。'],
    ['bijective', 'sets', 'concept', '双射', '定义', '既是[[injective]]又是[[surjective]]的映射称为双射，它有逆映射 $f^{-1}$。'],
    ['equivalence', 'sets', 'concept', '等价关系', '定义', '[[set]]上自反、对称、传递的关系 $\\sim$ 称为等价关系。'],
    ['equivalence-class', 'sets', 'concept', '等价类', '定义', '$[a]=\\{x\\mid x\\sim a\\}$。两个等价类或相等或不交，它们划分整个集合。'],
    ['quotient-set', 'sets', 'concept', '商集', '定义', '[[equivalence]]的全部[[equivalence-class]]组成商集 $A/{\\sim}$。'],
    ['fiber-bijection', 'sets', 'proposition', '纤维与像的双射', '命题', '映射 $f$ 的[[fiber]]构成商集，且 $A/{\\sim_f}\\to f(A)$，$[a]\\mapsto f(a)$ 是[[bijective]]。', { uses: ['fiber', 'quotient-set', 'mapping-image', 'bijective'] }],
    ['congruence', 'sets', 'concept', '同余', '定义', '整数 $a\\equiv b \\pmod n$ 指 $n\\mid a-b$。它是一个[[equivalence]]。'],
    ['mod-n', 'sets', 'concept', '模 n 剩余类', '定义', '[[congruence]]的商集 $\\mathbb{Z}/n\\mathbb{Z}$ 恰有 $n$ 个类 $[0],\\dots,[n-1]$。'],
    ['permutation-3', 'sets', 'concept', '三元置换', '例子', '集合 $\\{1,2,3\\}$ 到自身的[[bijective]]共 $3!=6$ 个，例如循环 $(1\\,2\\,3)$。', { experiment: 'example-2' }],
    ['semigroup', 'algebra', 'concept', '半群', '定义', '带有结合运算 $(ab)c=a(bc)$ 的集合。'],
    ['monoid', 'algebra', 'concept', '幺半群', '定义', '有单位元 $e$ 的[[semigroup]]：$ea=ae=a$。'],
    ['group', 'algebra', 'concept', '群', '定义', '每个元素都有逆元 $aa^{-1}=e$ 的[[monoid]]。'],
    ['subgroup', 'algebra', 'concept', '子群', '定义', '[[group]] $G$ 的子集 $H$ 在同一运算下也是群，记 $H\\le G$。'],
    ['coset', 'algebra', 'concept', '陪集', '定义', '$gH=\\{gh\\mid h\\in H\\}$。左陪集是关系 $a\\sim b\\iff a^{-1}b\\in H$ 的[[equivalence-class]]。'],
    ['lagrange', 'algebra', 'proposition', '拉格朗日定理', '定理', '有限群 $G$ 的[[subgroup]] $H$ 满足$$|G|=[G:H]\\,|H|$$特别地 $|H|$ 整除 $|G|$。', { subject: 'lagrange' }],
    ['lagrange-cosets', 'algebra', 'proof', '拉格朗日定理：陪集划分', '证明', '用[[coset]]划分 $G$，再数每块的元素。', { subject: 'lagrange' }],
    ['lagrange-action', 'algebra', 'proof', '拉格朗日定理：纤维计数', '证明', '看作映射 $G\\to G/H$ 的[[fiber]]计数。', { subject: 'lagrange' }],
    ['element-order', 'algebra', 'proposition', '元素的阶整除群的阶', '推论', '有限群 $G$ 中元素 $g$ 的阶等于它生成的循环[[subgroup]] $\\langle g\\rangle$ 的阶，由[[lagrange]]整除 $|G|$。特别地，素数阶的群由任一非单位元生成，是循环群。'],
    ['linear-map', 'algebra', 'concept', '线性映射', '定义', '保持加法与数乘的[[function]]：$T(u+\\lambda v)=T(u)+\\lambda T(v)$。'],
    ['quotient-vector', 'algebra', 'concept', '商空间', '定义', '子空间 $W\\subseteq V$ 的商空间 $V/W$ 由陪集 $v+W$ 组成。对线性映射 $T$ 有 $V/\\ker T\\cong T(V)$。'],
    ['group-quotient', 'algebra', 'concept', '商群', '定义', '正规子群 $N$ 的陪集组成商群 $G/N$。对群同态 $\\varphi$ 有 $G/\\ker\\varphi\\cong\\varphi(G)$。']
  ];
  // Proof steps: [id, title, rule, tex, uses (objects), after (earlier steps)]
  K.proofs = {
    'lagrange-cosets': [
      ['classes', '左陪集划分 G', '等价类', 'G=\\bigsqcup_{i=1}^{k} g_iH', ['coset', 'equivalence-class'], []],
      ['size', '每个陪集与 H 等势', '双射', '|gH|=|H|', ['bijective'], []],
      ['count', '逐块计数', '计数', '|G|=k\\,|H|=[G:H]\\,|H|', ['subgroup'], ['classes', 'size']]
    ],
    'lagrange-action': [
      ['map', '投影到陪集', '映射', 'g\\mapsto gH', ['function'], []],
      ['fibers', '纤维等大', '纤维', '|\\pi^{-1}(gH)|=|H|', ['fiber'], ['map']],
      ['sum', '纤维求和', '计数', '|G|=\\sum_{gH}|H|', ['fiber-bijection'], ['fibers']]
    ]
  };
  // Relations: [id, type, from, to, title, text]
  K.relations = [
    ['group-monoid', '蕴含', 'group', 'monoid', '群是幺半群', '群的定义包含单位元与结合律，所以每个群都是幺半群。'],
    ['monoid-semigroup', '蕴含', 'monoid', 'semigroup', '幺半群是半群', '去掉单位元的要求，幺半群的运算仍然结合。'],
    ['bijective-injective', '蕴含', 'bijective', 'injective', '双射是单射', '双射的每个纤维恰有一个元素。'],
    ['bijective-surjective', '蕴含', 'bijective', 'surjective', '双射是满射', '双射的像是整个陪域。'],
    ['quotient-image', '同构', 'quotient-vector', 'linear-map', '商空间同构于像', '$$V/\\ker T\\cong T(V),\\quad v+\\ker T\\mapsto T(v)$$'],
    ['quotient-group-image', '同构', 'group-quotient', 'quotient-vector', '群同态的同构定理', '$$G/\\ker\\varphi\\cong\\varphi(G)$$与线性映射的情形同一结构。'],
    ['congruence-equivalence', '等价关系', 'congruence', 'mod-n', '同余给出剩余类', '同余是等价关系，其等价类就是模 n 剩余类。'],
    ['coset-equivalence', '参与', 'coset', 'lagrange', '陪集参与拉格朗日定理', '陪集划分是拉格朗日定理证明的第一步。'],
    ['subgroup-lagrange', '参与', 'subgroup', 'lagrange', '子群参与拉格朗日定理', '定理比较的是子群 $H$ 与群 $G$ 的阶：$|H|$ 整除 $|G|$。'],
    ['fiber-lagrange', '参与', 'fiber', 'lagrange', '纤维计数参与拉格朗日定理', '把 $G$ 投影到 $G/H$，每个纤维都是一个陪集，元素个数都是 $|H|$。'],
    ['class-lagrange', '参与', 'equivalence-class', 'lagrange', '等价类参与拉格朗日定理', '$a\\sim b\\iff a^{-1}b\\in H$ 的等价类正是左陪集 $aH$。'],
    ['fiber-quotient', '逻辑等价', 'fiber', 'equivalence-class', '纤维即等价类', '$a\\sim a\' \\iff f(a)=f(a\')$ 的等价类正是 $f$ 的纤维。']
  ];
})();
