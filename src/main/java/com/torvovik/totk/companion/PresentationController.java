/*
 * Keeps a Presentation of companion content on the second display that DisplayClass selects. It
 * rebuilds the Presentation when displays are added, removed or changed and when the owner
 * Activity restarts, and tears it down when the owner stops or close() runs. After a touch ends on
 * the Presentation, and 300 ms after the owner loses top-resumed, it moves the owner's app task
 * back to front. When the cover option is on, a CoverSession decides when to launch CoverActivity
 * with a token, and each launch arms a one-second window for reclaiming the owner task. While a
 * screen is attached, a 250 ms pump sends its page to the source and passes changed game state
 * back to it.
 */
package com.torvovik.totk.companion;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows the companion content as a Presentation on the built-in second panel and
 * returns controller input focus to the owner Task after touches on that panel.
 */
public final class PresentationController implements DisplayManager.DisplayListener {
  /** Optional sink notified when a touch starts on the presentation. */
  public static volatile Runnable touchListener;
  /**
   * Delay between runs of statePump.
   */
  private static final long STATE_MS = 250L;
  private final Activity owner;
  private final DataSource source;
  private final DisplayManager displays;
  /**
   * Display events and every runnable posted here run on this main-looper handler.
   */
  private final Handler main=new Handler(Looper.getMainLooper());
  private final Runnable changed;
  /**
   * Fixed at construction, and only true for a CompanionNative source with the cover enabled. When
   * false, the cover lifecycle and window-focus listeners are never registered.
   */
  private final boolean coverRequested;
  private final String coverSetting;
  private final CoverSession cover;
  private Presentation shown;
  private CompanionScreen screen;
  private ActivityManager.AppTask inputTask;
  /**
   * Set to -1 whenever no Presentation is held; the display callbacks compare event ids against
   * it.
   */
  private int displayId=-1;
  private final int initialPage;
  /**
   * A value of 0 means no cover recovery is armed; otherwise it holds the token of the latest
   * accepted cover start.
   */
  private long coverFocusToken;
  private long coverFocusDeadline;
  /**
   * Lets a loss of top-resumed cancel recovery only after the cover has reached top-resumed.
   */
  private boolean coverFocusTopSeen;
  private boolean resumed;
  private boolean topResumed;
  private boolean touchInProgress;
  /**
   * The last visibility passed to changed; report() only calls changed when this differs.
   */
  private boolean reported;
  private boolean reportQueued;
  private boolean coverReported;
  /**
   * Ensures at most one returnInput is pending per touch.
   */
  private boolean returnQueued;
  /**
   * Together with returnRequestedAt, forms a 250 ms guard against repeated moveToFront calls; it
   * is cleared on pause and on top-resumed.
   */
  private boolean returnRequested;
  private long returnRequestedAt;
  private int rapidAutoReturns;
  private boolean autoReturnBlocked;
  /**
   * The -1000 start makes now - autoReturnedAt at least 1000 for any non-negative uptime, so the
   * first loss of top-resumed never counts as rapid.
   */
  private long autoReturnedAt=-1000L;
  private final Runnable coverRefresh=this::refresh;
  /**
   * Reads coverFocusToken when it runs, not when it is posted.
   */
  private final Runnable coverReturnInput=()->reclaimAfterCover(coverFocusToken);
  /**
   * coverStartReady depends on owner.hasWindowFocus(), so a gain in focus re-evaluates the cover.
   */
  private final ViewTreeObserver.OnWindowFocusChangeListener coverWindowFocus=
      focused->{ if(focused) main.post(coverRefresh); };
  /**
   * Records the time only when the move succeeded, which feeds the rapid-return count in
   * ownerTopResumed.
   */
  private final Runnable autoReturnInput=()->{
    if(!autoReturnBlocked&&!touchInProgress&&shown!=null&&shown.isShowing()&&
        returnInputToOwner()) autoReturnedAt=SystemClock.uptimeMillis();
  };
  /**
   * Clears the flag first so that the next touch-up can queue again.
   */
  private final Runnable returnInput=()->{ returnQueued=false; returnInputToOwner(); };
  private final Application.ActivityLifecycleCallbacks lifecycle=
      new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity a,Bundle b){}
        @Override public void onActivityStarted(Activity a){
          // onActivityStopped dismissed the Presentation, so a restart rebuilds it.
          if(a==owner&&stopped){ stopped=false; refresh(); }
        }
        @Override public void onActivityResumed(Activity a){
          // A resume lifts any block on automatic returns.
          if(a==owner){ resumed=true; resetAutoReturn(); }
        }
        @Override public void onActivityPaused(Activity a){
          if(a==owner){
            resumed=false; returnRequested=false;
            main.removeCallbacks(autoReturnInput);
          }
        }
        @Override public void onActivityStopped(Activity a){
          // While stopped is set, refresh() and the report callback do nothing.
          if(a==owner){ stopped=true; dismiss(); }
        }
        @Override public void onActivitySaveInstanceState(Activity a,Bundle b){}
        @Override public void onActivityDestroyed(Activity a){}
      };
  private final Application.ActivityLifecycleCallbacks coverLifecycle=
      new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity a,Bundle b){}
        @Override public void onActivityStarted(Activity a){}
        @Override public void onActivityResumed(Activity a){
          if(a==owner) main.post(coverRefresh);
        }
        @Override public void onActivityPaused(Activity a){
          if(a==owner){
            // Cancels any armed recovery and tells the session that the owner no longer counts as
            // resumed.
            cancelCoverFocus("owner_paused"); cover.ownerResumed(false);
          }
        }
        @Override public void onActivityStopped(Activity a){}
        @Override public void onActivitySaveInstanceState(Activity a,Bundle b){}
        @Override public void onActivityDestroyed(Activity a){}
      };
  public PresentationController(Activity owner,DataSource source){ this(owner,source,0,null); }
  public PresentationController(Activity owner,DataSource source,int initialPage,Runnable changed){
    this.owner=owner; this.source=source;
    this.initialPage=initialPage; this.changed=changed;
    displays=(DisplayManager)owner.getSystemService(Context.DISPLAY_SERVICE);
    coverRequested=source instanceof CompanionNative
        &&CompanionNative.isCoverEnabled();
    // Used only in the cover log text.
    coverSetting=source instanceof CompanionNative?CompanionNative.coverSetting():"preview";
    // CoverSession launches the cover through start and cancels it by token through finish; a
    // refused finish is logged and not rethrown.
    cover=new CoverSession(coverRequested,new CoverSession.Host() {
      @Override public boolean start(int display,long token){ return startCover(display,token); }
      @Override public void finish(long token){
        try {
          CoverActivity.cancel(token);
        } catch(RuntimeException e){
          logCover("cover finish refused token="+token+" error="+e);
          Log.w("TotkCompanion","cover finish refused token="+token,e);
        }
      }
    });
    // reportCover logs only once, so with the cover off the reason is fixed right here.
    if(!coverRequested) reportCover(false,"switch_off_or_preview");
    owner.registerActivityLifecycleCallbacks(lifecycle);
    if(coverRequested) owner.registerActivityLifecycleCallbacks(coverLifecycle);
    if(coverRequested){
      owner.getWindow().getDecorView().getViewTreeObserver()
          .addOnWindowFocusChangeListener(coverWindowFocus);
    }
    // Without a DisplayManager no listener is registered, and refresh() would return early anyway.
    if(displays!=null){ displays.registerDisplayListener(this,main); refresh(); }
  }

  /**
   * Builds one Screen per presentation display. A display is eligible only if it is valid, not
   * private and not the owner's display; without product info, the connection type is -1 and the
   * PnP id is null.
   */
  private static DisplayClass.Screen[] screens(Display[] present,Display owner){
    DisplayClass.Screen[] screens=new DisplayClass.Screen[present.length];
    for(int i=0;i<present.length;i++){
      Display d=present[i];
      DeviceProductInfo p=d.getDeviceProductInfo();
      boolean privateDisplay=(d.getFlags()&Display.FLAG_PRIVATE)!=0;
      screens[i]=new DisplayClass.Screen(
          d.getDisplayId(),
          d.isValid()&&!privateDisplay&&(owner==null||d.getDisplayId()!=owner.getDisplayId()),
          p==null?-1:p.getConnectionToSinkType(),
          p==null?null:p.getManufacturerPnpId());
    }
    return screens;
  }
  /**
   * Returns the default display's PnP id, or null when the display or its product info is missing.
   */
  private static String mainPnp(DisplayManager d){
    Display main=d.getDisplay(Display.DEFAULT_DISPLAY);
    DeviceProductInfo p=main==null?null:main.getDeviceProductInfo();
    return p==null?null:p.getManufacturerPnpId();
  }
  /**
   * Returns 0 when no DisplayManager is available; otherwise it returns DisplayClass.classify's
   * result.
   */
  public static int secondScreen(Context c,Display owner){
    DisplayManager d=c.getSystemService(DisplayManager.class);
    return d==null?0:DisplayClass.classify(
        screens(d.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION),owner),
        mainPnp(d));
  }
  public static int deviceSecondScreen(Context c){
    DisplayManager d=c.getSystemService(DisplayManager.class);
    return d==null?0:secondScreen(c,d.getDisplay(Display.DEFAULT_DISPLAY));
  }
  /**
   * Maps the id returned by DisplayClass.select back to a Display, and returns null when no listed
   * display has that id.
   */
  private static Display builtInDisplay(DisplayManager d,Display owner){
    Display[] all=d.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    int id=DisplayClass.select(
        screens(all,owner),mainPnp(d));
    for(Display present:all) if(present.getDisplayId()==id) return present;
    return null;
  }
  public static void immersive(Window w,boolean display){
    View v=w.getDecorView();
    w.setFormat(PixelFormat.OPAQUE);
    w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Presentation windows (display=true) do not take key focus and pass outside touches through.
    if(display) w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    w.setWindowAnimations(0);
    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
        View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }
  /**
   * Clears shown and removes the dismiss listener before dismissing, so that listener does not
   * post another refresh. Passing null to screen() stops the state pump.
   */
  private void dismiss(){
    cancelCoverFocus("dismiss");
    cover.dismiss();
    Presentation s=shown; shown=null; displayId=-1; touchInProgress=false;
    main.removeCallbacks(autoReturnInput);
    if(s!=null){ s.setOnDismissListener(null); s.dismiss(); }
    screen(null); report();
  }
  /**
   * Coalesces calls into one posted check, so a show followed by a dismiss in the same turn ends
   * with shown==null, equal to the old reported=false, and changed never runs.
   */
  private void report(){
    if(changed==null||reportQueued) return;
    reportQueued=true;
    main.post(()->{
      reportQueued=false;
      boolean now=shown!=null;
      if(!closed&&!stopped&&now!=reported){ reported=now; changed.run(); }
    });
  }
  private void reportCover(boolean effective,String reason){
    if(coverReported) return;
    coverReported=true;
    logCover("cover requested="+coverSetting+" effective="+effective
        +" reason="+reason);
  }
  private void logCover(String message){
    // CompanionNative.logCover returning true means it took the message; otherwise the message
    // goes to Log.i.
    if(source instanceof CompanionNative&&CompanionNative.logCover(message)) return;
    Log.i("TotkCompanion",message);
  }
  private void refreshCover(Display display){
    // Passes a panel count of 1 or 0, the display id or -1, and whether a cover start may begin
    // now.
    cover.refresh(display==null?0:1,
        display==null?-1:display.getDisplayId(),coverStartReady());
    if(coverRequested&&resumed&&display==null)
      reportCover(false,"no_builtin_second_panel");
  }
  private void refresh(){
    if(closed||stopped||displays==null||owner.isFinishing()||owner.isDestroyed()) return;
    Display target=builtInDisplay(displays,owner.getDisplay());
    // If the same display is still showing, only the cover state is updated and the Presentation
    // is kept.
    if(target!=null&&target.getDisplayId()==displayId&&shown!=null&&shown.isShowing()) {
      refreshCover(target); return;
    }
    // Any other case drops the old Presentation first; with no target, only the cover is
    // refreshed.
    dismiss(); if(target==null){ refreshCover(null); return; } refreshCover(target);
    Presentation p=new Presentation(owner,target){
      private boolean touching;
      @Override public boolean dispatchTouchEvent(MotionEvent ev){
        int action=ev.getActionMasked();
        if(action==MotionEvent.ACTION_DOWN){
          // Touch-down blocks automatic and cover returns until the gesture ends, and it lifts any
          // rapid-return block.
          touching=true; touchInProgress=true; resetAutoReturn();
          // The volatile field is read once, so a concurrent change cannot null it between the
          // check and the run.
          Runnable listener=touchListener;
          if(listener!=null) listener.run();
        }
        boolean consumed=super.dispatchTouchEvent(ev);
        // A cancel ends the touch and lets the cover recover, but it does not queue returnInput.
        if(action==MotionEvent.ACTION_CANCEL){
          touching=false; touchInProgress=false;
          if(coverRequested){
            main.post(coverRefresh); main.post(coverReturnInput);
          }
        }
        // Only an up that follows a down seen by this Presentation counts.
        if(touching&&action==MotionEvent.ACTION_UP){
          touching=false; touchInProgress=false;
          if(coverRequested){
            main.post(coverRefresh); main.post(coverReturnInput);
          }
          // The shown==this check skips stale Presentations that have already been replaced.
          if(shown==this&&isShowing()&&!returnQueued){
            returnQueued=true;
            // Return after this event has finished dispatching to the display.
            main.post(returnInput);
          }
        }
        return consumed;
      }
      @Override protected void onCreate(Bundle saved){
        super.onCreate(saved);
        immersive(getWindow(),true);
        CompanionScreen s=CompanionContent.create(getContext(),source,initialPage);
        // screen(s) starts the state pump for the new content.
        setContentView(s.view()); screen(s);
      }
    };
    // Handles dismissals that do not come from dismiss(), which removes this listener. It acts
    // only if p is still current, and then posts refresh to find a new target.
    p.setOnDismissListener(d->{ if(shown==p){ shown=null; displayId=-1; screen(null); cover.dismiss(); report(); if(!closed) main.post(this::refresh); } });
    // Set before show() so that touch handling's shown==this check matches.
    shown=p; displayId=target.getDisplayId();
    try {
      p.show();
      report();
    } catch(WindowManager.InvalidDisplayException e){
      // show() fails when the target display is gone; dismiss() resets all state.
      Log.w("TotkCompanion","Presentation display disappeared",e); dismiss();
    }
  }
  public void ownerTopResumed(boolean top){
    topResumed=top;
    main.removeCallbacks(autoReturnInput);
    if(top) returnRequested=false;
    else{
      long now=SystemClock.uptimeMillis();
      // Example: an auto return at 5000 followed by a loss of top at 5400 gives 400<1000, so the
      // count rises. A third rapid loss blocks auto returns until a resume or a touch-down resets
      // them.
      rapidAutoReturns=now-autoReturnedAt<1000L?rapidAutoReturns+1:0;
      if(rapidAutoReturns>=3) autoReturnBlocked=true;
      if(!autoReturnBlocked&&!touchInProgress)
        main.postDelayed(autoReturnInput,300L);
    }
    if(coverRequested&&top) main.post(coverRefresh);
  }
  private void resetAutoReturn(){
    main.removeCallbacks(autoReturnInput);
    rapidAutoReturns=0; autoReturnedAt=-1000L; autoReturnBlocked=false;
  }
  private boolean coverStartReady(){
    return resumed&&topResumed&&owner.hasWindowFocus()&&!touchInProgress&&
        !closed&&!stopped&&!owner.isFinishing()&&!owner.isDestroyed();
  }
  /**
   * Refuses while the owner is already top-resumed or within 250 ms of a previous request; for
   * example, a request at 10000 followed by one at 10200 gives 200<250, so the second is refused.
   */
  private boolean returnInputToOwner(){
    long now=SystemClock.uptimeMillis();
    if(closed||stopped||!resumed||topResumed||
        (returnRequested&&now-returnRequestedAt<250L)||
        !owner.hasWindowFocus()||owner.isFinishing()||
        owner.isDestroyed()) return false;
    return moveInputTaskToFront();
  }
  private void armCoverFocus(long token){
    coverFocusToken=token;
    // Recovery may only happen within one second of the start.
    coverFocusDeadline=SystemClock.uptimeMillis()+1000L;
    coverFocusTopSeen=false;
    logCover("cover recovery armed token="+token+" deadline_ms="+coverFocusDeadline);
  }
  private void cancelCoverFocus(String reason){
    long token=coverFocusToken; coverFocusToken=0L;
    if(token!=0L) logCover("cover recovery canceled token="+token+" reason="+reason);
  }
  private void coverTopResumedChanged(long token,boolean top){
    if(coverFocusToken!=token) return;
    // A top event for a stale token is dropped; top triggers a reclaim, and a loss before top is
    // ignored.
    if(top){ coverFocusTopSeen=true; main.post(()->reclaimAfterCover(token)); return; }
    // Cancel only after the cover has first held top-resumed and then lost it.
    if(coverFocusTopSeen) cancelCoverFocus("competing_top_resumed");
  }
  /**
   * Cancels when the owner is inactive or the deadline has passed. While a touch is active or the
   * cover is not yet top-resumed, it stays armed for a later callback. The token is cleared before
   * moving, so each start moves the task at most once.
   */
  private void reclaimAfterCover(long token){
    if(token==0L||token!=coverFocusToken) return;
    if(closed||stopped||!resumed||autoReturnBlocked||
        SystemClock.uptimeMillis()>coverFocusDeadline||
        owner.isFinishing()||owner.isDestroyed()||shown==null||
        !shown.isShowing()){
      cancelCoverFocus("inactive_or_expired"); return;
    }
    if(touchInProgress||!CoverActivity.isTopResumed(token)) return;
    coverFocusToken=0L;
    if(returnRequested&&SystemClock.uptimeMillis()-returnRequestedAt<250L){
      logCover("cover recovery token="+token+" result=coalesced"); return;
    }
    logCover("cover recovery token="+token+" result="+(moveInputTaskToFront()?"moved":"refused"));
  }
  private boolean moveInputTaskToFront(){
    try {
      // Caches the AppTask whose task id matches the owner's task.
      if(inputTask==null) {
        ActivityManager am=owner.getSystemService(ActivityManager.class);
        if(am==null) return false;
        for(ActivityManager.AppTask candidate:am.getAppTasks())
          if(candidate.getTaskInfo().taskId==owner.getTaskId()){ inputTask=candidate; break; }
      }
      if(inputTask==null) return false;
      ActivityManager.RecentTaskInfo info=inputTask.getTaskInfo();
      // Moves only if the cached task is still the owner's task with the owner's component on top.
      if(info.taskId!=owner.getTaskId()||!owner.getComponentName().equals(info.topActivity))
        return false;
      // The guard is set before moveToFront, and the catch clears it again.
      returnRequested=true; returnRequestedAt=SystemClock.uptimeMillis();
      inputTask.moveToFront(); return true;
    } catch(IllegalArgumentException|SecurityException e){
      // Release the guard so one refusal does not hold back later return requests.
      returnRequested=false;
      Log.w("TotkCompanion","Could not return controller focus to the owner task",e);
      return false;
    }
  }
  private boolean startCover(int display,long token){
    // Arming and prepare happen before startActivity. A RuntimeException cancels the armed token
    // and calls CoverActivity.cancel(token).
    Intent i=new Intent(owner,CoverActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
            Intent.FLAG_ACTIVITY_NO_ANIMATION)
        .putExtra(CoverActivity.EXTRA_TOKEN,token);
    try {
      ActivityManager am=owner.getSystemService(ActivityManager.class);
      // display is used as a display id here and as the launch display below.
      if(am==null||!am.isActivityStartAllowedOnDisplay(owner,display,i)){
        Log.w("TotkCompanion","cover refusal display="+display+" reason=start_not_allowed");
        logCover("cover refusal display="+display+" reason=start_not_allowed");
        reportCover(false,"start_not_allowed"); return false;
      }
      armCoverFocus(token);
      CoverActivity.prepare(display,token,new CoverActivity.Listener() {
        @Override public void topResumedChanged(long activeToken,boolean top){
          coverTopResumedChanged(activeToken,top);
        }
        @Override public void attached(){
          main.post(()->reclaimAfterCover(token));
        }
        @Override public void finished(long activeToken){
          if(coverFocusToken==activeToken) cancelCoverFocus("cover_finished");
          cover.ownerResumed(coverStartReady());
          cover.hostFinished(activeToken);
        }
        @Override public void refused(long activeToken){
          if(coverFocusToken==activeToken) cancelCoverFocus("start_refused");
          cover.startRefused(activeToken);
        }
      });
      owner.startActivity(i,ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle());
      logCover("cover "+(cover.isRestart()?"restart":"start")+
          " display="+display+" token="+token);
      reportCover(true,"start_accepted");
      // Also tries a reclaim right away, in case the cover is already top-resumed.
      main.post(()->reclaimAfterCover(token)); return true;
    } catch(RuntimeException e){
      if(coverFocusToken==token) cancelCoverFocus("start_exception");
      CoverActivity.cancel(token);
      Log.w("TotkCompanion","cover refusal display="+display+" reason=start_exception",e);
      logCover("cover refusal display="+display+" reason=start_exception error="+e);
      reportCover(false,"start_exception");
      return false;
    }
  }
  public boolean showing(){ return shown!=null; }
  /**
   * closed never resets, while stopped follows the owner's start and stop.
   */
  private boolean closed,stopped;
  /**
   * stateWords is a reused buffer that source.state fills on each tick.
   */
  private final long[] stateWords=new long[CompanionState.FIELDS]; private final CompanionState gameState=new CompanionState();
  /**
   * Both fields hold -1 until a first value arrives, so the first key and page are always
   * delivered.
   */
  private long stateKey=-1; private int publishedPage=-1;
  private final Runnable statePump=new Runnable(){
    @Override public void run(){
      CompanionScreen s=screen;
      if(s==null||closed) return;
      int page=s.page();
      if(page!=publishedPage){ publishedPage=page; source.page(page); }
      // A failed read or a rejected set clears the state, so the screen receives an empty state
      // rather than stale values.
      if(!source.state(stateWords)||!gameState.set(stateWords)) gameState.clear();
      long key=gameState.key();
      // The screen is only notified when the state key changes.
      if(key!=stateKey){ stateKey=key; s.onGameState(gameState); }
      main.postDelayed(this,STATE_MS);
    }
  };
  private void screen(CompanionScreen next){
    // Resetting stateKey means a new screen receives state on its first tick; on detach, the
    // source is sent page -1 only once.
    main.removeCallbacks(statePump); screen=next; stateKey=-1;
    if(next!=null) main.post(statePump);
    else if(publishedPage!=-1){ publishedPage=-1; source.page(-1); }
  }
  public void close(){
    // Sets closed first, so the dismiss() below leaves report's posted check and refresh inert;
    // this handler's pending work is dropped.
    closed=true; cover.close(); main.removeCallbacksAndMessages(null);
    owner.unregisterActivityLifecycleCallbacks(lifecycle);
    if(coverRequested) owner.unregisterActivityLifecycleCallbacks(coverLifecycle);
    if(coverRequested){
      ViewTreeObserver observer=owner.getWindow().getDecorView().getViewTreeObserver();
      // The observer may have died, and removing from a dead one throws.
      if(observer.isAlive())
        observer.removeOnWindowFocusChangeListener(coverWindowFocus);
    }
    if(displays!=null) displays.unregisterDisplayListener(this); dismiss();
  }
  @Override public void onDisplayAdded(int id){ refresh(); }
  /**
   * Losing the current display dismisses the Presentation, and refresh then picks a new target;
   * events on other displays also trigger refresh.
   */
  @Override public void onDisplayRemoved(int id){ if(id==displayId) dismiss(); refresh(); }
  @Override public void onDisplayChanged(int id){ if(id==displayId) dismiss(); refresh(); }
}
