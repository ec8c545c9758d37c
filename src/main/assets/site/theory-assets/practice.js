/*
 * The practice shelf's exercises. Each family is one kind of task; its params give the variants
 * (one exercise each, ids ex-<family>, ex-<family>-2, …). question and each solution's body are
 * written from a variant's integers, body also receiving the expected answer last; expected
 * computes the answer directly, and a solution's result recomputes it the way the solution goes,
 * so the engine can replay it. A legacy family has one answer text instead of solutions.
 * methods: key → [label, knowledge ref, how it goes, when it applies].
 */
(function () {
  'use strict';
  const P = globalThis.LMN.practiceData = {};
  const co = (k, v) => k === 1 ? v : k === -1 ? '-' + v : k + v;
  const pa = v => v < 0 ? '(' + v + ')' : String(v);
  const fact = n => n <= 1 ? 1 : n * fact(n - 1);
  const gcd = (a, b) => b ? gcd(b, a % b) : Math.abs(a);
  const range = n => [...Array(n).keys()];
  const choose = (n, k) => fact(n) / (fact(k) * fact(n - k));
  const stirling = (m, n) => m === 0 && n === 0 ? 1 : !m || !n ? 0 : n * stirling(m - 1, n) + stirling(m - 1, n - 1);

  P.methods = {
    'power-rule': ['幂函数求导', 'ma-derivative', '$(x^n)\'=nx^{n-1}$：指数乘到前面，指数减一。', '函数是 $x$ 的整数次幂，或由幂函数与常数相乘相加而成。'],
    'difference-quotient': ['差商取极限', 'ma-derivative', '写出 $\\frac{f(x+h)-f(x)}{h}$，化简后令 $h\\to 0$。', '手头没有现成公式，或需要从定义检验导数。'],
    'chain-rule': ['链式法则', 'composition', '把函数看成复合 $g(u(x))$，导数为 $g\'(u)\\cdot u\'(x)$。', '外层函数作用在一个不止是 $x$ 的式子上。'],
    'antiderivative': ['找原函数', 'ma-primitive', '找 $F$ 使 $F\'=f$，再用端点值或初值定出结果。', '已知变化率求总量，或已知导数求函数本身。'],
    'separate': ['分离变量', 'de-separate', '把含 $y$ 的项移到一边、含 $t$ 的项移到另一边，两边分别积分。', '方程形如 $y\'=g(t)h(y)$。'],
    'initial-value': ['用初值定常数', 'de-ivp', '把初始条件代入通解，解出积分常数。', '通解里还有一个待定常数，题目给出某一时刻的值。'],
    'slope-reading': ['方向场读数', 'de-slope', '把点的坐标代入方程右端，得到该点线段的斜率。', '只问某一点的切线方向，不必解出方程。'],
    'image-listing': ['逐元素求像', 'mapping-image', '逐个算出定义域中元素的像，合并重复的值。', '定义域是小的有限集。'],
    'fiber-count': ['按纤维计数', 'fiber', '把集合按映射的值分成纤维，分别计数再相加。', '要数的对象按某个值自然分组。'],
    'choice-count': ['逐位选择计数', 'function', '依次决定每个元素的像，把每一步的选择数相乘。', '数映射、排列，且每一步的选择数不依赖于前面选了什么。'],
    'inclusion-exclusion': ['容斥原理', 'surjective', '先数全部，再减去漏掉某些值的，加回重复减去的部分。', '“每个值都取到”这类条件，反面容易计数。'],
    'partition-count': ['划分计数', 'equivalence', '等价关系与划分一一对应，按块的结构递推计数。', '数等价关系、满射的纤维分法。'],
    'division': ['带余除法', 'mod-n', '写成 $a=qn+r$，$0\\le r<n$；辗转相除求最大公因数。', '同余、剩余类与循环群中的计算。'],
    'coset-count': ['陪集计数', 'lagrange', '陪集划分群且大小都等于子群的阶，于是 $|G|=[G:H]\\,|H|$。', '有限群中比较子群与整个群的大小。'],
    'cycle-decomposition': ['轮换分解', 'permutation-3', '把置换写成不相交轮换之积，阶是各轮换长度的最小公倍数。', '置换的阶、幂与共轭。'],
    'divisor-list': ['列举因数', 'subgroup', '列出 $n$ 的全部正因数。', '循环群的子群与元素的阶都由因数决定。']
  };

  P.families = [
    { id: 'ma-power', chapter: 'calculus', level: 'D1', title: '幂函数在一点的导数', ref: 'ma-derivative', source: '自编练习 · 导数',
      params: [[2, 3], [3, 2], [4, 1], [3, -2]],
      question: (a, b) => `求 $f(x)=x^{${a}}$ 在 $x=${b}$ 处的导数 $f'(${b})$。`,
      hints: ['幂函数的导数：$(x^n)\'=nx^{n-1}$。', '也可以回到定义：写出差商 $\\frac{f(x+h)-f(x)}{h}$，展开后令 $h\\to 0$。'],
      expected: (a, b) => a * b ** (a - 1),
      solutions: [
        { methods: ['power-rule'], result: (a, b) => a * b ** (a - 1),
          body: (a, b, r) => [`由 $(x^n)'=nx^{n-1}$，$f'(x)=${a}x^{${a - 1}}$。`, `代入 $x=${b}$：$f'(${b})=${a}\\cdot ${pa(b)}^{${a - 1}}=${r}$。`] },
        { methods: ['difference-quotient'],
          result: (a, b) => { let c = [1]; for (let i = 0; i < a; i++) c = [...c.map(x => x * b), 0].map((x, j) => x + (j ? c[j - 1] : 0)); return c[1]; },
          body: (a, b, r) => [`展开 $(${b}+h)^{${a}}$，差商 $\\frac{(${b}+h)^{${a}}-${pa(b)}^{${a}}}{h}$ 在 $h\\to 0$ 时只剩 $h$ 的一次项系数。`,
            `该系数为 $\\binom{${a}}{1}\\cdot ${pa(b)}^{${a - 1}}=${r}$。`] }] },
    { id: 'ma-area', chapter: 'calculus', level: 'D2', title: '用原函数求定积分', ref: 'ma-ftc', source: '自编练习 · 积分',
      params: [[1, 2], [2, 1], [1, 3], [2, 2]],
      question: (a, b) => `计算 $\\int_0^{${b}} ${3 * a}x^2\\,dx$。`,
      hints: ['先找被积函数的一个原函数：$(x^3)\'=3x^2$。', '由微积分基本定理，积分等于原函数在两端的差。'],
      expected: (a, b) => a * b ** 3,
      solutions: [
        { methods: ['antiderivative'], result: (a, b) => a * b ** 3 - a * 0 ** 3,
          body: (a, b, r) => [`$F(x)=${co(a, 'x^3')}$ 满足 $F'(x)=${3 * a}x^2$。`, `所以积分等于 $F(${b})-F(0)=${r}$。`] }] },
    { id: 'ma-chain', chapter: 'calculus', level: 'D3', title: '复合函数的导数', ref: 'composition', source: '自编练习 · 导数',
      params: [[1, 2], [2, 2], [1, 3], [3, 2]],
      question: (a, n) => `设 $g(x)=(x^2+${a})^{${n}}$，求 $g'(1)$。`,
      hints: ['把 $g$ 看成 $u^n$ 与 $u=x^2+a$ 的复合。', '链式法则：$\\frac{dg}{dx}=\\frac{dg}{du}\\cdot\\frac{du}{dx}$。'],
      expected: (a, n) => 2 * n * (1 + a) ** (n - 1),
      solutions: [
        { methods: ['chain-rule', 'power-rule'], result: (a, n) => n * (1 + a) ** (n - 1) * 2,
          body: (a, n, r) => [`令 $u=x^2+${a}$，则 $g=u^{${n}}$，$\\frac{du}{dx}=2x$。`, `$g'(x)=${n}u^{${n - 1}}\\cdot 2x$，在 $x=1$ 处 $u=${1 + a}$。`,
            `所以 $g'(1)=${n}\\cdot ${1 + a}^{${n - 1}}\\cdot 2=${r}$。`] }] },
    { id: 'de-ivp', chapter: 'ode', level: 'D2', title: '指数增长的初值问题', ref: 'de-ivp', source: '自编练习 · 初值问题',
      params: [[2, 3], [3, 1], [-1, 8], [4, 2]],
      question: (k, b) => `解初值问题 $y'=${co(k, 'y')},\\ y(0)=${b}$，并求 $y(\\ln 2)$。`,
      hints: ['把方程写成 $\\frac{dy}{y}=k\\,dt$，两边积分。', '通解含一个常数，用 $y(0)$ 确定它。'],
      expected: (k, b) => b * 2 ** k,
      solutions: [
        { methods: ['separate', 'initial-value'], result: (k, b) => b * Math.round(Math.exp(k * Math.log(2)) * 1e6) / 1e6,
          body: (k, b, r) => [`分离变量：$\\frac{dy}{y}=${k}\\,dt$，积分得 $\\ln|y|=${co(k, 't')}+C_1$，即 $y=Ce^{${co(k, 't')}}$。`,
            `由 $y(0)=${b}$ 得 $C=${b}$。`, `$y(\\ln 2)=${b}e^{${k}\\ln 2}=${b}\\cdot 2^{${k}}=${r}$。`] }] },
    { id: 'de-position', chapter: 'ode', level: 'D2', title: '由速度求位置', ref: 'ma-primitive', source: '自编练习 · 初值问题',
      params: [[1, 1, 3, 2], [2, 0, 1, 2], [1, -1, 0, 3], [3, 1, -2, 2]],
      question: (a, t0, b, t1) => `物体的速度为 $y'(t)=${2 * a}t$，且 $y(${t0})=${b}$。求 $y(${t1})$。`,
      hints: ['位置是速度的原函数：$y(t)=at^2+C$。', '用 $y(t_0)$ 求出 $C$，再代入 $t_1$。'],
      expected: (a, t0, b, t1) => b + a * (t1 * t1 - t0 * t0),
      solutions: [
        { methods: ['antiderivative', 'initial-value'], result: (a, t0, b, t1) => a * t1 * t1 + (b - a * t0 * t0),
          body: (a, t0, b, t1, r) => [`积分得 $y(t)=${co(a, 't^2')}+C$。`, `由 $y(${t0})=${b}$，$C=${b}-${a}\\cdot ${pa(t0)}^2=${b - a * t0 * t0}$。`,
            `所以 $y(${t1})=${a}\\cdot ${pa(t1)}^2+${pa(b - a * t0 * t0)}=${r}$。`] }] },
    { id: 'de-field', chapter: 'ode', level: 'D1', title: '读方向场的斜率', ref: 'de-slope', source: '自编练习 · 方向场',
      params: [[1, 2], [0, 4], [-3, 1], [2, -5]],
      question: (x, y) => `方程 $y'=x+y$ 的方向场在点 $(${x},${y})$ 处的小线段斜率是多少？`,
      hints: ['方向场在点 $(x,y)$ 处的斜率，就是方程右端在该点的值。'],
      expected: (x, y) => x + y,
      solutions: [
        { methods: ['slope-reading'], result: (x, y) => x + y,
          body: (x, y, r) => [`把 $x=${x},\\ y=${y}$ 代入右端：$${x}+${pa(y)}=${r}$。`] }] },
    { id: 'de-split', chapter: 'ode', level: 'D3', title: '可分离方程', ref: 'de-separate', source: '自编练习 · 分离变量',
      params: [[3, 1, 1], [8, 1, 1], [7, 3, 1], [3, 2, 2]],
      question: (a, b, t1) => `解 $yy'=${a}t,\\ y(0)=${b}$（$y>0$），并求 $y(${t1})$。`,
      hints: ['两边对 $t$ 积分：$\\int y\\,dy=\\int at\\,dt$。', '$y>0$ 决定开方时取正根。'],
      expected: (a, b, t1) => Math.sqrt(a * t1 * t1 + b * b),
      solutions: [
        { methods: ['separate', 'initial-value'], result: (a, b, t1) => Math.sqrt(2 * (a * t1 * t1 / 2 + b * b / 2)),
          body: (a, b, t1, r) => [`分离变量后积分：$\\frac{y^2}{2}=\\frac{${a}t^2}{2}+C$。`, `由 $y(0)=${b}$ 得 $y^2=${a}t^2+${b * b}$。`,
            `取正根：$y(${t1})=\\sqrt{${a * t1 * t1 + b * b}}=${r}$。`] }] },
    { id: 'set-image', chapter: 'sets', level: 'D1', title: '余数映射的像', ref: 'mapping-image', source: '自编练习 · 映射',
      params: [[3, 7], [5, 2], [4, 9], [6, 6]],
      question: (n, m) => `设 $A=\\{0,1,\\dots,${m}\\}$，$f(x)=x\\bmod ${n}$。像 $f(A)$ 有几个元素？`,
      hints: ['逐个写出 $f(0),f(1),\\dots$，去掉重复的值。'],
      expected: (n, m) => Math.min(n, m + 1),
      solutions: [
        { methods: ['image-listing'], result: (n, m) => new Set(range(m + 1).map(x => x % n)).size,
          body: (n, m, r) => [`依次计算得 $f(A)=\\{${[...new Set(range(m + 1).map(x => x % n))].join(',')}\\}$。`, `共 $${r}$ 个元素。`] }] },
    { id: 'set-fiber', chapter: 'sets', level: 'D2', title: '纤维的大小', ref: 'fiber', source: '自编练习 · 映射',
      params: [[3, 1, 10], [4, 0, 12], [5, 2, 13], [2, 1, 9]],
      question: (n, r, N) => `设 $f:\\{0,1,\\dots,${N - 1}\\}\\to\\{0,\\dots,${n - 1}\\}$，$f(x)=x\\bmod ${n}$。纤维 $f^{-1}(${r})$ 有几个元素？`,
      hints: ['纤维 $f^{-1}(r)$ 由所有满足 $f(x)=r$ 的 $x$ 组成。', '这些 $x$ 形如 $r+kn$。'],
      expected: (n, r, N) => Math.floor((N - 1 - r) / n) + 1,
      solutions: [
        { methods: ['fiber-count'], result: (n, r, N) => range(N).filter(x => x % n === r).length,
          body: (n, r, N, c) => [`$f^{-1}(${r})=\\{${range(N).filter(x => x % n === r).join(',')}\\}$，即形如 $${r}+${n}k$ 且不超过 $${N - 1}$ 的数。`, `共 $${c}$ 个。`] }] },
    { id: 'set-bijections', chapter: 'sets', level: 'D2', title: '有限集上的双射', ref: 'bijective', source: '自编练习 · 计数',
      params: [[3], [4], [5], [6]],
      question: n => `$${n}$ 元集合到自身的双射有多少个？`,
      hints: ['依次决定每个元素的像，已经用过的像不能再用。'],
      expected: n => fact(n),
      solutions: [
        { methods: ['choice-count'], result: n => range(n).reduce((p, i) => p * (n - i), 1),
          body: (n, r) => [`第一个元素有 $${n}$ 种选择，第二个有 $${n - 1}$ 种，……，最后一个只有 $1$ 种。`, `共 $${n}!=${r}$ 个。`] }] },
    { id: 'set-injections', chapter: 'sets', level: 'D3', title: '单射的个数', ref: 'injective', source: '自编练习 · 计数',
      params: [[2, 3], [2, 4], [3, 5], [3, 3]],
      question: (m, n) => `从 $${m}$ 元集合到 $${n}$ 元集合的单射有多少个？`,
      hints: ['单射要求不同元素的像不同。', '依次为每个元素选一个还没用过的像。'],
      expected: (m, n) => fact(n) / fact(n - m),
      solutions: [
        { methods: ['choice-count'], result: (m, n) => range(m).reduce((p, i) => p * (n - i), 1),
          body: (m, n, r) => [`依次为 $${m}$ 个元素选不同的像：$${range(m).map(i => n - i).join('\\cdot ')}$。`, `共 $${r}$ 个。`] }] },
    { id: 'set-surjections', chapter: 'sets', level: 'D4', title: '满射的个数', ref: 'surjective', source: '自编练习 · 计数',
      params: [[3, 2], [4, 2], [4, 3], [5, 2]],
      question: (m, n) => `从 $${m}$ 元集合到 $${n}$ 元集合的满射有多少个？`,
      hints: ['先数全部映射，再去掉漏掉某些值的。', '满射的纤维把定义域分成 $n$ 个非空块。'],
      expected: (m, n) => range(n ** m).filter(code => new Set(range(m).map(i => Math.floor(code / n ** i) % n)).size === n).length,
      solutions: [
        { methods: ['inclusion-exclusion'], result: (m, n) => range(n + 1).reduce((s, k) => s + (-1) ** k * choose(n, k) * (n - k) ** m, 0),
          body: (m, n, r) => [`漏掉指定 $k$ 个值的映射有 $(${n}-k)^{${m}}$ 个。`, `容斥：$\\sum_{k=0}^{${n}}(-1)^k\\binom{${n}}{k}(${n}-k)^{${m}}=${r}$。`] },
        { methods: ['fiber-count', 'partition-count'], result: (m, n) => stirling(m, n) * fact(n),
          body: (m, n, r) => [`满射的纤维把定义域划分成 $${n}$ 个非空块，分法有 $S(${m},${n})=${stirling(m, n)}$ 种。`,
            `再把各块一一对应到陪域的值：$${stirling(m, n)}\\cdot ${n}!=${r}$。`] }] },
    { id: 'set-residue', chapter: 'sets', level: 'D1', title: '最小非负剩余', ref: 'mod-n', source: '自编练习 · 同余',
      params: [[23, 5], [-7, 4], [100, 7], [-20, 6]],
      question: (a, n) => `求 $${a}$ 模 $${n}$ 的最小非负剩余，即满足 $${a}\\equiv r\\pmod{${n}}$ 且 $0\\le r<${n}$ 的 $r$。`,
      hints: ['写成 $a=qn+r$，$0\\le r<n$；$a$ 为负时商 $q$ 也为负。'],
      expected: (a, n) => ((a % n) + n) % n,
      solutions: [
        { methods: ['division'], result: (a, n) => a - n * Math.floor(a / n),
          body: (a, n, r) => [`$${a}=${pa((a - r) / n)}\\cdot ${n}+${r}$。`, `所以 $r=${r}$。`] }] },
    { id: 'set-partitions', chapter: 'sets', level: 'D4', title: '等价关系的个数', ref: 'equivalence', source: '自编练习 · 等价关系',
      params: [[2], [3], [4], [5]],
      question: n => `$${n}$ 元集合上有多少个等价关系？`,
      hints: ['等价关系与集合的划分一一对应：等价类就是划分的块。', '按含第一个元素的块的大小分类递推。'],
      expected: n => { const grow = (i, top) => i === n ? 1 : range(top + 2).reduce((s, v) => s + grow(i + 1, Math.max(top, v)), 0); return grow(1, 0); },
      solutions: [
        { methods: ['partition-count'], result: n => { const B = [1]; for (let k = 0; k < n; k++) B.push(range(k + 1).reduce((s, j) => s + choose(k, j) * B[j], 0)); return B[n]; },
          body: (n, r) => [`等价关系对应划分，个数是贝尔数 $B_{${n}}$。`, `递推 $B_{k+1}=\\sum_{j=0}^{k}\\binom{k}{j}B_j$，从 $B_0=1$ 算起得 $B_{${n}}=${r}$。`] }] },
    { id: 'alg-cosets', chapter: 'algebra', level: 'D3', title: '陪集的个数', ref: 'lagrange', source: '自编练习 · 拉格朗日定理',
      params: [[12, 3], [24, 4], [60, 5], [8, 2]],
      question: (g, h) => `有限群 $G$ 的阶为 $${g}$，子群 $H$ 的阶为 $${h}$。$H$ 在 $G$ 中有多少个左陪集？`,
      hints: ['左陪集两两不交，且每个都有 $|H|$ 个元素。'],
      expected: (g, h) => new Set(range(g).map(x => x % (g / h))).size,
      solutions: [
        { methods: ['coset-count'], result: (g, h) => g / h,
          body: (g, h, r) => [`左陪集划分 $G$，每块有 $|H|=${h}$ 个元素。`, `由拉格朗日定理，$[G:H]=\\frac{${g}}{${h}}=${r}$。`] }] },
    { id: 'alg-order', chapter: 'algebra', level: 'D4', title: '循环群中元素的阶', ref: 'group', source: '自编练习 · 循环群',
      params: [[12, 8], [15, 6], [20, 14], [9, 3]],
      question: (n, k) => `在 $\\mathbb{Z}/${n}\\mathbb{Z}$ 中，元素 $\\bar{${k}}$ 的阶是多少？`,
      hints: ['阶是使 $mk\\equiv 0\\pmod n$ 的最小正整数 $m$。', '它等于 $\\frac{n}{\\gcd(n,k)}$。'],
      expected: (n, k) => range(n).find(m => m > 0 && m * k % n === 0) || n,
      solutions: [
        { methods: ['division'], result: (n, k) => n / gcd(n, k),
          body: (n, k, r) => [`辗转相除得 $\\gcd(${n},${k})=${gcd(n, k)}$。`, `阶为 $\\frac{${n}}{${gcd(n, k)}}=${r}$。`] }] },
    { id: 'alg-permutation', chapter: 'algebra', level: 'D5', title: '置换的阶', ref: 'permutation-3', source: '自编练习 · 置换',
      params: [[2, 3], [4, 6], [3, 5], [2, 4]],
      question: (a, b) => `置换 $\\sigma$ 是长为 $${a}$ 与 $${b}$ 的两个不相交轮换之积，求 $\\sigma$ 的阶。`,
      hints: ['不相交轮换可以交换，$\\sigma^m=\\mathrm{id}$ 当且仅当每个轮换的 $m$ 次幂都是恒等。'],
      expected: (a, b) => {
        const s = range(a + b).map(i => i < a ? (i + 1) % a : a + (i - a + 1) % b);
        let p = s, m = 1;
        while (p.some((v, i) => v !== i)) { p = p.map(v => s[v]); m++; }
        return m;
      },
      solutions: [
        { methods: ['cycle-decomposition'], result: (a, b) => a * b / gcd(a, b),
          body: (a, b, r) => ['长为 $\\ell$ 的轮换的阶是 $\\ell$。', `$\\sigma$ 的阶是 $\\operatorname{lcm}(${a},${b})=${r}$。`] }] },
    { id: 'alg-subgroups', chapter: 'algebra', level: 'D5', title: '循环群的子群个数', ref: 'subgroup', source: '自编练习 · 循环群',
      params: [[12], [30], [16], [18]],
      question: n => `$\\mathbb{Z}/${n}\\mathbb{Z}$ 有多少个子群？`,
      hints: ['由拉格朗日定理，子群的阶整除 $n$。', '循环群对每个因数 $d$ 恰有一个 $d$ 阶子群。'],
      expected: n => new Set(range(n).map(k => range(n).filter(x => x % gcd(n, k) === 0).join())).size,
      solutions: [
        { methods: ['divisor-list', 'coset-count'], result: n => range(n + 1).filter(d => d && n % d === 0).length,
          body: (n, r) => [`$${n}$ 的正因数为 $${range(n + 1).filter(d => d && n % d === 0).join(',')}$。`, `每个因数对应唯一的子群，共 $${r}$ 个。`] }] },
    { id: 'alg-identity', chapter: 'algebra', level: 'D4', title: '幺半群的单位元唯一', ref: 'monoid', source: '旧版题库 · 代数结构',
      params: [[]], question: () => '证明：幺半群的单位元是唯一的。', hints: ['同时使用两个单位元的定义。'],
      legacy: '设 $e$ 与 $e\'$ 都是单位元。因为 $e\'$ 是单位元，$ee\'=e$；因为 $e$ 是单位元，$ee\'=e\'$。所以 $e=e\'$。' },
    { id: 'set-inverse', chapter: 'sets', level: 'D5', title: '双射的逆映射', ref: 'bijective', source: '旧版题库 · 集合与映射',
      params: [[]], question: () => '证明：双射 $f:A\\to B$ 的逆映射 $f^{-1}:B\\to A$ 也是双射。', hints: ['双射的每个纤维恰有一个元素。'],
      legacy: '对 $b\\in B$，纤维 $f^{-1}(b)$ 恰有一个元素，记为 $g(b)$。由 $g(f(a))=a$ 知 $g$ 是满射；由 $f(g(b))=b$ 知 $g(b)=g(b\')$ 时 $b=b\'$，即 $g$ 是单射。' }
  ];
})();
