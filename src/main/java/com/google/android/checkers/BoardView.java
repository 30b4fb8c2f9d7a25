/*
 * Runs a whole game of checkers inside one view. The position lives in a 64-square array; moves,
 * jumps, step, forward and crown find the legal moves, and play applies them. A click selects a
 * piece and then a target square, saves the position in history, and passes the move to makeMove.
 * The animator slides the move, plays it, flips turn and calls reply, which posts the computer
 * runnable when the computer is to move. The computer searches with alpha-beta and ends in
 * makeMove too, so both sides go through one path. Every state change ends in invalidate, and
 * onDraw repaints from the fields.
 */
package com.google.android.checkers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;

/** The board view: the game, its rules, the computer, input, drawing and settings. */
public class BoardView extends View {

  // Pieces: the side in the low bits, KING added for a king.
  private static final int BLACK = 1;
  /**
   * With BLACK 1 and WHITE 2, 3 - side gives the other side, as used for turns and captures.
   */
  private static final int WHITE = 2;
  /**
   * KING is its own bit, so P & KING tests for a king while P & 3 still gives the side; a black
   * king is 5, a white one 6.
   */
  private static final int KING = 4;

  // Score of a lost game, above any material score.
  private static final int LOST = 10000;

  // Diagonal directions as row and column steps; the first two go up the board.
  private static final int[] DR = {-1, -1, 1, 1};
  /**
   * forward relies on d 0 and 1 being the upward steps taken by black men, and d 2 and 3 the
   * downward ones taken by white men.
   */
  private static final int[] DC = {-1, 1, -1, 1};

  // Light and dark square colours of each board colour.
  private static final int[][] BOARD_COLORS = {
    {0xFFF0D9B5, 0xFFB58863}, {0xFFE8EDF0, 0xFF4F7F4F}, {0xFFDDDDDD, 0xFF4F6F9F}};

  // Black's and white's piece colours of each piece set.
  private static final int[][] PIECE_SETS = {
    {0xFF202020, 0xFFF4F4F4}, {0xFFC02020, 0xFFF4F4F4}, {0xFF2040C0, 0xFFE8C040}};

  // Frames of a sliding move, and the delay between them in milliseconds.
  private static final int FRAMES = 8;
  /**
   * A slide makes FRAMES - 1 delayed redraws before the move is played, about 280 ms with these
   * values.
   */
  private static final int FRAME_DELAY = 40;

  // The boolean settings: their indices, preference keys and defaults.
  private static final int COACH = 0;
  private static final int JUMPS = 1;
  private static final int FROM_WHITE = 2;
  private static final int FULL_SCREEN = 3;
  private static final int START_SCREEN = 4;
  private static final int ANIMATION = 5;
  /**
   * KEYS, DEFAULTS and the index constants must stay in one order, since options is read and saved
   * by KEYS position.
   */
  private static final String[] KEYS = {"coach", "jumps", "white", "full", "start", "animation"};
  private static final boolean[] DEFAULTS = {false, true, false, false, true, true};

  // The boolean settings, in the order of KEYS.
  private final boolean[] options = new boolean[KEYS.length];

  // Board colour, piece set and level.
  private int boardColor;
  private int pieceSet;
  /**
   * level is the search depth after the computer's own move, so it looks level + 1 plies ahead.
   */
  private int level;

  // The position, square 0 at the top left as drawn by default, and the side to move.
  private final int[] board = new int[64];
  /**
   * Steps and jumps are diagonal, so moves keep pieces on dark squares, where row + column is odd;
   * turn flips after every move in the animator.
   */
  private int turn;

  // The side the user plays.
  private int user = BLACK;

  // The positions before the user's moves, each with the side to move as its last element.
  private final ArrayList<int[]> history = new ArrayList<int[]>();

  // The selected square, or -1.
  private int selected = -1;

