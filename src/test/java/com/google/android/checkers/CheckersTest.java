/*
 * Drives Checkers through Robolectric as a user would: each test sets up a new activity, finds its
 * BoardView, and sends touches, D-pad keys, menu items and dialog clicks. squares and position
 * reach the view's private board by reflection, so positions are written and read live. idle
 * advances the main looper after each input, letting the computer's reply and the slide finish
 * before anything is asserted.
 */
package com.google.android.checkers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Spinner;
import com.android.internal.view.menu.MenuBuilder;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// Plays the app through its activity, as a user does.
@RunWith(RobolectricTestRunner.class)
public class CheckersTest {

  /**
   * JUnit makes a new instance per test, so each test starts a new game.
   */
  private ActivityController<Checkers> controller = Robolectric.buildActivity(Checkers.class).setup();
  private Checkers activity = controller.get();
  private BoardView view = board(activity);

  private static BoardView board(Checkers a) {
    return (BoardView) ((ViewGroup) a.findViewById(R.id.MainView)).getChildAt(0);
  }

  private int[] squares() throws Exception {
    Field f = BoardView.class.getDeclaredField("board");
    f.setAccessible(true);
    // Returns the live array, not a copy, so writes change the game at once.
    return (int[]) f.get(view);
  }

  // Empties the board, then puts piece (1 black, 2 white, 5 black king) on each square.
  private int[] position(int... squareAndPiece) throws Exception {
    int[] b = squares();
    Arrays.fill(b, 0);
    for (int i = 0; i < squareAndPiece.length; i += 2) {
      b[squareAndPiece[i]] = squareAndPiece[i + 1];
    }
    return b;
  }

  private void idle() {
    // A minute covers every posted computer move and animation frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
  }

  // Touches the square at screen column x and row y.
  private void touch(int x, int y) {
    float c = view.getWidth() / 8f;
    // Touches the centre of the square, using the width because the view is square.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (x + .5f) * c, (y + .5f) * c, 0));
    idle();
  }

  private Menu menu() {
    Menu menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  private boolean rowHas(int[] b, int row, int piece) {
    for (int s = row * 8; s < row * 8 + 8; s++) {
      if (b[s] == piece) return true;
    }
    return false;
  }

  @Test
  public void startsWithBoardAndOpensOptions() {
    assertTrue(view.getWidth() > 0 && view.getWidth() == view.getHeight());
    activity.findViewById(R.id.Button1).performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void dpadMoveIsAnswered() throws Exception {
    // c hides the start screen; then, as the assertions expect, five downs and c select square 40,
    // and up, right and c move that man to 33.
    for (char k : "cdddddcurc".toCharArray()) {
      int code = "udlrc".indexOf(k) + KeyEvent.KEYCODE_DPAD_UP;
      activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
      idle();
    }
    assertEquals(1, squares()[33]);
    assertTrue(rowHas(squares(), 3, 2));
  }

  @Test
  public void firstTouchOnlyEndsStartScreenThenTouchMoveIsAnswered() throws Exception {
    // The first touch only hides the start screen, so the touch on 35 finds nothing selected and
    // 42 keeps its man.
    touch(2, 5);
    touch(3, 4);
    assertEquals(1, squares()[42]);
    touch(2, 5);
    touch(3, 4);
    assertEquals(1, squares()[35]);
    assertTrue(rowHas(squares(), 3, 2));
  }

  @Test
  public void captureIsForcedUnlessJumpsAreOff() throws Exception {
    touch(0, 0);
    // Black on 42 can jump 33 to 24, so 46 cannot be selected; after menu item 5 it steps to 39,
    // and the reply is expected to take 42.
    position(42, 1, 46, 1, 33, 2, 7, 2);
    touch(6, 5);
    touch(7, 4);
    assertEquals(1, squares()[46]);
    shadowOf(activity).clickMenuItem(5);
    touch(6, 5);
    touch(7, 4);
    assertEquals(1, squares()[39]);
    assertEquals(0, squares()[42]);
  }

  @Test
  public void multiCaptureEndsOnCrowning() throws Exception {
    touch(0, 0);
    // 35 jumps 26 to 17, then 10 to 3, where it is crowned and stops, leaving white's man on 12 to
    // step into row 2.
    int[] b = position(35, 1, 26, 2, 10, 2, 12, 2);
    touch(3, 4);
    touch(3, 0);
    assertEquals(5, b[3]);
    assertEquals(0, b[26] + b[10]);
    assertTrue(rowHas(b, 2, 2));
  }

  @Test
  public void computerWithNoMoveHasLost() throws Exception {
    touch(0, 0);
    // Once 42 takes 33, white has no piece and so no move, and no reply comes.
    int[] b = position(42, 1, 33, 2);
    touch(2, 5);
    touch(0, 3);
    assertEquals(1, b[24]);
  }

  @Test
  public void undoSwitchSideAndNewGame() throws Exception {
    int[] start = squares().clone();
    touch(0, 0);
    touch(2, 5);
    touch(3, 4);
    int[] first = squares().clone();
    touch(6, 5);
    touch(7, 4);
    assertEquals(1, squares()[39]);
    // Undo returns to before the second user move, keeping the computer's first reply.
    shadowOf(activity).clickMenuItem(1);
    assertArrayEquals(first, squares());
    activity.findViewById(R.id.Button0).performClick();
    activity.findViewById(R.id.Button0).performClick();
    assertArrayEquals(start, squares());
    shadowOf(activity).clickMenuItem(2);
    idle();
    // Each time the computer opens as black, so the user still plays white after a new game.
    assertTrue(rowHas(squares(), 4, 1));
    shadowOf(activity).clickMenuItem(0);
    idle();
    assertTrue(rowHas(squares(), 4, 1));
  }

  @Test
  public void optionsFromDialogAndMenuAndWebsite() {
    activity.findViewById(R.id.Button1).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.o_coach).performClick();
    assertTrue(menu().findItem(4).isChecked());
    shadowOf(activity).clickMenuItem(4);
    assertFalse(menu().findItem(4).isChecked());
    ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.o_level)).setSelection(5);
    idle();
    assertEquals(5, view.getLevel());
    shadowOf(activity).clickMenuItem(20);
    assertTrue(menu().findItem(20).isChecked());
    shadowOf(activity).clickMenuItem(7);
    assertTrue((activity.getWindow().getAttributes().flags & LayoutParams.FLAG_FULLSCREEN) != 0);
    shadowOf(activity).clickMenuItem(25);
    assertEquals("android.intent.action.VIEW", shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void fromWhiteTurnsTheClicks() throws Exception {
    shadowOf(activity).clickMenuItem(6);
    touch(0, 0);
    // From white, screen (5, 2) is board 63 - 21 = 42, and (4, 3) is 63 - 28 = 35.
    touch(5, 2);
    touch(4, 3);
    assertEquals(1, squares()[35]);
  }

  @Test
  public void settingsSurvivePauseAndRotation() throws Exception {
    shadowOf(activity).clickMenuItem(4);
    shadowOf(activity).clickMenuItem(15);
    touch(0, 0);
    touch(2, 5);
    touch(3, 4);
    int[] b = squares().clone();
    // A configuration change keeps the view and position; pausing saves coach and level for a new
    // activity.
    activity.onConfigurationChanged(new Configuration());
    assertSame(view, board(activity));
    assertArrayEquals(b, squares());
    controller.pause();
    BoardView next = board(Robolectric.buildActivity(Checkers.class).setup().get());
    assertTrue(next.coachOption(false));
    assertEquals(2, next.getLevel());
  }
}
