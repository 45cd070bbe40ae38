/*
 * Builds the sorted, filtered list of folios shown in the library and dispatches _changedSignal
 * whenever that list changes. The constructor subscribes to the operation manager's add signal and
 * to the model's changed signal. When the model's current state-changing operation becomes a
 * LibraryUpdate or SignOut, a one-shot handler on its work-done signal runs a rebuild on the
 * background executor if the operation ended without a throwable. updateDisplayableFolios copies
 * the model's folios under the model's lock, drops the hidden or non-matching ones and sorts the
 * rest. It swaps the result in under this object's lock only when it differs from the current
 * list.
 */
package com.ixvevo.android.discover.library.model;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.operation.FolioArchive;
import com.ixvevo.android.discover.library.operation.FolioDownload;
import com.ixvevo.android.discover.library.operation.FolioDownloadProgress;
import com.ixvevo.android.discover.library.operation.LibraryUpdate;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationManager;
import com.ixvevo.android.discover.library.operation.SignOut;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal.Handler;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.signal.SignalFactory.SignalImpl;
import com.ixvevo.android.discover.utils.RenditionUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {

  @Inject LibraryModel _libraryModel;

  @Inject BackgroundExecutor _executor;

  @Inject RenditionUtils _renditionUtils;

  @Inject SettingsService _settingsService;

  @Inject OperationManager _operationManager;

  /**
   * Volatile so getDisplayableFolios sees the latest list from the executor thread without
   * locking; it stays null until the first rebuild finishes.
   */
  private volatile List<Folio> _displayableFolios = null;

  /**
   * Read and written only through the synchronized accessors; null or empty means every folio
   * passes the text filter.
   */
  private String _filterConstraint = null;

  private final Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
      new Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> payload) {
          for (PropertyChange<LibraryModel> propertyChange : payload) {
            // Only changes to the current state-changing operation matter here; other property
            // changes in the same batch are ignored.
            if (propertyChange.getPropertyName().equals("currentStateChangingOperation")) {
              Operation operation = _libraryModel.getCurrentStateChangingOperation();
              // A null operation fails both instanceof checks, so clearing the operation attaches
              // nothing.
              if (operation instanceof LibraryUpdate || operation instanceof SignOut) {
                // addOnce means each update or sign-out triggers at most one rebuild when its work
                // is done.
                operation.getWorkDoneSignal().addOnce(_updateDoneHandler);
              }
            }
          }
        }
      };

  private final Handler<Operation<Void>> _updateDoneHandler = new Handler<Operation<Void>>() {
    @Override
    public void onDispatch(Operation<Void> payload) {
      // A failed update or sign-out leaves the displayed list as it was.
      if (payload.getThrowable() == null) {
        updateDisplayableFoliosAsync();
      }
    }
  };

  private final Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler =
      new Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> payload) {
        }
      };

  private final Handler<Operation<Void>> _folioArchiveDoneHandler =
      new Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> payload) {
        }
      };

  private final Handler<List<Operation<?>>> _operationAddedHandler = new Handler<List<Operation<?>>>() {

    @Override
    public void onDispatch(List<Operation<?>> payload) {
      // Only the first operation in the added batch is inspected.
      Operation<?> operation = payload.get(0);
      if (operation != null) {
        if (operation instanceof FolioDownload) {
          FolioDownload download = ((FolioDownload) operation);
          download.getRemovedSignal().add(_folioDownloadDoneHandler);
        } else if (operation instanceof FolioArchive) {
          FolioArchive archive = ((FolioArchive) operation);
          archive.getRemovedSignal().add(_folioArchiveDoneHandler);
        }
      }
    }
  };

  /**
   * Orders folios newest date first, then by magazine title, then by folio number, then stage
   * folios before non-stage ones.
   */
  public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
    @Override
    public int compare(Folio left, Folio right) {
      Date leftDate = left.getDate();
      Date rightDate = right.getDate();
      int dateCheck;
      if (leftDate == null && rightDate == null) {
        dateCheck = 0;
      } else if (leftDate == null) {
        // A folio with no date sorts before any dated folio.
        dateCheck = -1;
      } else if (rightDate == null) {
        dateCheck = 1;
      } else {
        // Negated so later dates come first: a later left date gives compareTo above zero, and
        // negating it puts left ahead.
        dateCheck = -leftDate.compareTo(rightDate);
      }
      if (dateCheck == 0) {
        String leftMagazineTitle = left.getMagazineTitle();
        String rightMagazineTitle = right.getMagazineTitle();
        int magazineTitleCheck;
        if (leftMagazineTitle == null && rightMagazineTitle == null) {
          magazineTitleCheck = 0;
        } else if (leftMagazineTitle == null) {
          magazineTitleCheck = -1;
        } else if (rightMagazineTitle == null) {
          magazineTitleCheck = 1;
        } else {
          // Titles compare case-insensitively, so "news" and "News" fall through to the folio
          // number check.
          magazineTitleCheck = leftMagazineTitle.compareToIgnoreCase(rightMagazineTitle);
        }
        if (magazineTitleCheck == 0) {
          String leftFolioNumber = left.getFolioNumber();
          String rightFolioNumber = right.getFolioNumber();
          int folioNumberCheck;
          if (leftFolioNumber == null && rightFolioNumber == null) {
            folioNumberCheck = 0;
          } else if (leftFolioNumber == null) {
            folioNumberCheck = -1;
          } else if (rightFolioNumber == null) {
            folioNumberCheck = 1;
          } else {
            // Numbers compare as text, so "10" sorts before "9".
            folioNumberCheck = leftFolioNumber.compareToIgnoreCase(rightFolioNumber);
          }
          if (folioNumberCheck == 0) {
            Boolean leftStageness = left.isStage();
            Boolean rightStageness = right.isStage();
            // Boolean true ranks above false, so with the operands reversed a stage left folio and
            // a non-stage right one give false.compareTo(true) = -1, putting the stage folio
            // first.
            return rightStageness.compareTo(leftStageness);
          } else {
            return folioNumberCheck;
          }
        } else {
          return magazineTitleCheck;
        }
      } else {
        return dateCheck;
      }
    }
  };

  private final SignalImpl<Void> _changedSignal;

  @Inject
  public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) {
    // Must run before the next line, which reads the injected _operationManager.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
    _changedSignal = signalFactory.createSignal();
    // The handler registered here reads the model through the injected _libraryModel field, not
    // through this parameter.
    libraryModel.getChangedSignal().add(_changeHandler);
  }

  public SignalImpl<Void> getChangedSignal() {
    return _changedSignal;
  }

  /**
   * Runs the rebuild on the background executor, so the caller returns before the list or signal
   * changes.
   */
  public void updateDisplayableFoliosAsync() {
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        updateDisplayableFolios();
      }
    });
  }

  public void updateDisplayableFolios() {
    // Read once, so every folio in this pass is checked against the same filter even if it changes
    // meanwhile.
    String filterConstraint = getFilterConstraint();
    // Copied into a new list, under the model lock that guards its changes, so removing entries
    // never touches the model's own map.
    List<Folio> folios;
    synchronized (_libraryModel) {
      folios = new ArrayList<Folio>(_libraryModel.getFolios().values());
    }
    Iterator<Folio> folioIterator = folios.iterator();
    while (folioIterator.hasNext()) {
      Folio folio = folioIterator.next();
      // In this mode a folio stays only if it is free or viewable and it matches the filter text.
      if (_settingsService.isAdobeContentViewer()) {
        if (!folio.isFree() && !folio.isViewable() || !folioMatchesConstraint(folio, filterConstraint)) {
          folioIterator.remove();
        }
      } else {
        // Otherwise a folio stays if it is viewable, has an operation in progress, is free, or has
        // a non-empty entitlement type or price, and it also matches the filter text.
        if (folio.isViewable()
            || folio.getCurrentStateChangingOperation() != null
            || folio.isFree()
            || !Strings.isNullOrEmpty(folio.getEntitlementType())
            || !Strings.isNullOrEmpty(folio.getPrice())) {
          if (!folioMatchesConstraint(folio, filterConstraint)) {
            folioIterator.remove();
          }
        } else {
          folioIterator.remove();
        }
      }
    }
    Collections.sort(folios, _folioComparator);
    boolean changed = false;
    synchronized (this) {
      // List equality compares elements in order, so a change in order alone also counts as a
      // change; the first rebuild always counts because the old list is null.
      if (!folios.equals(_displayableFolios)) {
        _displayableFolios = folios;
        changed = true;
      }
    }
    if (changed) {
      // Dispatched outside the lock so listeners cannot block other callers of this object's
      // synchronized methods.
      _changedSignal.dispatch(null);
    }
  }

  /**
   * Returns the shared list itself, and null before the first rebuild.
   */
  public List<Folio> getDisplayableFolios() {
    return _displayableFolios;
  }

  /**
   * Case-insensitive substring match against magazine title, folio number or product id; for
   * example, "vol" matches a title "Volume 3". A null field never matches.
   */
  private boolean folioMatchesConstraint(Folio folio, CharSequence filterConstraint) {
    boolean matchesConstraint = true;
    if (filterConstraint != null && filterConstraint.length() != 0) {
      boolean titleFilterMatch = false;
      boolean productIdFilterMatch = false;
      boolean folioNumberFilterMatch = false;
      filterConstraint = filterConstraint.toString().toUpperCase();
      String magazineTitle = folio.getMagazineTitle();
      if (magazineTitle != null && magazineTitle.toUpperCase().contains(filterConstraint)) {
        titleFilterMatch = true;
      }
      String folioNumber = folio.getFolioNumber();
      if (folioNumber != null && folioNumber.toUpperCase().contains(filterConstraint)) {
        folioNumberFilterMatch = true;
      }
      String productId = folio.getProductId();
      if (productId != null && productId.toUpperCase().contains(filterConstraint)) {
        productIdFilterMatch = true;
      }
      if (!titleFilterMatch && !productIdFilterMatch && !folioNumberFilterMatch) {
        matchesConstraint = false;
      }
    }
    return matchesConstraint;
  }

  public synchronized void setFilterConstraint(String filterConstraint) {
    _filterConstraint = filterConstraint;
  }

  public synchronized String getFilterConstraint() {
    return _filterConstraint;
  }
}