  // The pointer, in squares on the screen, and whether it has moved.
  private float pointerX;
  /**
   * Screen coordinates, not board ones: click flips them itself when the view is from white.
   */
  private float pointerY;
  /**
   * Stays false until the first pointer move, so touch-only play never draws the pointer frame.
   */
  private boolean pointerShown;

  // The move being shown sliding, or null, and its frame.
  private int[] moving;
  /**
   * onDraw places the sliding piece frame / FRAMES of the way from the first to the last square of
   * moving.
   */
  private int frame;

  // Whether the start screen still shows.
  private boolean showStart;

  // Paint for all drawing.
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  // Slides the moving piece a frame on, then makes the move and lets the computer reply.
  private final Runnable animator = new Runnable() {
    @Override
    public void run() {
      // With animation off, the frame is not advanced and the move is played at once; with it on,
      // frames 1 to 7 each redraw and reschedule, and the eighth call falls through.
      if (options[ANIMATION] && ++frame < FRAMES) {
        invalidate();
        postDelayed(this, FRAME_DELAY);
        return;
      }
      // The board changes only here, after the slide; turn flips before reply so that reply sees
      // the new side to move.
      play(board, moving);
      moving = null;
      turn = 3 - turn;
      invalidate();
      reply();
    }
  };

  // Plays the computer's best move, searched getLevel() + 1 plies deep.
  private final Runnable computer = new Runnable() {
    @Override
    public void run() {
      int[] best = null;
      // -2 * LOST lies below any score search returns, even a loss at full depth.
      int alpha = -2 * LOST;
      for (final int[] MOVE : moves(board, turn)) {
        final int[] b = board.clone();
        play(b, MOVE);
        // The child scores for the opponent, so its value is negated; its beta of -alpha lets it
        // stop once the move is shown to be no better than best.
        final int value = -search(b, 3 - turn, level, -2 * LOST, -alpha);
        // Ties keep the earlier move, since only a strictly higher value replaces best.
        if (best == null || value > alpha) {
          alpha = value;
          best = MOVE;
        }
      }
      makeMove(best);
    }
  };

  // Creates the board with the settings stored in PREFERENCES.
  public BoardView(final Context CONTEXT, final AttributeSet ATTRS, final int STYLE,
      final SharedPreferences PREFERENCES) {
    super(CONTEXT, ATTRS, STYLE);
    for (int i = 0; i < KEYS.length; i++) {
      options[i] = PREFERENCES.getBoolean(KEYS[i], DEFAULTS[i]);
    }
    boardColor = PREFERENCES.getInt("boardColor", 0);
    pieceSet = PREFERENCES.getInt("pieceSet", 0);
    level = PREFERENCES.getInt("level", 3);
    // The first click then only hides the start screen.
    showStart = options[START_SCREEN];
    setFocusable(true);
    // Starts a new game with black to move; the user starts as black, so reply posts nothing yet.
    runCommand(-3);
  }

  // Stores the settings in EDITOR.
  public final void savePreferences(final SharedPreferences.Editor EDITOR) {
    // Only puts values into EDITOR; committing or applying it is left to the caller.
    for (int i = 0; i < KEYS.length; i++) {
      EDITOR.putBoolean(KEYS[i], options[i]);
    }
    EDITOR.putInt("boardColor", boardColor);
    EDITOR.putInt("pieceSet", pieceSet);
    EDITOR.putInt("level", level);
  }

  // Returns boolean setting INDEX, toggled and redrawn first when TOGGLE is set.
  private final boolean option(final int INDEX, final boolean TOGGLE) {
    if (TOGGLE) {
      options[INDEX] = !options[INDEX];
      // Redraws because coach marks and the from-white view change what onDraw shows.
      invalidate();
    }
    return options[INDEX];
  }

  // Move coach setting.
  public final boolean coachOption(final boolean TOGGLE) {
    return option(COACH, TOGGLE);
  }

  // Forced jumps setting.
  public final boolean jumpsOption(final boolean TOGGLE) {
    return option(JUMPS, TOGGLE);
  }

