/*
 * Keeps the dashboard's battery label and battery bar in step with two LiveData fields of the
 * viewmodel. setViewmodel, invalidateAll and LiveData changes arriving through onFieldChange each
 * set dirty bits and ask for a rebind. executeBindings later takes those bits, re-registers
 * observers on whichever LiveData the viewmodel now returns, and writes only the views whose bits
 * are set. The other views with ids are only exposed as fields.
 */
package com.solrodor.walkingchallenge.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.solrodor.walkingchallenge.app.BR;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivityViewModel;

/**
 * Binds DashboardActivityViewModel to fragment_dashboard: the battery label's text and the battery
 * bar's progress are one-way. Dirty bits 0x1 and 0x2 follow the LiveData fields, 0x4 the
 * viewmodel itself, and 0x8 a full rebind.
 */
public class FragmentDashboardBinding extends ViewDataBinding {

    /**
     * Null: the layout includes no other layouts that have bindings.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 0 to 2 hold the tagged views; views with ids but no binding expression take
        // slots 3 to 10.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.trackerImage, 3);
        sViewsWithIds.put(R.id.topPanel, 4);
        sViewsWithIds.put(R.id.syncMessage, 5);
        sViewsWithIds.put(R.id.syncProgress, 6);
        sViewsWithIds.put(R.id.pager, 7);
        sViewsWithIds.put(R.id.tabHost, 8);
        sViewsWithIds.put(R.id.tab1, 9);
        sViewsWithIds.put(R.id.tab2, 10);
    }

    @NonNull
    public final TextView batteryLabel;
    @NonNull
    public final ProgressBar batteryValue;
    /**
     * The layout's root from slot 0, kept private since only the tag clean-up touches it.
     */
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final ViewPager pager;
    @NonNull
    public final TextView syncMessage;
    @NonNull
    public final ProgressBar syncProgress;
    @NonNull
    public final FrameLayout tab1;
    @NonNull
    public final FrameLayout tab2;
    @NonNull
    public final TabHost tabHost;
    @NonNull
    public final LinearLayout topPanel;
    @NonNull
    public final ImageView trackerImage;

    @Nullable
    private DashboardActivityViewModel mViewmodel;

    public FragmentDashboardBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 is the slot count, 0 to 10; mapBindings walks the root once and fills each slot from
        // the layout tags and the id table above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private FragmentDashboardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 observed LiveData fields: viewmodel.batteryPercent (0) and viewmodel.batteryLabel (1).
        super(bindingComponent, root, 2);
        // The casts follow the slot numbers, so changing a view's type in the layout without
        // matching these casts fails here with ClassCastException.
        this.batteryLabel = (TextView) bindings[1];
        this.batteryValue = (ProgressBar) bindings[2];
        this.mboundView0 = (LinearLayout) bindings[0];
        this.trackerImage = (ImageView) bindings[3];
        this.topPanel = (LinearLayout) bindings[4];
        this.syncMessage = (TextView) bindings[5];
        this.syncProgress = (ProgressBar) bindings[6];
        this.pager = (ViewPager) bindings[7];
        this.tabHost = (TabHost) bindings[8];
        this.tab1 = (FrameLayout) bindings[9];
        this.tab2 = (FrameLayout) bindings[10];
        // Clears the layout tags that mapBindings used to find these views.
        this.batteryLabel.setTag(null);
        this.batteryValue.setTag(null);
        this.mboundView0.setTag(null);
        // Tags the root with this binding so the binding can be looked up from the root view
        // later.
        setRootTag(root);
        // mDirtyFlags starts with every bit set; this narrows it to 0x8 and asks for the first
        // rebind, which fills both views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. That is enough because 0x8 falls under both the 0xd and
                // 0xe masks and forces both views to be written.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Read under the same lock the writers use, so a bit set on another thread is seen.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewmodel == variableId) {
            setViewmodel((DashboardActivityViewModel) variable);
        }
        else {
            // Any id other than viewmodel is left alone and reported back as not set.
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewmodel(@Nullable DashboardActivityViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // Bit 0x4 makes the next pass re-read both LiveData fields from the new viewmodel,
            // which also moves the observers off the old ones.
            mDirtyFlags |= 0x4L;
        }
        // Notifies anything observing this binding's own viewmodel property, before the rebind is
        // requested.
        notifyPropertyChanged(BR.viewmodel);
        super.requestRebind();
    }

    @Nullable
    public DashboardActivityViewModel getViewmodel() {
        return mViewmodel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index passed to updateLiveDataRegistration: 0 for batteryPercent, 1
        // for batteryLabel. Any other id changes nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelBatteryPercent((MutableLiveData<Integer>) object, fieldId);
            case 1 :
                return onChangeViewmodelBatteryLabel((MutableLiveData<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelBatteryPercent(MutableLiveData<Integer> ViewmodelBatteryPercent, int fieldId) {
        // LiveData observers report changes as BR._all. Any other field id returns false and
        // leaves the flags as they were.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelBatteryLabel(MutableLiveData<String> ViewmodelBatteryLabel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a change that lands while the views are being
        // written sets fresh bits for a later pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewmodelBatteryPercentGetValue = 0;
        MutableLiveData<Integer> viewmodelBatteryPercent = null;
        MutableLiveData<String> viewmodelBatteryLabel = null;
        String viewmodelBatteryLabelGetValue = null;
        DashboardActivityViewModel viewmodel = mViewmodel;

        if ((dirtyFlags & 0xfL) != 0) {

            // 0xd is the field bit 0x1 plus the viewmodel bit 0x4 plus the full-rebind bit 0x8;
            // 0xe does the same for 0x2.
            if ((dirtyFlags & 0xdL) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.batteryPercent
                        viewmodelBatteryPercent = viewmodel.getBatteryPercent();
                    }
                    // Registers an observer on the current LiveData under id 0, replacing any
                    // earlier one. Passing null, as happens when the viewmodel is null, just drops
                    // it.
                    updateLiveDataRegistration(0, viewmodelBatteryPercent);


                    if (viewmodelBatteryPercent != null) {
                        // read viewmodel.batteryPercent.getValue()
                        viewmodelBatteryPercentGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelBatteryPercent.getValue());
                    }
            }
            if ((dirtyFlags & 0xeL) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.batteryLabel
                        viewmodelBatteryLabel = viewmodel.getBatteryLabel();
                    }
                    updateLiveDataRegistration(1, viewmodelBatteryLabel);


                    if (viewmodelBatteryLabel != null) {
                        // read viewmodel.batteryLabel.getValue()
                        viewmodelBatteryLabelGetValue = viewmodelBatteryLabel.getValue();
                    }
            }
        }
        // Example: only the label changed, so dirty is 0x2. 0x2 & 0xe is set and 0x2 & 0xd is 0,
        // so only the text is written and the progress is left as it is.
        if ((dirtyFlags & 0xeL) != 0) {

            TextViewBindingAdapter.setText(this.batteryLabel, viewmodelBatteryLabelGetValue);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // With a null viewmodel both reads are skipped, so the bar drops to 0 and the label's
            // text is set from null.
            this.batteryValue.setProgress(viewmodelBatteryPercentGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;    /* flag mapping
        flag 0 (0x1L): viewmodel.batteryPercent
        flag 1 (0x2L): viewmodel.batteryLabel
        flag 2 (0x4L): viewmodel
        flag 3 (0x8L): null
    flag mapping end*/
}
