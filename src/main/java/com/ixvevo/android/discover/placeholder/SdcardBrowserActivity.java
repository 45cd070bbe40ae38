/*
 * Debug screen that lists the subdirectories of a path under external storage and lets the user
 * either descend into one or open it as a folio when it holds a Folio.xml. The path lives in one
 * static field shared by every instance. Typing in the text box, tapping a non-folio row or
 * pressing BACK all end by rewriting the box, and its watcher calls setBaseDirectory to rebuild
 * the sorted list and refresh the adapter. The list view, its adapter and the header layout are
 * inner classes that read the activity's list directly.
 */
package com.ixvevo.android.discover.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.FolioOpenController;
import com.ixvevo.android.discover.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity {

  /**
   * Static, so the last browsed path survives the activity being closed and reopened in the same
   * process.
   */
  private static String _baseDirectory = "/";

  @Inject TrackerService _trackerService;
  @Inject FolioOpenController _folioOpenController;

  private List<File> _folioDirectories = null;
  private Object _dataHandle = new Object();
  private FolioListView _listView = null;
  private FolioListAdapter _adapter = null;
  private FolioListLayout _view = null;

  private EditText _edit = null;
  private Button _backButton = null;

  public SdcardBrowserActivity() {
    super();
    // Fills the @Inject fields from the application graph before onCreate runs.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // The adapter must exist before setBaseDirectory, because that method calls
    // notifyDataSetChanged on it.
    _adapter = new FolioListAdapter();
    setBaseDirectory(_baseDirectory);
    _listView = new FolioListView(this);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    _listView.setLayoutParams(params);
    _view = new FolioListLayout(this);
    _listView.setAdapter(_adapter);
    _view.addView(_listView);
    setContentView(_view);

    // _edit is created only inside the FolioListLayout constructor, so this line must follow it;
    // it moves the cursor to the end of the starting path.
    _edit.setSelection(_edit.getText().length());
  }

  public void setBaseDirectory(String baseDirectory) {
    _baseDirectory = baseDirectory;
    buildDirectoryList();
    _adapter.notifyDataSetChanged();
  }

  private void buildDirectoryList() {
    synchronized (_dataHandle) {
      File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);
      // When the path is missing or is not a directory, or when it cannot be listed, the previous
      // list is kept unchanged and only a log line is written.
      if (f.exists()) {
        if (f.isDirectory()) {
          // scan the folder...
          File[] files = f.listFiles();
          if (files != null) {
            _folioDirectories = new ArrayList<File>();
            for (File dir : files) {
              if (dir != null && dir.isDirectory()) {
                _folioDirectories.add(dir);
              }
            }
            // Sorted by File's natural ordering, which compares path names, so rows appear in path
            // order.
            Collections.sort(_folioDirectories);
          }
        } else {
          DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", f);
        }
      } else {
        DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", f);
      }
    }
  }

  public void onFileSelected(File folder) {
    boolean looksLikeFolio = false;

    File[] files = folder.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f != null) {
          // The name match ignores case, so folio.xml also counts; the loop keeps scanning after a
          // match.
          if ("Folio.xml".compareToIgnoreCase(f.getName()) == 0) {
            looksLikeFolio = true;
          }
        }
      }
    }
    if (looksLikeFolio) {
      _folioOpenController.openFolio(folder);
    } else {
      // Strips the storage root so the box shows a relative path, e.g. with root /sdcard,
      // /sdcard/books/a becomes /books/a. Setting the text fires the watcher, which then moves the
      // list into that folder.
      String path = folder.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
      _edit.setText(path);
    }
  }

  public class FolioListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return (_folioDirectories == null) ? 0 : _folioDirectories.size();
    }

    @Override
    public File getItem(int position) {
      return (_folioDirectories != null && (position >= 0) && position < _folioDirectories.size()) ? _folioDirectories.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
      // A fresh TextView is built on every call and convertView is ignored; an out-of-range
      // position returns null.
      TextView tv = null;
      if (_folioDirectories != null && (position >= 0) && position < _folioDirectories.size()) {
        tv = new TextView(viewGroup.getContext());
        tv.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
        File file = getItem(position);
        if (file != null) {
          tv.setText(file.getName());
          // Rows whose folder holds a file named exactly Folio.xml are shown green.
          File folioFile = new File(file.getAbsoluteFile() + "/Folio.xml");
          if (folioFile != null && folioFile.isFile()) {
            tv.setBackgroundColor(Color.GREEN);
          }
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setPadding(0, 20, 0, 20);
      }
      return tv;
    }
  }

  public class FolioListView extends ListView {

    public FolioListView(Context context) {
      super(context);
      init();
    }

    private void init() {
      this.setOnItemClickListener(new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if (_folioDirectories != null && (position >= 0) && position < _folioDirectories.size()) {
            onFileSelected(_folioDirectories.get(position));
          }
        }
      });
    }

  }

  public class FolioListLayout extends LinearLayout {

    public FolioListLayout(Context context) {
      super(context);
      init();
    }

    private void init() {
      setOrientation(VERTICAL);
      setLayoutParams(new AbsListView.LayoutParams(
          AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

      LinearLayout linearLayout = new LinearLayout(getContext());
      linearLayout.setOrientation(HORIZONTAL);
      linearLayout.setLayoutParams(new AbsListView.LayoutParams(
          AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
      linearLayout.setPadding(0, 20, 0, 20);

      _edit = new EditText(getContext());
      _edit.setBackgroundColor(Color.LTGRAY);
      // The text is set before the watcher is attached, so this first value does not rebuild the
      // list.
      _edit.setText(_baseDirectory);
      _edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      _edit.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int position, int before, int after) {
        }

        @Override
        public void beforeTextChanged(CharSequence text, int position, int before, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
          if (editable != null) {
            // Every edit, whether typed or set from code, rebuilds the listing from the new text;
            // the cursor is then pushed back to the end.
            setBaseDirectory(editable.toString());

            _edit.setSelection(_edit.getText().length());
          }
        }
      });

      _backButton = new Button(getContext());
      _backButton.setText("BACK");
      _backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      _backButton.setPadding(0, 20, 0, 20);
      _backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (_baseDirectory != null) {
            // find the last slash...
            int lastSlash = _baseDirectory.lastIndexOf('/');
            if (lastSlash > 0) {
              // truncate the text...
              String newText = null;
              if (lastSlash >= _baseDirectory.length() - 1) {
                newText = _baseDirectory.substring(0, lastSlash);
                newText = (newText.lastIndexOf('/') >= 0) ? newText.substring(0, newText.lastIndexOf('/')) : "/";
              } else {
                newText = _baseDirectory.substring(0, lastSlash);
              }
              _edit.setText(newText);
            } else {
              _edit.setText("/");
            }
          }
        }
      });

      linearLayout.addView(_backButton);
      linearLayout.addView(_edit);

      addView(linearLayout);
    }

  }

}