  // View from white setting.
  public final boolean whiteOption(final boolean TOGGLE) {
    return option(FROM_WHITE, TOGGLE);
  }

  // Full screen setting, applied by Checkers.
  public final boolean fullScreenOption(final boolean TOGGLE) {
    return option(FULL_SCREEN, TOGGLE);
  }

  // Start screen setting.
  public final boolean startScreenOption(final boolean TOGGLE) {
    return option(START_SCREEN, TOGGLE);
  }

  // Animation setting.
  public final boolean animationOption(final boolean TOGGLE) {
    return option(ANIMATION, TOGGLE);
  }

  // Selects the next board colour.
  public final void selectBoardColor() {
    boardColor = (boardColor + 1) % BOARD_COLORS.length;
    invalidate();
  }

  // Selects the next piece set.
  public final void selectPieceSet() {
    pieceSet = (pieceSet + 1) % PIECE_SETS.length;
    invalidate();
  }

  // Sets the level, 0 to 11.
  public final void setLevel(final int LEVEL) {
    // Stored without a range check; the computer passes it to search as the depth.
    level = LEVEL;
  }

  // Returns the level.
  public final int getLevel() {
    return level;
  }

  // Runs a command: -2 undo, -3 new game, -4 switch side.
  public final void runCommand(final int COMMAND) {
    // An undo with nothing saved changes nothing, so a pending computer move or slide carries on.
    if (COMMAND == -2 && history.isEmpty()) {
      return;
    }
    // A posted computer move is dropped for every command, because the position or the side it was
    // searched for changes.
    removeCallbacks(computer);
    selected = -1;
    if (COMMAND == -4) {
      // Switching side leaves the board and any slide alone; a sliding move's animator calls reply
      // itself, which is why reply runs below only when moving is null.
      user = 3 - user;
    } else {
      removeCallbacks(animator);
      moving = null;
      if (COMMAND == -2) {
        // history holds only positions from before user moves, so undo also takes back the
        // computer's reply; before[64] restores the side to move.
        final int[] before = history.remove(history.size() - 1);
        System.arraycopy(before, 0, board, 0, 64);
        turn = before[64];
      } else {
        history.clear();
        turn = BLACK;
        for (int s = 0; s < 64; s++) {
          // Dark squares below 24 (rows 0 to 2) get white men, and those from 40 on (rows 5 to 7)
          // get black men; e.g. square 1 is white, 40 black, and 33 empty.
          board[s] = (s / 8 + s % 8) % 2 == 0 ? 0 : s < 24 ? WHITE : s >= 40 ? BLACK : 0;
        }
      }
    }
    // After a new game or undo the computer may be to move, e.g. when the user plays white.
    if (moving == null) {
      reply();
    }
    invalidate();
  }

  // Posts the computer's move when it is to move and can.
  private final void reply() {
    // A side with no move has lost; no search starts, and onDraw shows the result.
    if (turn != user && !moves(board, turn).isEmpty()) {
      post(computer);
    }
  }

  // Shows MOVE sliding when animation is on, then makes it.
  private final void makeMove(final int[] MOVE) {
    // animator runs once synchronously here, so with animation off the move is made before
    // makeMove returns.
    moving = MOVE;
    frame = 0;
    animator.run();
  }

