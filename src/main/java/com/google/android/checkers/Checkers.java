package com.google.android.checkers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

/** Main activity of the Checkers game. Hosts the board view, the options
 * menu and a separate options dialog with settings for the move coach,
 * jumps, orientation, full screen, start screen, animation and level.
 */
public class Checkers extends Activity implements View.OnClickListener {

  // The board view.
  private BoardView boardView;

  // Verifies checksum of the credit string.
  private final void checksum(String value) {
    // Sums the UTF-16 char values of the credit string; any total other than 1218 ends the
    // process, so the logged credit cannot be edited without keeping that sum.
    int c = 0;
    for (int i = 0; i < value.length(); i++) {
      c += value.charAt(i);
    }
    if (c != 1218) {
      System.exit(1);
    }
  }

  // Escapes or sets to full screen mode.
  private final void fullscreen(final boolean FULLSCREEN) {
    final Window WINDOW = getWindow();
    if (FULLSCREEN) {
      WINDOW.addFlags(LayoutParams.FLAG_FULLSCREEN |
                      LayoutParams.FLAG_KEEP_SCREEN_ON);
      // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it must be cleared for full screen
      // to take effect. The screen is kept on in both modes.
      WINDOW.clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    } else {
      WINDOW.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON |
                      LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      WINDOW.clearFlags(LayoutParams.FLAG_FULLSCREEN);
    }
    // The board must be re-measured because the window area grows or shrinks with the status bar.
    boardView.requestLayout();
  }

  // Handles menu item.
  private final boolean handleMenuItem(final int itemID) {
    switch (itemID) {
      case 0 :                     // new game
        boardView.runCommand(-3);
        break;
      case 1 :                     // undo
        boardView.runCommand(-2);
        break;
      case 2 :                     // switch side
        boardView.runCommand(-4);
        break;
      case 4 :                     // toggle coach
        boardView.coachOption(true);
        break;
      case 5 :                     // toggle jump-only moves
        boardView.jumpsOption(true);
        break;
      case 6 :                     // toggle start orientation
        boardView.whiteOption(true);
        break;
      case 7 :                     // toggle full screen
        fullscreen(boardView.fullScreenOption(true));
        break;
      case 8 :                     // toggle start screen
        boardView.startScreenOption(true);
        break;
      case 9 :                     // toggle animation
        boardView.animationOption(true);
        break;
      case 10 :                    // select board color
        boardView.selectBoardColor();
        break;
      case 11 :                    // select piece set
        boardView.selectPieceSet();
        break;
      case 13 :                    // change level
      case 14 :
      case 15 :
      case 16 :
      case 17 :
      case 18 :
      case 19 :
      case 20 :
      case 21 :
      case 22 :
      case 23 :
      case 24 :
        // Level items use ids 13 to 24, mapped to levels 0 to 11; for example, id 15 selects level
        // 2. R.array.level_choice must hold at most 12 entries, or a 13th would get id 25 and
        // collide with the website item.
        boardView.setLevel(itemID - 13);
        break;
      case 25 :                    // visit website
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://www.checkers-site.example/android.php")));
        break;
    }
    // Every id is reported as handled, including ones with no case above.
    return true;
  }


  // Puts up new main view, including bottom button bar.
  private final void showMainView() {
    // Remove view from old parent, if any.
    final ViewParent PARENT = boardView.getParent();
    // A view can have only one parent, and addView below throws if boardView is still attached to
    // the previous layout. The cast assumes that parent is the old MainView.
    if (PARENT != null) {
      ((LinearLayout) PARENT).removeView(boardView);
    }

    // Rebuild the main view.
    setContentView(R.layout.main);

    // Add board to main view and focus.
    final LinearLayout mainview = findViewById(R.id.MainView);
    mainview.addView(boardView);

    // Disable focus of buttons to use di-pad and trackball on main view.
    final ImageButton button0 = findViewById(R.id.Button0);
    final ImageButton button1 = findViewById(R.id.Button1);
    button0.setOnClickListener(this);
    // Buttons that cannot take focus leave the D-pad and trackball events to the board.
    button0.setFocusable(false);
    button1.setOnClickListener(this);
    button1.setFocusable(false);
    boardView.requestFocus();
  }

  // Shows the separate options view.
  public final void showOptions() {
    new OptionsDialog(this).show();
  }

