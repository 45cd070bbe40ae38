/*
 * Shows a dialog that lists the device's storage locations and saves the user's pick through
 * StorageUtils. Dependencies are injected in the constructor, so they are ready before any
 * lifecycle callback runs. The location lookup runs on the background executor, and the result is
 * handed to the list adapter on the UI thread. The list is reloaded when the activity is created
 * and again each time the storage-changed signal fires. Rows for locations that cannot be written
 * are dimmed and disabled, so only writable locations can be chosen.
 */
package com.ixvevo.android.discover.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.PreferencesService;
import com.ixvevo.android.discover.utils.StorageLocation;
import com.ixvevo.android.discover.utils.StorageUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    // Injected dependencies
    @Inject
    BackgroundExecutor _executor;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    PreferencesService _preferencesService;
    
    /**
     * Registered on the storage-changed signal in onCreate, so a volume being added or removed
     * reloads the list while the dialog is open.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override public void onDispatch(final Void event)
        {
            refreshUi();
        }
    };
    
    /**
     * Stays null until the first background lookup finishes. It is only assigned on the UI thread
     * inside refreshUi, and the adapter reports zero rows while it is null.
     */
    private List<StorageLocation> _locations;
    
    /**
     * Injection happens here rather than in onCreate, so the injected fields are already set when
     * onCreate adds the handler. This requires the application graph to exist before the fragment
     * is constructed.
     */
    public StorageSelectorFragment()
    {
        // Instruct Dagger to inject whatever is annotated in this class
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Listen for storage changes (eg. plugged in / removed USB storage)
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // Loads the first list. The background task needs getActivity() to post its result back,
        // and by this point it returns the host activity.
        refreshUi();
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because AlertDialog.Builder.setView attaches the list itself.
        final ListView listView = (ListView)inflater.inflate(R.layout.storage_selector_list, null);
        // The adapter reports zero rows at first, so the dialog opens empty until refreshUi posts
        // the first result.
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);
        
        // Construct dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_select_storage_location);
        builder.setView(listView);
        
        // Make dialog cancelable by pressing outside the dialog
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }
    
    /**
     * Only writable rows reach here, because the adapter's isEnabled turns off clicks on the
     * others. Internal storage is saved as a null volume id and null capacity. Any other location
     * saves its volume id and its total bytes.
     */
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // Persist newly selected storage
        
        final StorageLocation location = (StorageLocation)_storageAdapter.getItem(position);

        if (location.isInternal())
        {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else
        {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }
        
        // Closes the dialog right after the choice is saved; there is no separate confirm step.
        dismiss();
    }
    
    /**
     * Each call schedules one lookup. If calls overlap, each one posts its own result, and the
     * result posted last is what the list shows.
     */
    private void refreshUi()
    {
        // The location lookup runs on the executor. Storing the result and the adapter notification
        // are posted to the UI thread, since ListView expects data changes to be announced there.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // This may touch storage, which is why it runs on the executor and not on the UI
                // thread.
                final List<StorageLocation> locations = _storageUtils.getLocations();
                
                // Fragment could have been detached while we were working
                if (isAdded() == false)
                    return;
                
                // The fragment can still detach between the isAdded check and this call, so a null
                // activity ends the task without posting anything.
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // The list is replaced and the change announced in the same UI-thread
                        // step, so the ListView never sees a new count without a notification.
                        _locations = locations;
                        _storageAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
    
    /**
     * Keeps the row's child views on the row through setTag, so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder
    {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }
    
    BaseAdapter _storageAdapter = new BaseAdapter()
    {
        public long getItemId(int position)
        {
            return position;
        }
    
        public Object getItem(int position)
        {
            return _locations.get(position);
        }
    
        public int getCount()
        {
            // Returning zero while no result has arrived keeps getView and getItem from being
            // called on a null list.
            return (_locations == null ? 0 : _locations.size());
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            final ViewHolder viewHolder;
            
            if (convertView == null)
            {
                // View does not exist, inflate from xml
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.storage_selector_list_item, parent, false);
                
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView)convertView.findViewById(R.id.titleview);
                viewHolder.sizeView = (TextView)convertView.findViewById(R.id.sizeview);
                viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.radiobutton);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            
            final StorageLocation location = (StorageLocation)getItem(position);
        
            // Name
            if (location.isInternal())
                viewHolder.titleView.setText(R.string.title_internal_storage);
            else
                viewHolder.titleView.setText(String.format(getResources().getString(R.string.title_external_storage), _fileUtils.getReadableFileSize(location.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
                
            // Free space
            if (location.canWrite())
            {
                viewHolder.sizeView.setText(String.format(getResources().getString(R.string.title_free_space_x), _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                // The alpha is reset because a recycled row may still be at 0.4 from an unwritable
                // location.
                convertView.setAlpha(1.0f);
            }
            else
            {
                // Notify that is cannot be written to (eg. read-only storage)
                viewHolder.sizeView.setText(getResources().getString(R.string.title_unwritable));
                convertView.setAlpha(0.4f);
            }
            
            // Selection
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
                viewHolder.radioButton.setChecked(true);
            else
                viewHolder.radioButton.setChecked(false);
            
            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            final StorageLocation location = (StorageLocation)getItem(position);
            
            // Returning false for a read-only location stops the ListView from delivering clicks
            // for that row.
            return location.canWrite();
        }
    };
}