  // Handles a click on the square at screen column X and row Y.
  private final void click(final int X, final int Y) {
    if (showStart) {
      showStart = false;
      invalidate();
      return;
    }
    // Input is ignored while a move slides or the computer is to move.
    if (moving != null || turn != user) {
      return;
    }
    // The from-white view turns the board half a turn; e.g. screen column 5, row 2 (index 21) is
    // board square 42.
    final int square = options[FROM_WHITE] ? 63 - (Y * 8 + X) : Y * 8 + X;
    final ArrayList<int[]> list = moves(board, turn);
    for (final int[] MOVE : list) {
      // Moves are matched by first and last squares only; when two capture paths share both, the
      // first in the list is made.
      if (MOVE[0] == selected && MOVE[MOVE.length - 1] == square) {
        // Copies the board into 65 ints, the extra one holding turn, so undo restores both.
        final int[] before = Arrays.copyOf(board, 65);
        before[64] = turn;
        history.add(before);
        selected = -1;
        makeMove(MOVE);
        return;
      }
    }
    // Otherwise the click selects the square if a legal move starts there, and clears the
    // selection if none does.
    selected = -1;
    for (final int[] MOVE : list) {
      if (MOVE[0] == square) {
        selected = square;
      }
    }
    invalidate();
  }

  // Moves the pointer by DX and DY squares, kept on the board.
  public final void movePointer(final float DX, final float DY) {
    // Clamped to 0..7 so the rounding in pointerClick always gives a board square.
    pointerX = Math.max(0.0F, Math.min(7.0F, pointerX + DX));
    pointerY = Math.max(0.0F, Math.min(7.0F, pointerY + DY));
    pointerShown = true;
    invalidate();
  }

  // Clicks the square under the pointer.
  public final void pointerClick() {
    click(Math.round(pointerX), Math.round(pointerY));
  }

  // Clicks the touched square.
  @Override
  public boolean onTouchEvent(final MotionEvent EVENT) {
    if (EVENT.getAction() == MotionEvent.ACTION_DOWN) {
      // Touches right of or below the board give 8 or more and are ignored.
      final int x = (int) (EVENT.getX() / cell());
      final int y = (int) (EVENT.getY() / cell());
      if (x < 8 && y < 8) {
        click(x, y);
      }
    }
    // Returning true keeps the view receiving this touch's later events.
    return true;
  }

  // Returns the legal moves of SIDE on B, each the squares its piece stops on, first to last.
  private final ArrayList<int[]> moves(final int[] B, final int SIDE) {
    final ArrayList<int[]> list = new ArrayList<int[]>();
    for (int s = 0; s < 64; s++) {
      // Empty squares never match, as 0 & 3 is 0.
      if ((B[s] & 3) == SIDE) {
        jumps(B, s, B[s], new int[] {s}, list);
      }
    }
    // With forced jumps on, any capture hides all simple steps; with it off, both kinds are
    // returned, captures first.
    if (options[JUMPS] && !list.isEmpty()) {
      return list;
    }
    for (int s = 0; s < 64; s++) {
      for (int d = 0; d < 4; d++) {
        final int to = step(s, d, 1);
        // to >= 0 is tested before B[to], so an off-board step never indexes the array.
        if ((B[s] & 3) == SIDE && forward(B[s], d) && to >= 0 && B[to] == 0) {
          list.add(new int[] {s, to});
        }
      }
    }
    return list;
  }

  // Adds to LIST the captures of piece P from square S on B, after PATH, each taken on while
  // it can.
  private static void jumps(final int[] B, final int S, final int P, final int[] PATH,
      final ArrayList<int[]> LIST) {
    boolean more = false;
    for (int d = 0; d < 4; d++) {
      final int over = step(S, d, 1);
      final int to = step(S, d, 2);
      // over lies on the board whenever to does, being the midpoint; it must hold a piece of the
      // other side.
      if (forward(P, d) && to >= 0 && B[to] == 0 && (B[over] & 3) == 3 - (P & 3)) {
        more = true;
        // Each branch works on its own copy with the jumped piece gone, so no piece is jumped
        // twice and the start square is free to pass.
        final int[] b = B.clone();
        b[S] = 0;
        b[over] = 0;
        b[to] = crown(P, to);
        final int[] path = Arrays.copyOf(PATH, PATH.length + 1);
        path[PATH.length] = to;
        // If crown changed the piece, the man was crowned by this jump and its move ends there;
        // kings and uncrowned men look for more jumps.
        if (b[to] != P) {
          LIST.add(path);
        } else {
          jumps(b, to, P, path, LIST);
        }
      }
    }
    // Only complete sequences are added, and the bare start path of length 1 never is.
    if (!more && PATH.length > 1) {
      LIST.add(PATH);
    }
  }

