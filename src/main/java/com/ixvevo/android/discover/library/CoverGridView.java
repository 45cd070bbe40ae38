/*
 * ListView that shows CoverAdapter rows as a grid of folio covers, with the column count chosen
 * from the measured width in density-independent units and the orientation. Each constructor
 * injects services, reads spacing and banner settings, adds header views, and then subscribes to
 * library model changes. An optional entitlement banner header shows or hides as the signed-in
 * state changes. Whether it can appear depends on banner asset availability, a SettingsService
 * check and the auto-hide setting.
 */
package com.ixvevo.android.discover.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.AssetUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView {

    private CoverAdapter			_adapter;
    private int						_verticalSpacing = 0;
    private int						_horizontalSpacing = 0;
    private float					_dpiMultiplier;
    private boolean                 _bannerAvailable = false;
    private Boolean                  _bannerAutoHide;

    private Context _context;
    private AttributeSet _attrs;

    private EntitlementBannerView _entitlementBanner;

    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject LibraryModel _libraryModel;
    @Inject AssetUtils _assetUtils;

    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;

        processAttributes();

        // xdpi / 160 converts pixels to density-independent units: at 320 dpi the multiplier is 2,
        // so a 1080-pixel width measures 540.
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;

        // _changeHandler is already set here, because field initializers run after super returns
        // and before the rest of the constructor body.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;

        processAttributes();

        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;

        _libraryModel.getChangedSignal().add(_changeHandler);
    }


    private void processAttributes(){
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();
        TypedArray typedArray = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
        // The first two CoverGridView styleable attributes give horizontal and vertical spacing in
        // pixels, each 0 when absent.
        _horizontalSpacing = typedArray.getDimensionPixelOffset(0, 0);
        _verticalSpacing = typedArray.getDimensionPixelOffset(1, 0);

        // Headers are added during construction, ahead of any adapter. The spacer reads
        // _verticalSpacing, so this call must follow the attribute reads.
        addHeaders();
        typedArray.recycle();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any adapter that is not a CoverAdapter is ignored, so an accepted adapter always has its
        // spacing set before the list sees it.
        if (adapter instanceof CoverAdapter) {
            ((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
            super.setAdapter(adapter);
            _adapter = (CoverAdapter)adapter;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Portrait uses 1 to 4 columns with breaks at 300, 512 and 1024 units; landscape uses 2 to
        // 6 with breaks at 400, 500, 700 and 1024. For example, 540 units in portrait gives 3
        // columns.
        final float fWidth = getMeasuredWidth() / _dpiMultiplier;

        if (_adapter != null) {
            if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {

                if (fWidth < 300) {
                    _adapter.setNumColumns(1);
                }
                else if (fWidth < 512) {
                    _adapter.setNumColumns(2);
                }
                else if (fWidth < 1024) {
                    _adapter.setNumColumns(3);
                }
                else {
                    _adapter.setNumColumns(4);
                }
            }
            else {
                if (fWidth < 400) {
                    _adapter.setNumColumns(2);
                }
                else if (fWidth < 500) {
                    _adapter.setNumColumns(3);
                }
                else if (fWidth < 700) {
                    _adapter.setNumColumns(4);
                }
                else if (fWidth < 1024) {
                    _adapter.setNumColumns(5);
                }
                else {
                    _adapter.setNumColumns(6);
                }
            }
        }
    }

    private void addHeaders() {
        addEntitlementBanner();

        // Add some vertical space to the top of the view
        View vspacer = new View(getContext());
        vspacer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, _verticalSpacing));
        // Headers appear in the order they are added, so this spacer sits below the banner when
        // there is one.
        addHeaderView(vspacer);
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> data) {
            for (PropertyChange<LibraryModel> change : data) {
                // Only isSignedIn changes matter, and the banner is toggled only when whether it
                // may show differs from whether it is visible.
                if (change.getPropertyName().equals("isSignedIn")) {
                    if (canShowEntitlementBanner() != isShowingEntitlementBanner()) {
                        // The posted runnable flips the current visibility rather than re-reading
                        // canShowEntitlementBanner.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (isShowingEntitlementBanner())
                                    _entitlementBanner.setVisibility(View.GONE);
                                else
                                    _entitlementBanner.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };

    private void addEntitlementBanner() {
        // When the banner is not configured, nothing is inflated and _entitlementBanner stays
        // null; isShowingEntitlementBanner tests the configuration before touching it.
        if (entitlementBannerConfigured()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View bannerContainer = inflater.inflate(R.layout.entitlement_banner_view, null);
            _entitlementBanner = (EntitlementBannerView)bannerContainer.findViewById(R.id.entitlement_banner);
            // Hidden until we know whether the banner can be shown
            _entitlementBanner.setVisibility(View.GONE);
            addHeaderView(bannerContainer);

            if (canShowEntitlementBanner()) {
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean canShowEntitlementBanner() {
        // The banner may show if it is configured and the user is signed out or auto-hide is not
        // on; a null auto-hide setting counts as off. For example, a signed-in user with auto-hide
        // true gets no banner.
        return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
    }

    private boolean entitlementBannerConfigured() {
        // Requires banner assets to be available and the content-viewer check in SettingsService
        // to be false.
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }

    private boolean isShowingEntitlementBanner() {
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE;
    }
}