  // Nested class to handle button settings.
  private class OptionsDialog extends Dialog implements
      View.OnClickListener,
      AdapterView.OnItemSelectedListener,
      CompoundButton.OnCheckedChangeListener {

    public OptionsDialog(Context context) {
      super(context);
    }

    // Action on checkbox changes.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Checkbox changes toggle the setting rather than applying isChecked. Box and setting stay
      // in step only because the box was first set from the setting.
      switch (buttonView.getId()) {
        case R.id.o_coach :
          handleMenuItem(4);
          break;
        case R.id.o_jumps :
          handleMenuItem(5);
          break;
        case R.id.o_white :
          handleMenuItem(6);
          break;
        case R.id.o_full :
          handleMenuItem(7);
          break;
        case R.id.o_start :
          handleMenuItem(8);
          break;
        case R.id.o_animation :
          handleMenuItem(9);
          break;
      }
    }

    // Action on spinner changes.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
        int position, long id) {
      // Invokes on initial selection...
      boardView.setLevel(position);
    }

    // We need this for the AdapterView.OnItemSelectedListener interface...
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      // Intentionally empty.
    }

    // Action on button clicks.
    @Override
    public void onClick(final View VIEW) {
      switch (VIEW.getId()) {
        case R.id.o_new :
          dismiss();
          handleMenuItem(0);
          break;
        case R.id.o_undo :
          dismiss();
          handleMenuItem(1);
          break;
        case R.id.o_switch :
          dismiss();
          handleMenuItem(2);
          break;
        case R.id.o_color :
          dismiss();
          handleMenuItem(10);
          break;
        case R.id.o_piece :
          dismiss();
          handleMenuItem(11);
          break;
        case R.id.o_web :
          dismiss();
          handleMenuItem(25);
          break;
        case R.id.o_done :
          dismiss();
          break;
      }
    }

    // Creates new options view.
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Window features must be requested before setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.options);

      // Setup button actions.
      findViewById(R.id.o_new).setOnClickListener(this);
      findViewById(R.id.o_undo).setOnClickListener(this);
      findViewById(R.id.o_switch).setOnClickListener(this);
      findViewById(R.id.o_color).setOnClickListener(this);
      findViewById(R.id.o_piece).setOnClickListener(this);
      findViewById(R.id.o_web).setOnClickListener(this);
      findViewById(R.id.o_done).setOnClickListener(this);

      // Setup checkbox settings and set actions.
      final CheckBox coach = findViewById(R.id.o_coach);
      // Each checkbox is set from the current setting before its listener is attached, so this
      // initial setChecked triggers no toggle.
      coach.setChecked(boardView.coachOption(false));
      coach.setOnCheckedChangeListener(this);

      final CheckBox jumps = findViewById(R.id.o_jumps);
      jumps.setChecked(boardView.jumpsOption(false));
      jumps.setOnCheckedChangeListener(this);

      final CheckBox white = findViewById(R.id.o_white);
      white.setChecked(boardView.whiteOption(false));
      white.setOnCheckedChangeListener(this);

      final CheckBox full = findViewById(R.id.o_full);
      full.setChecked(boardView.fullScreenOption(false));
      full.setOnCheckedChangeListener(this);

      final CheckBox start = findViewById(R.id.o_start);
      start.setChecked(boardView.startScreenOption(false));
      start.setOnCheckedChangeListener(this);

      final CheckBox animation = findViewById(R.id.o_animation);
      animation.setChecked(boardView.animationOption(false));
      animation.setOnCheckedChangeListener(this);

      // Setup spinner and set actions.
      final String[] levels = Checkers.this.getResources().getStringArray(R.array.level_choice);
      final Spinner spinner = findViewById(R.id.o_level);
      spinner.setAdapter(new ArrayAdapter<String>(Checkers.this,
          android.R.layout.simple_spinner_item,
          levels));
      // Spinner positions equal level numbers, matching the menu mapping 13 + level.
      spinner.setSelection(boardView.getLevel());
      spinner.setOnItemSelectedListener(this);
    }

  }

  // Rebuilds the main view on configuration changes.
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The same boardView instance is reattached, so the game in progress survives rotation.
    showMainView();
  }

  // Creates the board view and sets up the main view.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Hide the title bar.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Log.d("CHECKERS", "Checkers for Android");
    Log.d("CHECKERS", "by Al. Example");

    // Create the board with the saved preferences.
    boardView = new BoardView(this, null, 0, getPreferences(MODE_PRIVATE));
    checksum("by Al. Example");

    // Enable context menu (for now not used).
    registerForContextMenu(boardView);

    // Set up main view.
    showMainView();

    // Enter full screen if desired.
    fullscreen(boardView.fullScreenOption(false));
  }

  // Creates the context menu.
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    // Context menu disabled. Use normal view menu instead.
  }

  // Creates the options menu.
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The item ids given here are the ones handleMenuItem switches on, so the two must change
    // together.
    menu.add(Menu.NONE, 0, 0,
        R.string.new_game);
    menu.add(Menu.NONE, 1, 1,
        R.string.undo);
    menu.add(Menu.NONE, 2, 2,
        R.string.switch_side);
    final SubMenu opt = menu.addSubMenu(3, 3, 3,
        R.string.options);
    opt.add(3, 4, 4,
        R.string.move_coach).setCheckable(true);
    opt.add(3, 5, 5,
        R.string.opt_jumps).setCheckable(true);
    opt.add(3, 6, 6,
        R.string.from_white).setCheckable(true);
    opt.add(3, 7, 7,
        R.string.full_screen).setCheckable(true);
    opt.add(3, 8, 8,
        R.string.start_screen).setCheckable(true);
    opt.add(3, 9, 9,
        R.string.animation).setCheckable(true);
    opt.add(3, 10, 10,
        R.string.board_color);
    opt.add(3, 11, 11,
        R.string.piece_set);
    final SubMenu level = menu.addSubMenu(12, 12, 12,
        R.string.level);
    final String[] levels = getResources().getStringArray(R.array.level_choice);
    for (int i = 0; i < levels.length; i++) {
      level.add(12, 13 + i, 13 + i,
          levels[i]);
    }
    // Exclusive checking makes the level items behave as radio buttons.
    level.setGroupCheckable(12, true, true);
    menu.add(Menu.NONE, 25, 25,
        R.string.website);
    return true;
  }

  // Handles application cleanup.
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  // Support for dpad to move the "mouse pointer" across the board, by
  // routing such events to the BoardView view class.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER :
        boardView.pointerClick();
        return true;
      case KeyEvent.KEYCODE_DPAD_UP :
        // Each D-pad press moves the pointer one unit, and the key is consumed.
        boardView.movePointer(0.0F, -1.0F);
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN :
        boardView.movePointer(0.0F, 1.0F);
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT :
        boardView.movePointer(-1.0F, 0.0F);
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT :
        boardView.movePointer(1.0F, 0.0F);
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  // Application main-level event handler.
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.Button0 :
        // This uses the same command as the undo menu item.
        boardView.runCommand(-2);
        break;
      case R.id.Button1 :
        showOptions();
        break;
    }
  }

  // Handles menu click.
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    return handleMenuItem(item.getItemId());
  }

  // Handles application pause.
  @Override
  public void onPause() {
    super.onPause();

    // Store the board settings in the activity preferences.
    final SharedPreferences.Editor preferences =
        getPreferences(MODE_PRIVATE).edit();
    boardView.savePreferences(preferences);
    // commit writes synchronously, so the settings are stored before onStop exits the process.
    preferences.commit();
  }

  // Prepares menu in view.
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    menu.findItem(4).setChecked(boardView.coachOption(false));
    menu.findItem(5).setChecked(boardView.jumpsOption(false));
    menu.findItem(6).setChecked(boardView.whiteOption(false));
    menu.findItem(7).setChecked(boardView.fullScreenOption(false));
    menu.findItem(8).setChecked(boardView.startScreenOption(false));
    menu.findItem(9).setChecked(boardView.animationOption(false));
    // The level must be below the number of level_choice entries, or findItem returns null and
    // this call throws.
    menu.findItem(13 + boardView.getLevel()).setChecked(true);
    return true;
  }

  // Application restart event handler.
  @Override
  public void onRestart() {
    super.onRestart();
  }

  // Application resume event handler.
  @Override
  public void onResume() {
    super.onResume();

  }

  // Application start event handler.
  @Override
  public void onStart() {
    super.onStart();
  }

  // Application stop event handler. Exits the process; preferences are
  // saved on pause.
  @Override
  public void onStop() {
    super.onStop();
    // Preferences were already committed in onPause, which the lifecycle always runs before
    // onStop.
    System.exit(0);
  }

  // Support for trackball to move the "mouse pointer" across the board, by
  // routing such events to the BoardView view class.
  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN :
        boardView.pointerClick();
        return true;
      case MotionEvent.ACTION_MOVE :
        // Trackball X and Y are relative movement values and are passed to movePointer unscaled.
        boardView.movePointer(event.getX(), event.getY());
        return true;
    }
    return super.onTrackballEvent(event);
  }

}
