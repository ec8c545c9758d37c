/*
 * Checks that a fresh launch opens on the learning shelf, with its section, an entry and the topic
 * index all visible.
 */
package org.dornebex.lmn.math;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsOnTheLearningShelf() {
    String screen = Start.screen(Start.launch());
    assertTrue(screen, screen.contains("学习") && screen.contains("从速度到位置") && screen.contains("专题目录"));
  }
}
