/*
 * Turns a parsed overlay action tree into Runnables: createTaskForAction dispatches on the
 * action's class and builds one task per node, recursing through groups so that a sequence or
 * parallel group holds the tasks of its children. Children of a group are built as blocking, so a
 * simple child action waits on a BlockingDelegate until its target reports done or cancel, while a
 * top-level simple action returns as soon as executeAction does. A cancel, an interrupt or a
 * broken wait surfaces as CancellationException, which the group tasks catch to stop looping. Link
 * actions are handled on the UI thread and tracked before navigation.
 */
package com.ixvevo.android.discover.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.analytics.UrlDestination;
import com.ixvevo.android.discover.content.overlays.IOverlayView;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.BaseOverlayAction;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OpenLinkAction;
import com.ixvevo.android.discover.foliomodel.OverlayAction;
import com.ixvevo.android.discover.foliomodel.OverlayActionGroup;
import com.ixvevo.android.discover.foliomodel.SleepOverlayAction;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OverlayActionTasks {
  /**
   * Dispatch order matters: OpenLinkAction is tested before OverlayAction, so an action that is
   * both becomes a link task. forcePrepare only reaches SimpleActionTask, where it selects the
   * blocking delegate. An unsupported class, a null action, or a group whose type is neither
   * PARALLEL nor SEQUENCE yields null after a debug log.
   */
  private static Runnable internalCreateTaskForAction(final BaseOverlayAction action, final IOverlayView sender,
      String event,
      OnEventOverlayBinding.Type eventType,
      OverlayBindingActionService bindingService,
      final boolean forcePrepare) {
    Runnable retVal = null;
    if (action instanceof OverlayActionGroup) {
      OverlayActionGroup group = (OverlayActionGroup) action;
      if (group.type == OverlayActionGroup.Type.PARALLEL) {
        // A parallel group with exactly one child is unwrapped into that child's task and keeps
        // the caller's forcePrepare, so a lone child at top level runs without blocking.
        if (group.actions == null || group.actions.size() != 1) {
          retVal = new ParallelActionTask(group, sender, event, eventType, bindingService);
        }
        else {
          retVal = internalCreateTaskForAction(group.actions.get(0), sender, event, eventType,
              bindingService, forcePrepare);
        }
      }
      else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
        retVal = new SequenceActionTask(group, sender, event, eventType, bindingService);
      }
    }
    else if (action instanceof SleepOverlayAction) {
      SleepOverlayAction sleep = (SleepOverlayAction) action;
      // A loop count of zero or less counts as one pass; for example 250 ms with loopCount 4
      // sleeps 1000 ms in a single call.
      int loopCount = sleep.loopCount > 0 ? sleep.loopCount : 1;
      retVal = new SleepActionTask(sleep.timeInMs * loopCount);
    }
    else if (action instanceof OpenLinkAction) {
      // The event string is what the link task later reports to the tracker as the overlay id.
      retVal = new OpenLinkActionTask((OpenLinkAction) action, event);
    }
    else if (action instanceof OverlayAction) {
      retVal = new SimpleActionTask((OverlayAction) action, sender, eventType,
          bindingService, forcePrepare);
    }
    if (retVal == null) {
      DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s",
          action != null ? action.getClass().getName() : "null");
    }
    return retVal;
  }

  public static Runnable createTaskForAction(final BaseOverlayAction action, final IOverlayView sender,
      String event,
      OnEventOverlayBinding.Type eventType,
      OverlayBindingActionService bindingService) {
    // Entry point for a top-level action, which is never built as blocking.
    return internalCreateTaskForAction(action, sender, event, eventType, bindingService, false);
  }

  private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {

    void await();
    boolean isCanceled();
  }

  public static class OpenLinkActionTask implements Runnable {
    @Inject NavigationController _navigationController;
    @Inject TrackerService _trackerService;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject FileUtils _fileUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    private final Uri _uri;
    private final boolean _openInApp;
    private final boolean _requestConfirmation;
    private final String _overlayId;

    OpenLinkActionTask(OpenLinkAction action, String overlayId) {
      // Injection has to come first because the relative-path branch below reads _fileUtils and
      // _folioViewModel.
      MainApplication.getApplication().getApplicationGraph().inject(this);

      if (action.uri != null && action.uri.getScheme() == null) {
        // This is a relative file path, so we need to update the link to have the file scheme.
        File resources = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
        String path = action.uri.getPath().replaceFirst("HTMLResources", "file://" + resources.getAbsolutePath());
        _uri = Uri.parse(path);
      } else {
        _uri = action.uri;
      }

      _openInApp = action.openInApp;
      _requestConfirmation = action.requestConfirmation;
      _overlayId = overlayId;
    }

    @Override
    public void run() {
      // Everything below runs inside the Runnable given to runOnUiThread, including the
      // confirmation dialog, which Android requires to be shown from the UI thread.
      _threadUtils.runOnUiThread(new Runnable() {
        @Override public void run() {
          String scheme = _uri != null ? _uri.getScheme() : null;
          if (scheme == null) {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
          } else if (scheme.equalsIgnoreCase("navto")) {
            _trackerService.trackFolioOverlayStartedAtCurrentPosition(
                _overlayId, OverlayType.HYPERLINK);
            _navigationController.handleNavToUri(_uri);
          } else if (scheme.equalsIgnoreCase("goto")) {
            _trackerService.trackFolioOverlayStartedAtCurrentPosition(
                _overlayId, OverlayType.HYPERLINK);
            _navigationController.handleGoToUri(_uri);
          } else {
            _trackerService.trackFolioOverlayStartedAtCurrentPosition(
                _overlayId, OverlayType.HYPERLINK);
            // Every other scheme is recorded as an overlay start. Links that UriUtils treats as
            // http are also logged as URL clicks headed for the device browser.
            if (UriUtils.isHttpUri(_uri)) {
              _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                  _overlayId, OverlayType.HYPERLINK);
            }

            // The dialog appears only for external links that ask for confirmation. Choosing no
            // just closes it, so nothing is opened. Without a current activity the link is dropped
            // with an error log.
            if (_openInApp || !_requestConfirmation) {
              openUri();
            } else {
              Activity currentActivity = MainApplication.getCurrentActivity();
              if (currentActivity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.leaving_app);
                builder.setMessage(R.string.force_external_link);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    openUri();
                  }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.create().show();
              } else {
                DpsLog.e(DpsLogCategory.ACTIVITY,
                    "Cannot show external link dialog because the currentActivity is null");
              }
            }
          }
        }
      });
    }

    private void openUri() {
      _navigationController.handleUri(_uri, _openInApp);
    }
  }

  private static class SimpleActionTask implements Runnable {
    private final OverlayAction _action;
    private final IOverlayView _sender;
    /**
     * True for children of a group; it makes run wait until the target finishes.
     */
    private final boolean _forGroup;
    private final OnEventOverlayBinding.Type _event;
    private final OverlayBindingActionService _bindingService;

    SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type type,
        OverlayBindingActionService bindingService, boolean forGroup) {
      _bindingService = bindingService;
      _action = action;
      _sender = sender;
      _forGroup = forGroup;
      _event = type;
    }

    @Override
    public void run() {
      IOverlayActionTarget target = resolveTarget();
      if (target != null) {
        invokeActionOnTarget(target);
      }
    }

    /**
     * A BlockingDelegate makes await hold this thread until the target calls done or cancel, which
     * keeps a sequence from starting its next step early. A cancel is rethrown as
     * CancellationException so that the enclosing group stops. With NonBlockingDelegate, await
     * returns at once and isCanceled is false.
     */
    private void invokeActionOnTarget(IOverlayActionTarget target) {
      ActionTaskDelegate delegate = null;
      if (_forGroup) {
        delegate = new BlockingDelegate();
      }
      else {
        delegate = new NonBlockingDelegate();
      }
      target.executeAction(_action, delegate, _event);
      delegate.await();
      if (delegate.isCanceled()) {
        throw new CancellationException();
      }
    }

    private IOverlayActionTarget resolveTarget() {
      IOverlayActionTarget target = null;
      // An explicit target id is looked up in the sender's article. If that view is missing or is
      // not an action target, nothing runs, and there is no fallback to the sender. Without an
      // article or a target id, the sender acts on itself when it can.
      if (_sender.getArticle() != null && _action.target != null) {
        View v = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
        if (v instanceof IOverlayActionTarget) {
          target = (IOverlayActionTarget) v;
        }
      }
      else if (_sender instanceof IOverlayActionTarget) {
        target = (IOverlayActionTarget) _sender;
      }
      return target;
    }
  }

  private static class SleepActionTask implements Runnable {
    private int _timeInMs;

    SleepActionTask(int timeInMs) {
      _timeInMs = timeInMs;
    }

    @Override
    public void run() {
      try {
        // An interrupt ends the sleep as a cancel, which stops any group running this task.
        Thread.sleep(_timeInMs);
      }
      catch (InterruptedException e) {
        throw new CancellationException();
      }
    }
  }

  private static class SequenceActionTask implements Runnable {
    private final OverlayActionGroup _group;
    private final List<Runnable> _tasks = new ArrayList<Runnable>();

    SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String event,
        OnEventOverlayBinding.Type eventType,
        OverlayBindingActionService bindingService) {
      _group = group;
      for (BaseOverlayAction action : _group.actions) {
        // Children are built as blocking, so each step finishes before the next begins;
        // unsupported actions yield null and are dropped.
        Runnable task = internalCreateTaskForAction(action, sender, event, eventType, bindingService, true);
        if (task != null) {
          _tasks.add(task);
        }        
      }
    }

    @Override
    public void run() {
      if (!_tasks.isEmpty()) {
        try {
          // loopCount 2 with children A and B runs A, B, A, B. A count of zero runs nothing, and a
          // negative count repeats until a child cancels.
          if (_group.loopCount >= 0) {
            for (int i = _group.loopCount; i > 0; i--) {
              runActions();
            }
          }
          else {
            while (true) {
              runActions();
            }
          }
        }
        catch (CancellationException ex) {
          // no-op and end the thread.
        }
      }
      // Reached after normal completion, after a cancel, or at once when no child task was built.
      DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
    }

    private void runActions() throws CancellationException {
      for (Runnable t : _tasks) {
        t.run();
      }
    }

  }

  /**
   * Each pass hands every child to the background executor. With a non-negative loop count a pass
   * does not wait, so passes can overlap and a child's CancellationException is raised on an
   * executor thread, not here. With a negative loop count each pass waits for its children, and a
   * child's cancel ends the loop.
   */
  public static class ParallelActionTask implements Runnable {

    private final OverlayActionGroup _group;
    private final List<Runnable> _tasks = new ArrayList<Runnable>();

    @Inject BackgroundExecutor _backgroundExecutor;

    ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String event,
        OnEventOverlayBinding.Type eventType,
        OverlayBindingActionService bindingService) {
      // Injection comes before run, so _backgroundExecutor is set by the time passes are
      // submitted.
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _group = group;
      // Children are built as blocking, so each executor thread stays on its child until the
      // target finishes.
      for (BaseOverlayAction action : _group.actions) {
        Runnable task =
            internalCreateTaskForAction(action, sender, event, eventType, bindingService, true);
        if (task != null) {
          _tasks.add(task);
        }
      }
    }

    @Override
    public void run() {
      if (!_tasks.isEmpty()) {
        try {
          if (_group.loopCount >= 0) {
            for (int i = _group.loopCount; i > 0; i--) {
              runActions();
            }
          }
          else {
            while (true) {
              runActionsAndWait();
            }
          }
        }
        catch (CancellationException ex) {
          // no-op and end the thread.
        }
      }
      DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
    }

    private void runActions() throws CancellationException {

      for (final Runnable t : _tasks) {
        _backgroundExecutor.execute(new Runnable() {
          @Override public void run() {
            t.run();
          }
        });
      }
    }

    private void runActionsAndWait() throws CancellationException {
      // The latch starts at the number of children, which run guarantees is at least one. The
      // finally block counts down even when a child throws, so a failing child still releases its
      // share of the wait.
      final CountDownLatch finished = new CountDownLatch(_tasks.size());
      final AtomicBoolean canceled = new AtomicBoolean(false);
      for (final Runnable t : _tasks) {
        _backgroundExecutor.execute(new Runnable() {
          @Override public void run() {
            try {
              t.run();
            }
            catch (CancellationException ex) {
              // The cancel is recorded rather than thrown here, because throwing would only end
              // the executor thread. It is rethrown on the calling thread after every child has
              // finished.
              canceled.set(true);
            }
            finally {
              finished.countDown();
            }
          }
        });
      }
      try {
        finished.await();
      }
      catch (InterruptedException ex) {
        throw new CancellationException();
      }
      if (canceled.get()) {
        throw new CancellationException();
      }
    }
  }

  /**
   * Used for a top-level simple action. await returns at once and no cancel is ever reported, so
   * the target's later done or cancel calls have no effect.
   */
  private static final class NonBlockingDelegate implements ActionTaskDelegate {

    @Override
    public void done() {
    }

    @Override
    public void await() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isCanceled() {
      return false;
    }
  }

  /**
   * Used for children of a group. Whichever of done or cancel comes first releases the single
   * waiter; later calls change nothing, because the latch is already at zero.
   */
  private static final class BlockingDelegate implements ActionTaskDelegate {
    private final CountDownLatch _doneLatch = new CountDownLatch(1);
    private volatile boolean _canceled = false;

    @Override
    public void done() {
      _doneLatch.countDown();
    }

    @Override
    public void await() {
      try {
        _doneLatch.await();
      }
      catch (InterruptedException ex) {
        throw new CancellationException();
      }
    }

    @Override
    public void cancel() {
      // The flag is set before the latch opens and under the same lock as isCanceled, so a thread
      // returning from await sees the cancel.
      synchronized (this) {
        _canceled = true;
        _doneLatch.countDown();
      }
    }

    @Override
    public synchronized boolean isCanceled() {
      return _canceled;
    }

  }
}
