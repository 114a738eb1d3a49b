package com.torvovik.totk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Vibrator;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torvovik.totk.companion.CompanionState;
import com.torvovik.totk.setup.SetupActivity;
import com.torvovik.totk.stubs.Launch;
import com.torvovik.totk.stubs.LightsReceiver;
import com.torvovik.totk.stubs.ShadowCompanionNative;
import com.torvovik.totk.stubs.ShadowInputService;
import com.torvovik.totk.stubs.ShadowTotkActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The game side from its start: the game activity, its upcalls from the engine, and the lights. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class GameActivityTest {
  private static final String GAME = "com.torvovik.totk.TotkActivity";
  private final Application app = RuntimeEnvironment.getApplication();
  private Launch device;

  @Before
  public void setUp() {
    System.setProperty("robolectric.createActivityContexts", "true");
    ShadowCompanionNative.reset();
    device = new Launch();
  }

  @After
  public void tearDown() {
    // The game's lights bridge is process-wide: ending the game closes it before the next test.
    for (Activity front; (front = device.front()) != null; device.settle()) front.finish();
    System.clearProperty("robolectric.createActivityContexts");
  }

  /** A first-run setup from a picked dump, ending on its last screen, whose START plays. */
  private void install() throws Exception {
    for (String name : new String[] {"romfs.bin", "exefs/main", "exefs/sdk", "exefs/subsdk0"}) {
      File file = new File(device.files, "dump/" + name);
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), name);
    }
    device.picks.add("dump/romfs.bin");
    device.picks.add("dump/exefs");
    device.start(null);
    for (String key : "A,A,A,A,DPAD_DOWN,A,START,A,START".split(",")) {
      device.press(key.startsWith("DPAD") ? key : "BUTTON_" + key);
    }
  }

  /** The engine's upcalls that came back down, e.g. every "textInputDone ...". */
  private static List<String> calls(String name) {
    List<String> out = new ArrayList<>();
    for (String call : ShadowTotkActivity.calls) if (call.startsWith(name + " ")) out.add(call);
    return out;
  }

  @Test
  public void gameKeepsToTheMainDisplayAndReportsItsErrorInTheMenu() throws Exception {
    install();
    device.press("BUTTON_START");
    TotkActivity game = (TotkActivity) device.front();
    assertTrue(GameLaunch.onMainScreen(game));

    game.showGameError("The engine stopped.");
    device.settle();
    assertTrue(device.front() instanceof SetupActivity);
    assertTrue(device.texts().contains(
        "The engine stopped. Your saves are kept; progress since the last save is lost. Details are in totk.log."));

    // Opened on another screen, the game asks once to be brought to the main one.
    int side = ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
    var moved = Robolectric.buildActivity(TotkActivity.class, new Intent(),
        ActivityOptions.makeBasic().setLaunchDisplayId(side).toBundle()).setup();
    var request = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(GAME, request.intent.getComponent().getClassName());
    assertEquals(Display.DEFAULT_DISPLAY, ActivityOptions.fromBundle(request.options).getLaunchDisplayId());
    moved.pause().resume().configurationChange();
    assertNull(shadowOf(app).getNextStartedActivityForResult());
    moved.pause().stop().destroy();
  }

  @Test
  public void settingsOpenOverTheGameFromTheMenuShortcut() throws Exception {
    install();
    // A built-in second panel: the menu's settings then open over the running game.
    Launch.panel();
    device.press("BUTTON_START");

    assertEquals("menu", app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
    // With the game running, then again once it has ended, settings open over the game.
    for (int round = 0; round < 2; round++) {
      device.press("SHORTCUT");
      assertTrue(device.front() instanceof SetupActivity);
      assertTrue(device.front().getIntent().getBooleanExtra("com.torvovik.totk.setup.IN_GAME_TASK", false));
      assertTrue(device.texts().contains("MAIN MENU"));
      // Closing the menu leaves the game in front; then the game ends.
      device.front().finish();
      device.settle();
      assertTrue(device.front() instanceof TotkActivity);
      device.front().finish();
      device.settle();
    }
  }

  @Test
  public void textEntryAnswersTheGameOnceWithinItsByteLimits() throws Exception {
    TotkActivity game = (TotkActivity) device.start(GAME);
    // An upcall from the game's own thread.
    Thread engine = new Thread(() -> game.showTextInput(7, "Name your horse", "Epon", 8, 0, false, false, 2));
    engine.start();
    engine.join();
    device.settle();
    assertTrue(device.texts().containsAll(List.of("Name your horse", "Epon")));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    EditText field = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    var ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    field.setText("E");
    assertFalse(ok.isEnabled());
    // "Eponaé" takes 7 of the 8 bytes; another "é" would pass the limit.
    field.setText("Eponaé");
    field.append("é");
    assertEquals("Eponaé", field.getText().toString());
    ok.performClick();
    device.settle();

    game.showTextInput(8, "Name your horse", "", 8, 0, false, false, 2);
    device.settle();
    device.press("BACK");
    assertEquals(List.of("textInputDone 7 Eponaé", "textInputDone 8 null"), calls("textInputDone"));
  }

  @Test
  public void rumbleAndMotionRunOnlyWhileTheGameIsResumed() throws Exception {
    Files.writeString(new File(app.getFilesDir(), "settings.env").toPath(), "TOTK_RUMBLE=1\nTOTK_GYRO=1\n");
    SensorManager sensors = app.getSystemService(SensorManager.class);
    device.motion(0, 9.5f, 0, 1, 2, 3);
    TotkActivity game = (TotkActivity) device.start(GAME);

    // The controller's two motors take the low and high parts; motion comes from this device.
    game.rumble(13107, 65535);
    assertEquals(Map.of(0, 51 / 255f, 1, 1f), ShadowInputService.motors);
    device.sense();
    assertEquals(List.of("motion 0.0 9.5 0.0 1.0 2.0 3.0"), calls("motion"));

    // The menu over the game pauses it: the motors stop, the sensors go, rumble is ignored.
    device.start(null);
    assertTrue(ShadowInputService.motors.isEmpty());
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
    assertEquals(List.of("motionLive true device", "motionLive false device"), calls("motionLive"));
    game.rumble(65535, 65535);
    assertTrue(ShadowInputService.motors.isEmpty());

    // Without the controller, the game back in front rumbles this device.
    shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(1);
    device.front().finish();
    device.settle();
    game.rumble(0, 65535);
    assertTrue(ShadowInputService.motors.isEmpty());
    assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
  }

  @Test
  public void frameRateAndPreRotationHintsFollowTheWindowsDisplay() throws Exception {
    device.refresh(60, 120);
    TotkActivity game = (TotkActivity) device.start(GAME);
    assertEquals(60f, game.selectFrameRateHint(60), 0);
    assertEquals(120f, game.selectFrameRateHint(-1), 0);
    assertEquals(0f, game.selectFrameRateHint(90), 0);
    assertEquals(0f, game.selectFrameRateHint(0), 0);

    var root = game.getWindow().getRootSurfaceControl();
    int hint = root.getBufferTransformHint();
    game.updatePresentPrerotate(5);
    game.updatePresentPrerotate(5);
    turn(root, 7);
    game.updatePresentPrerotate(6);
    turn(root, 3);
    game.updatePresentPrerotate(0);
    turn(root, 7);
    assertEquals(List.of("presentTransformHint 5 " + hint, "presentTransformHint 5 7",
        "presentTransformHint 6 " + hint, "presentTransformHint 6 3"), calls("presentTransformHint"));
  }

  /** The compositor's new buffer transform for the window. */
  private static void turn(Object root, int hint) {
    ReflectionHelpers.callInstanceMethod(root, "dispatchTransformHintChanged", ClassParameter.from(int.class, hint));
  }

  @Test
  public void controllerLightsFollowTheGameState() throws Exception {
    LightsReceiver lights = LightsReceiver.install(app);
    device.start(GAME);
    long[] state = ShadowCompanionNative.state;
    state[CompanionState.MENU_OPEN] = 1;
    device.settle();
    state[CompanionState.LIFE] = 3;
    device.settle();
    state[CompanionState.IN_GAME] = 0;
    device.settle();
    state[CompanionState.IN_GAME] = 1;
    state[CompanionState.MENU_OPEN] = 0;
    device.settle();
    // The menu over the game pauses it.
    device.start(null);
    assertEquals(List.of("sheikah-blue", "sheikah-blue-open", "pulse PULSE", "low-hearts", "clear",
        "low-hearts", "pulse STATIC", "clear"), shown(lights));
  }

  /** The looks the lights app was told to show, in order, each display once until it changes. */
  private static List<String> shown(LightsReceiver lights) {
    List<String> out = new ArrayList<>();
    String look = null;
    for (Intent command : lights.received) {
      String action = command.getAction();
      if (action.endsWith("PULSE")) {
        out.add("pulse " + command.getStringExtra("pulseKind"));
      } else if (action.endsWith("CLEAR")) {
        out.add("clear");
        look = null;
      } else if (!command.getStringExtra("requestId").equals(look)) {
        look = command.getStringExtra("requestId");
        out.add(look);
      }
    }
    return out;
  }
}