  // Returns the square N steps from S in direction D, or -1 off the board.
  private static int step(final int S, final int D, final int N) {
    // Row and column are checked separately; e.g. S 16 with D 0 gives column -1, so -1, though 16
    // - 9 would be square 7.
    final int r = S / 8 + DR[D] * N;
    final int c = S % 8 + DC[D] * N;
    return r < 0 || r > 7 || c < 0 || c > 7 ? -1 : r * 8 + c;
  }

  // Whether piece P may go in direction D: black men up, white men down, kings either way.
  private static boolean forward(final int P, final int D) {
    // For a man, P == BLACK matches black with D 0 and 1 and white with D 2 and 3.
    return (P & KING) != 0 || (P == BLACK) == (D < 2);
  }

  // Returns piece P as it stands on square S: a man on its far row is crowned.
  private static int crown(final int P, final int S) {
    // Kings carry the KING bit, so they fail both tests and come back unchanged.
    return P == BLACK && S < 8 || P == WHITE && S >= 56 ? P | KING : P;
  }

  // Makes MOVE on B.
  private static void play(final int[] B, final int[] MOVE) {
    final int to = MOVE[MOVE.length - 1];
    final int piece = B[MOVE[0]];
    // The start is cleared before the end is written, so a king's capture that ends where it began
    // keeps its piece.
    B[MOVE[0]] = 0;
    for (int i = 1; i < MOVE.length; i++) {
      // A step changes the square by 7 or 9 and a jump by 14 or 18, so above 9 means a capture at
      // the average; e.g. 42 to 28 removes 35.
      if (Math.abs(MOVE[i] - MOVE[i - 1]) > 9) {
        B[(MOVE[i] + MOVE[i - 1]) / 2] = 0;
      }
    }
    B[to] = crown(piece, to);
  }

  // Scores B for SIDE to move by a search DEPTH plies deep with alpha-beta pruning.
  private final int search(final int[] B, final int SIDE, final int DEPTH, int alpha,
      final int BETA) {
    final ArrayList<int[]> list = moves(B, SIDE);
    if (list.isEmpty()) {
      // Subtracting the remaining DEPTH scores an earlier loss lower, so the winner seeks the
      // quickest win and the loser the longest defence.
      return -LOST - DEPTH;
    }
    if (DEPTH == 0) {
      int material = 0;
      for (final int P : B) {
        if (P != 0) {
          // Men count 2 and kings 3, plus for SIDE and minus for the other; e.g. 3 own men against
          // 1 king give 6 - 3 = 3.
          material += ((P & 3) == SIDE ? 1 : -1) * ((P & KING) != 0 ? 3 : 2);
        }
      }
      return material;
    }
    for (final int[] MOVE : list) {
      final int[] b = B.clone();
      play(b, MOVE);
      alpha = Math.max(alpha, -search(b, 3 - SIDE, DEPTH - 1, -BETA, -alpha));
      // The opponent already has a better choice, so the other moves are skipped; the value
      // returned is then only a bound, at least BETA.
      if (alpha >= BETA) {
        break;
      }
    }
    return alpha;
  }

  // Makes the board square, as large as the space allows.
  @Override
  protected void onMeasure(final int WIDTH, final int HEIGHT) {
    // The smaller offered size is used for both sides, so cell() fits the board in either
    // direction.
    final int size = Math.min(MeasureSpec.getSize(WIDTH), MeasureSpec.getSize(HEIGHT));
    setMeasuredDimension(size, size);
  }

  // Returns the size of a square in pixels.
  private final float cell() {
    return Math.min(getWidth(), getHeight()) / 8.0F;
  }

