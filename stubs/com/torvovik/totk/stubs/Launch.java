package com.torvovik.totk.stubs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Dialog;
import android.app.Presentation;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device: starts the manifest's launcher activity (or -Dlaunch.activity) on a
 * landscape 1920x1080 screen, presses the keys of -Dlaunch.keys (KeyEvent names, comma separated)
 * one at a time, starts the activities and services the app asks for, answers a document pick
 * with -Dlaunch.pick (a path under the storage provider stand-in's folder, -Dlaunch.files; a+b
 * for several files at once), and after each step writes target/launch/NN.png and prints the
 * visible texts. -Dlaunch.panel adds a built-in second screen (drawn to NN-panel.png, tapped with
 * TAP:x:y), -Dlaunch.card=dir a removable card. Tokens beside the keys: LAUNCHER (the app's icon
 * tapped), SHORTCUT (the app's shortcut), RESTART (the process dies, then the icon is tapped),
 * SAVE_BUSY and SAVE_DONE (the running game saves). Options add device parts: -Dlaunch.game (the
 * game's calls into Java, see GameProcess), -Dlaunch.releases (online, the release server over
 * that folder, the user confirming the installer), -Dlaunch.lights (the lights app),
 * -Dlaunch.motion (motion sensors with those readings), -Dlaunch.refresh (the display's refresh
 * rates), -Dlaunch.cover (the engine's cover switch on). After each step it also prints what the
 * game got back ([game]), the pad's motors when they change ([pad motors]), what the lights app got
 * ([lights]) and what the companion told the engine of the cover ([cover]).
 *
 * <p>Tests drive the app through the same instance methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = ShadowCard.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** Activities on a second screen: they run beside the main display's, which stay resumed. */
  private final List<ActivityController<? extends Activity>> elsewhere = new ArrayList<>();
  /** The options of plain starts, for the display they name. */
  private final Map<Intent, Bundle> launchOptions = new IdentityHashMap<>();
  /** Paths under the provider stand-in that answer the next document picks, in order. */
  public final List<String> picks = new ArrayList<>();
  private int step;
  /** Intents the app sent to other apps (a share chooser, a settings page), oldest first. */
  public final List<Intent> outside = new ArrayList<>();
  /** The storage provider stand-in's folder. */
  public final File files;
  /** The app's static fields as a new process holds them, taken before the app runs (RESTART). */
  private final Map<Field, Object> fresh = new HashMap<>();
  private ReleaseServer releases;
  private LightsReceiver lights;
  /** The readings of the motion sensors, accelerometer then gyroscope; null without sensors. */
  private float[] motion;
  private int gameShown, lightsShown, coverShown;
  private String motorsShown = "{}", lightsLast;

  /**
   * The device: 64 GB of storage with 32 GB free, a gamepad, and the document provider over
   * -Dlaunch.files (by default a fresh folder in the app's data) as its shared storage.
   */
  public Launch() {
    ShadowStatFs.registerStats("/", 16 << 20, 8 << 20, 8 << 20);
    InputDevice pad = new InputDevice.Builder().setId(1).setName("Gamepad").setDescriptor("gamepad-1")
        .setExternal(true).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK)
        .setHasVibrator(true).setHasSensor(true).build();
    shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
    String named = System.getProperty("launch.files");
    files = named != null ? new File(named) : new File(app.getDataDir(), "device-storage");
    files.mkdirs();
    ShadowEnvironment.setExternalStorageDirectory(files.toPath());
    LocalDocumentsProvider.install(files);
    rememberFresh();
  }

  /** Activities have their own display, as on a device; tests driving a Launch set this too. */
  @Before
  public void displays() {
    System.setProperty("robolectric.createActivityContexts", "true");
  }

  @After
  public void noDisplays() {
    System.clearProperty("robolectric.createActivityContexts");
  }

  @Test
  public void run() throws Exception {
    String pick = System.getProperty("launch.pick", "");
    for (String path : pick.split(",")) if (!path.isEmpty()) picks.add(path);
    if (System.getProperty("launch.card") != null) ShadowCard.insert(new File(System.getProperty("launch.card")));
    if (System.getProperty("launch.panel") != null) panel();
    options();
    start(System.getProperty("launch.activity"));
    show();
    for (String key : System.getProperty("launch.keys", "").split(",")) {
      if (key.isEmpty()) continue;
      press(key.trim());
      show();
    }
  }

  /** Starts the named activity, or the manifest's launcher activity, and lets it settle. */
  public Activity start(String className) throws ClassNotFoundException {
    Intent intent;
    if (className != null && !className.isEmpty()) {
      intent = new Intent().setClassName(app, className);
    } else {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(app.getPackageName());
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      intent.setClassName(app, info.activityInfo.name);
    }
    open(intent);
    settle();
    return front();
  }

  /** The activity in front, or null when none is left. */
  public Activity front() {
    return top(activities);
  }

  /** The newest of those activities that is not finishing, or null. */
  private static Activity top(List<ActivityController<? extends Activity>> opened) {
    for (int i = opened.size() - 1; i >= 0; i--) {
      Activity activity = opened.get(i).get();
      if (!activity.isFinishing()) return activity;
    }
    return null;
  }

  /**
   * Presses and releases one key, as a controller would, or does what a token names, then lets
   * the app settle.
   */
  public void press(String name) {
    switch (name) {
      case "LAUNCHER": launcher(); return;
      case "SHORTCUT": shortcut(); return;
      case "RESTART": restart(); return;
      case "SAVE_BUSY": GameProcess.saveBusy(app); settle(); return;
      case "SAVE_DONE": GameProcess.saveDone(app); settle(); return;
      default: break;
    }
    if (name.startsWith("TAP:")) {
      String[] at = name.split(":");
      tap(Float.parseFloat(at[1]), Float.parseFloat(at[2]));
      return;
    }
    int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
    if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key " + name);
    if (leaveTouchMode(code)) return;
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      KeyEvent event = new KeyEvent(0, 0, action, code, 0);
      Dialog dialog = dialog();
      boolean handled = dialog != null ? dialog.dispatchKeyEvent(event) : front().dispatchKeyEvent(event);
      if (!handled && action == KeyEvent.ACTION_DOWN) moveFocus(code, dialog);
      // A press is short: the app settles once the key is up, not while it is held.
      if (action == KeyEvent.ACTION_UP) settle();
      else shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * A D-pad key while nothing in the window has focus does what the view root does: it leaves
   * touch mode, and focuses the default or first focusable view; the key goes no further.
   */
  private boolean leaveTouchMode(int code) {
    if (code < KeyEvent.KEYCODE_DPAD_UP || code > KeyEvent.KEYCODE_DPAD_RIGHT) return false;
    Dialog dialog = dialog();
    View root = (dialog != null ? dialog.getWindow() : front().getWindow()).getDecorView();
    if (root.findFocus() != null) return false;
    if (root.isInTouchMode()) {
      root.getViewRootImpl().touchModeChanged(false);
      shadowOf(Looper.getMainLooper()).idle();
    }
    if (root.findFocus() == null) root.restoreDefaultFocus();
    settle();
    return true;
  }

  /** The app's icon tapped: the launcher intent goes to the running app, or starts it. */
  public void launcher() {
    try {
      start(null);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Opens the app's published shortcut, as the launcher does. */
  public void shortcut() {
    Intent intent = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
    app.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    settle();
  }

  /**
   * The app's process dies, then its icon is tapped: windows, services, queued work and the
   * engines' running calls go without their normal finish, and the app's static state is as a new
   * process has it; files and preferences stay.
   */
  public void restart() {
    ShadowNativeSetup.die();
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    activities.clear();
    elsewhere.clear();
    services.clear();
    launchOptions.clear();
    ShadowDialog.reset();
    while (shadowOf(app).getNextStartedActivity() != null) continue;
    while (shadowOf(app).getNextStartedService() != null) continue;
    shadowOf(Looper.getMainLooper().getQueue()).reset();
    try {
      for (Map.Entry<Field, Object> entry : fresh.entrySet()) restore(null, entry.getKey(), entry.getValue());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    launcher();
  }

  /** Every app class initialized, and its static fields noted (of collections and app objects, the contents). */
  private void rememberFresh() {
    Path classes = new File("target/classes").toPath();
    try (Stream<Path> paths = Files.walk(classes)) {
      for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
        String name = classes.relativize(path).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
        try {
          for (Field field : Class.forName(name, true, Launch.class.getClassLoader()).getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
              field.setAccessible(true);
              fresh.put(field, copy(field.get(null)));
            }
          }
        } catch (Throwable e) {
          // A class that cannot load here holds no state to restore.
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A copy of what value holds, where it can change in place. */
  private static Object copy(Object value) throws IllegalAccessException {
    if (value instanceof Collection) return new ArrayList<>((Collection<?>) value);
    if (value instanceof Map) return new HashMap<>((Map<?, ?>) value);
    if (value == null || !value.getClass().getName().startsWith("com.torvovik.totk.")) return value;
    AppObject fields = new AppObject();
    for (Field field : value.getClass().getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers())) continue;
      field.setAccessible(true);
      fields.put(field, copy(field.get(value)));
    }
    return fields;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void restore(Object owner, Field field, Object saved) throws IllegalAccessException {
    Object now = field.get(owner);
    if (saved instanceof AppObject && now != null) {
      for (Map.Entry<Field, Object> entry : ((AppObject) saved).entrySet()) restore(now, entry.getKey(), entry.getValue());
    } else if (saved instanceof Collection && now instanceof Collection) {
      // Lists that cannot change are left as they are.
      if (new ArrayList<>((Collection) now).equals(saved)) return;
      ((Collection) now).clear();
      ((Collection) now).addAll((Collection) saved);
    } else if (saved instanceof Map && now instanceof Map) {
      if (now.equals(saved)) return;
      ((Map) now).clear();
      ((Map) now).putAll((Map) saved);
    } else if (!Modifier.isFinal(field.getModifiers())) {
      field.set(owner, saved);
    }
  }

  /** The noted fields of one of the app's objects. */
  private static final class AppObject extends HashMap<Field, Object> {}

  /** Adds a built-in 1240x1080 panel beside the main screen, whole, as a real one appears; its id. */
  public static int panel() {
    DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
    DisplayInfo info = new DisplayInfo(global.getDisplayInfo(Display.DEFAULT_DISPLAY));
    info.type = Display.TYPE_INTERNAL;
    info.flags = Display.FLAG_PRESENTATION;
    info.logicalWidth = info.appWidth = 1240;
    info.logicalHeight = info.appHeight = 1080;
    info.deviceProductInfo = new DeviceProductInfo("panel", "PNL", "1", 2024,
        DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN);
    return ReflectionHelpers.callInstanceMethod(Shadow.extract(global), "addDisplay",
        ClassParameter.from(DisplayInfo.class, info));
  }

  /** A Presentation shown on another display, or null. */
  public Presentation presentation() {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && dialog instanceof Presentation) return (Presentation) dialog;
    }
    return null;
  }

  /** Taps the second screen at those pixels. */
  public void tap(float x, float y) {
    Presentation shown = presentation();
    shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    settle();
  }

  /** Focus moves the way the view root moves it when no view takes a D-pad key. */
  private void moveFocus(int code, Dialog dialog) {
    int direction;
    switch (code) {
      case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
      case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
      case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
      case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
      default: return;
    }
    View root = (dialog != null ? dialog.getWindow() : front().getWindow()).getDecorView();
    View focused = root.findFocus();
    View next = focused != null ? focused.focusSearch(direction) : root.focusSearch(direction);
    if (next != null) next.requestFocus(direction);
  }

  /**
   * A dialog over the front window; a Presentation shows on another display and takes no keys
   * here, nor does a dialog of an activity behind the front one.
   */
  private Dialog dialog() {
    Activity front = front();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      Activity owner = dialog.getOwnerActivity();
      if (dialog.isShowing() && !(dialog instanceof Presentation) && (owner == null || owner == front)) return dialog;
    }
    return null;
  }

  /**
   * Runs the main looper and gives background work time, starting what the app asks for, until
   * the visible texts stay the same for a second and the game makes no calls (at most
   * -Dlaunch.settle milliseconds).
   */
  public void settle() {
    long limit = Long.getLong("launch.settle", 20000);
    String last = null;
    int quiet = 0;
    for (long waited = 0; waited < limit && quiet < 20; waited += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      boolean started = handleStarts();
      // The second screen draws its frames on, as a device's display does.
      drawPanel();
      String now = String.join("\n", texts());
      quiet = !started && now.equals(last) && !GameProcess.busy ? quiet + 1 : 0;
      last = now;
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private boolean handleStarts() {
    boolean any = false;
    Activity front = front();
    if (front != null) {
      ShadowActivity.IntentForResult forResult;
      while ((forResult = shadowOf(front).getNextStartedActivityForResult()) != null) {
        any = true;
        // A plain start has no result to answer; its options name the display it opens on.
        if (forResult.requestCode < 0) launchOptions.put(forResult.intent, forResult.options);
        else answer(front, forResult);
      }
    }
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
      any = true;
      ComponentName component = intent.resolveActivity(app.getPackageManager());
      if (component != null && component.getPackageName().equals(app.getPackageName())) {
        open(intent.setComponent(component));
      } else {
        System.out.println("[outside the app] " + intent);
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        CharSequence text = (inner != null ? inner : intent).getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) System.out.println("  " + text.toString().replace("\n", "\n  "));
        outside.add(intent);
        answerInstaller(intent);
      }
    }
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      any = true;
      startService(intent);
    }
    while (!activities.isEmpty() && activities.get(activities.size() - 1).get().isFinishing()) {
      activities.remove(activities.size() - 1).pause().stop().destroy();
      Activity back = front();
      if (back != null) controllerOf(back).restart().resume().windowFocusChanged(true);
    }
    for (ActivityController<? extends Activity> c : new ArrayList<>(elsewhere)) {
      if (c.get().isFinishing()) elsewhere.remove(c.pause().stop().destroy());
    }
    return any;
  }

  private ActivityController<? extends Activity> controllerOf(Activity activity) {
    for (ActivityController<? extends Activity> c : activities) if (c.get() == activity) return c;
    throw new IllegalStateException();
  }

  /** Answers a document pick from the next queued path, or cancels it when none is queued. */
  private void answer(Activity activity, ShadowActivity.IntentForResult request) {
    String action = request.intent.getAction();
    boolean pick = Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)
        || Intent.ACTION_CREATE_DOCUMENT.equals(action);
    if (!pick || picks.isEmpty()) {
      System.out.println("[no answer] " + request.intent);
      shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
      return;
    }
    String[] paths = picks.remove(0).split("\\+");
    Intent data = new Intent();
    for (String path : paths) {
      Uri uri = pickUri(path, request.intent);
      System.out.println("[picked] " + uri);
      // Several files come as a clip, as a picker answers a multiple pick.
      if (paths.length == 1) data.setData(uri);
      else if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", uri));
      else data.getClipData().addItem(new ClipData.Item(uri));
    }
    data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
  }

  /** The picker's answer: a folder, a file, or for CREATE_DOCUMENT a new empty file there. */
  private Uri pickUri(String path, Intent request) {
    if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())) return LocalDocumentsProvider.tree(path);
    if (Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction())) {
      try {
        new File(files, path).getParentFile().mkdirs();
        new File(files, path).createNewFile();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return LocalDocumentsProvider.document(path);
  }

  @SuppressWarnings("unchecked")
  private void open(Intent intent) {
    Activity front = front();
    for (ActivityController<? extends Activity> c : activities) {
      if (c.get().getClass().getName().equals(intent.getComponent().getClassName()) && !c.get().isFinishing()) {
        // A running instance comes to the front and gets the intent, as singleTask/singleTop do.
        if (front != null && front != c.get()) controllerOf(front).windowFocusChanged(false).pause().stop();
        activities.remove(c);
        activities.add(c);
        c.newIntent(intent);
        if (front != c.get()) c.restart().resume().windowFocusChanged(true);
        return;
      }
    }
    try {
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      Bundle options = launchOptions.remove(intent);
      if (options != null && ActivityOptions.fromBundle(options).getLaunchDisplayId() > Display.DEFAULT_DISPLAY) {
        elsewhere.add(Robolectric.buildActivity(type, intent, options).setup());
        return;
      }
      // The window focus goes with the activity in front, as on a device.
      if (front != null) controllerOf(front).windowFocusChanged(false).pause().stop();
      activities.add(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
      // Robolectric's getCurrentFocus answers only what setCurrentFocus stored: keep it told of
      // the window's focus, as a device's getCurrentFocus reads it.
      Activity opened = activities.get(activities.size() - 1).get();
      View decor = opened.getWindow().getDecorView();
      shadowOf(opened).setCurrentFocus(decor.findFocus());
      decor.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(opened).setCurrentFocus(now));
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private void startService(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    try {
      if (controller == null) {
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
        services.put(name, controller);
      }
      controller.withIntent(intent).startCommand(0, services.size());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The texts a person sees: every shown TextView of the front window, a dialog's above it. */
  public List<String> texts() {
    List<String> out = new ArrayList<>();
    Activity front = front();
    if (front != null) collect(front.getWindow().getDecorView(), out);
    Dialog dialog = dialog();
    if (dialog != null) collect(dialog.getWindow().getDecorView(), out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    if (!view.isShown()) return;
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) out.add(text.toString());
    } else if (view.getContentDescription() != null) {
      out.add(view.getContentDescription().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
  }

  /** Writes the screen to target/launch/NN.png and prints the visible texts. */
  public void show() throws IOException {
    Activity front = front();
    step++;
    System.out.println("== step " + step + ": " + (front == null ? "no activity" : front.getClass().getSimpleName()));
    for (String text : texts()) System.out.println("  " + text.replace('\n', ' '));
    Presentation panel = presentation();
    if (panel != null) {
      Activity over = top(elsewhere);
      System.out.println("== panel (display " + panel.getDisplay().getDisplayId() + ")"
          + (over == null ? "" : ": " + over.getClass().getSimpleName()));
      List<String> texts = new ArrayList<>();
      collect(panel.getWindow().getDecorView(), texts);
      for (String text : texts) System.out.println("  " + text.replace('\n', ' '));
      write(drawPanel(), String.format("%02d-panel.png", step));
    }
    printDevice();
    if (front == null) return;
    Bitmap bitmap = draw(front.getWindow().getDecorView(), 1920, 1080);
    Dialog dialog = dialog();
    if (dialog != null) {
      View top = dialog.getWindow().getDecorView();
      Canvas canvas = new Canvas(bitmap);
      canvas.translate((1920 - top.getWidth()) / 2f, (1080 - top.getHeight()) / 2f);
      top.draw(canvas);
    }
    write(bitmap, String.format("%02d.png", step));
  }

  /**
   * A frame of the Presentation on the second screen, with an activity open there drawn over it,
   * or null when none shows.
   */
  private Bitmap drawPanel() {
    Presentation panel = presentation();
    if (panel == null) return null;
    Display display = panel.getDisplay();
    Bitmap bitmap = draw(panel.getWindow().getDecorView(), display.getWidth(), display.getHeight());
    Activity over = top(elsewhere);
    return over == null ? bitmap : draw(over.getWindow().getDecorView(), bitmap);
  }

  /** Lays a view out at that size and draws it. */
  public static Bitmap draw(View root, int width, int height) {
    return draw(root, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
  }

  /** Lays a view out at the bitmap's size and draws it over what the bitmap holds. */
  private static Bitmap draw(View root, Bitmap bitmap) {
    root.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
    root.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
    root.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static void write(Bitmap bitmap, String name) throws IOException {
    File dir = new File("target/launch");
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /** The device parts the -Dlaunch options name, before the first activity starts. */
  private void options() throws IOException {
    GameProcess.script = System.getProperty("launch.game", "");
    if (System.getProperty("launch.releases") != null) {
      releases = ReleaseServer.forApp(app, new File(System.getProperty("launch.releases")));
      // The user has already let the app install its updates.
      shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }
    if (System.getProperty("launch.lights") != null) lights = LightsReceiver.install(app);
    if (System.getProperty("launch.motion") != null) motion(floats(System.getProperty("launch.motion")));
    if (System.getProperty("launch.refresh") != null) refresh(floats(System.getProperty("launch.refresh")));
    if (System.getProperty("launch.cover") != null) ShadowCompanionNative.cover = true;
  }

  private static float[] floats(String list) {
    String[] parts = list.split(",");
    float[] out = new float[parts.length];
    for (int i = 0; i < parts.length; i++) out[i] = Float.parseFloat(parts[i].trim());
    return out;
  }

  @After
  public void closeReleases() {
    if (releases != null) releases.close();
  }

  /** With -Dlaunch.releases, the user confirms the installation on the installer's screen. */
  private void answerInstaller(Intent intent) {
    if (releases != null && "android.content.pm.action.CONFIRM_INSTALL".equals(intent.getAction())) {
      ShadowInstallSession.confirm();
    }
  }

  /** The device's accelerometer and gyroscope, reading ax, ay, az (m/s²) and gx, gy, gz (rad/s). */
  public void motion(float... readings) {
    motion = readings;
    SensorManager sensors = app.getSystemService(SensorManager.class);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
  }

  /** The motion sensors report their readings once to whoever listens. */
  public void sense() {
    if (motion == null) return;
    SensorManager sensors = app.getSystemService(SensorManager.class);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
        sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), Arrays.copyOfRange(motion, 0, 3)).build());
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
        sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE), Arrays.copyOfRange(motion, 3, 6)).build());
  }

  /** The main display's refresh rates, in Hz, at 1920x1080. */
  public void refresh(float... rates) {
    Display.Mode[] modes = new Display.Mode[rates.length];
    for (int i = 0; i < rates.length; i++) modes[i] = new Display.Mode(i + 1, 1920, 1080, rates[i]);
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
  }

  /**
   * The sensors report once a step; then prints what the game got back from Java, the pad's motors
   * when they changed, the lights app's commands (a repeated one once) and the companion's cover
   * log, each since the last step.
   */
  private void printDevice() {
    sense();
    List<String> calls = ShadowTotkActivity.calls;
    for (; gameShown < calls.size(); gameShown++) System.out.println("[game] " + calls.get(gameShown));
    String motors = ShadowInputService.motors.toString();
    if (!motors.equals(motorsShown)) System.out.println("[pad motors] " + (motors.equals("{}") ? "off" : motors));
    motorsShown = motors;
    for (; lights != null && lightsShown < lights.received.size(); lightsShown++) {
      Intent command = lights.received.get(lightsShown);
      String kind = command.getStringExtra("pulseKind");
      String line = "[lights] " + command.getAction().substring(command.getAction().lastIndexOf('_') + 1)
          + " " + (kind != null ? kind : command.getStringExtra("requestId"));
      // A display repeated as a heartbeat is printed once.
      if (!line.equals(lightsLast)) System.out.println(line);
      lightsLast = line;
    }
    List<String> cover = ShadowCompanionNative.coverLog;
    for (; coverShown < cover.size(); coverShown++) System.out.println("[cover] " + cover.get(coverShown));
  }
}