  // Returns the screen position of the centre of board row or column V.
  private final float centre(final int V) {
    // From white, V is drawn at 7.5 - V, mirroring both axes to match 63 - index in click.
    return (options[FROM_WHITE] ? 7.5F - V : V + 0.5F) * cell();
  }

  // Draws the squares, pieces, selection, coach marks, pointer and any text.
  @Override
  protected void onDraw(final Canvas CANVAS) {
    final float cell = cell();
    final ArrayList<int[]> list = moves(board, turn);
    final boolean coach = options[COACH] && turn == user && moving == null;
    for (int s = 0; s < 64; s++) {
      final float x = centre(s % 8);
      final float y = centre(s / 8);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(s == selected ? 0xFFE8E040 : BOARD_COLORS[boardColor][(s / 8 + s % 8) % 2]);
      CANVAS.drawRect(x - cell / 2, y - cell / 2, x + cell / 2, y + cell / 2, paint);
      // The moving piece is left out at its start and drawn on its own below.
      if (board[s] != 0 && (moving == null || moving[0] != s)) {
        drawPiece(CANVAS, board[s], x, y);
      }
      for (final int[] MOVE : list) {
        // Circles each square where a legal move starts, and the end squares of the selected
        // piece's moves.
        if (coach && (MOVE[0] == s || MOVE[0] == selected && MOVE[MOVE.length - 1] == s)) {
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(cell / 12);
          paint.setColor(0xFF30D030);
          CANVAS.drawCircle(x, y, cell * 0.44F, paint);
        }
      }
    }
    if (moving != null) {
      final int from = moving[0];
      final int to = moving[moving.length - 1];
      // e.g. frame 4 draws the piece halfway, on a straight line to the last square; captured
      // pieces stay drawn until play runs.
      final float f = (float) frame / FRAMES;
      drawPiece(CANVAS, board[from], centre(from % 8) + (centre(to % 8) - centre(from % 8)) * f,
          centre(from / 8) + (centre(to / 8) - centre(from / 8)) * f);
    }
    if (pointerShown) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(cell / 16);
      paint.setColor(0xFFFF2020);
      // The pointer frame uses screen coordinates unchanged, as click does the flipping.
      final int x = Math.round(pointerX);
      final int y = Math.round(pointerY);
      CANVAS.drawRect(x * cell, y * cell, (x + 1) * cell, (y + 1) * cell, paint);
    }
    if (showStart) {
      drawText(CANVAS, R.string.app_name);
    } else if (list.isEmpty() && moving == null) {
      // The side to move has no move: the user lost if it was the user's turn.
      drawText(CANVAS, turn == user ? R.string.you_lose : R.string.you_win);
    }
  }

  // Draws piece P centred on X, Y; a king has a dot of the other side's colour.
  private final void drawPiece(final Canvas CANVAS, final int P, final float X, final float Y) {
    paint.setStyle(Paint.Style.FILL);
    // (P & 3) - 1 picks each side's own colour; 2 - (P & 3) gives the king's dot the other one.
    paint.setColor(PIECE_SETS[pieceSet][(P & 3) - 1]);
    CANVAS.drawCircle(X, Y, cell() * 0.38F, paint);
    if ((P & KING) != 0) {
      paint.setColor(PIECE_SETS[pieceSet][2 - (P & 3)]);
      CANVAS.drawCircle(X, Y, cell() * 0.15F, paint);
    }
  }

  // Draws string ID across the middle of the board on a dark band.
  private final void drawText(final Canvas CANVAS, final int ID) {
    final float cell = cell();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xC0000000);
    CANVAS.drawRect(0, 3 * cell, 8 * cell, 5 * cell, paint);
    paint.setColor(0xFFFFFFFF);
    // Text one cell tall, with its baseline at 4.35 cells, sits about mid-band.
    paint.setTextSize(cell);
    paint.setTextAlign(Paint.Align.CENTER);
    CANVAS.drawText(getContext().getString(ID), 4 * cell, 4.35F * cell, paint);
  }
}
