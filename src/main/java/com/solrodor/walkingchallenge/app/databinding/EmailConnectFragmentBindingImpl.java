/*
 * Keeps the views of an email form in two-way sync with an EmailConnectViewModel whose fields are
 * MutableLiveData. Each LiveData is observed under a local field id from 0 to 6. When one changes,
 * onFieldChange sets its bit in mDirtyFlags, and executeBindings later takes and clears those
 * bits, re-reads only the affected values and writes them into the views. Edits typed into body,
 * from, subject and to travel back the other way through the four InverseBindingListeners, which
 * set the matching LiveData value. setViewmodel sets bit 0x80 and invalidateAll sets bit 0x100,
 * and either one makes every group re-read; mDirtyFlags is the shared state and is always touched
 * under synchronized(this).
 */
package com.solrodor.walkingchallenge.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;

import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect.EmailConnectViewModel;

public class EmailConnectFragmentBindingImpl extends EmailConnectFragmentBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that carry no binding expression but still need a field; each id maps to its slot
        // in the 12-entry bindings array, so slots 7 to 11 come from here while slots 0 to 6 are
        // the bound views whose tags the constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.scrollView, 7);
        sViewsWithIds.put(R.id.email_connect_body, 8);
        sViewsWithIds.put(R.id.from_layout, 9);
        sViewsWithIds.put(R.id.to_layout, 10);
        sViewsWithIds.put(R.id.subject_layout, 11);
    }
    // Inverse Binding Event Handlers
    private InverseBindingListener bodyandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // push the edited text back into viewmodel.body
            String bodyText = TextViewBindingAdapter.getTextString(body);
            // mViewmodel is read when the edit happens, not when the listener was attached, so
            // after setViewmodel edits go to the new viewmodel; with no viewmodel or a null body
            // LiveData the typed text is not stored anywhere.
            EmailConnectViewModel viewmodel = mViewmodel;
            if (viewmodel != null) {
                MutableLiveData<String> viewmodelBody = viewmodel.getBody();
                if (viewmodelBody != null) {
                    viewmodelBody.setValue(bodyText);
                }
            }
        }
    };
    /**
     * Same pattern as the body listener but for the from field; each of the four listeners is
     * attached once, in the 0x100 branch of executeBindings.
     */
    private InverseBindingListener fromandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // push the edited text back into viewmodel.from
            String fromText = TextViewBindingAdapter.getTextString(from);
            EmailConnectViewModel viewmodel = mViewmodel;
            if (viewmodel != null) {
                MutableLiveData<String> viewmodelFrom = viewmodel.getFrom();
                if (viewmodelFrom != null) {
                    viewmodelFrom.setValue(fromText);
                }
            }
        }
    };
    private InverseBindingListener subjectandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // push the edited text back into viewmodel.subject
            String subjectText = TextViewBindingAdapter.getTextString(subject);
            EmailConnectViewModel viewmodel = mViewmodel;
            if (viewmodel != null) {
                MutableLiveData<String> viewmodelSubject = viewmodel.getSubject();
                if (viewmodelSubject != null) {
                    viewmodelSubject.setValue(subjectText);
                }
            }
        }
    };
    private InverseBindingListener toandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // push the edited text back into viewmodel.to
            String toText = TextViewBindingAdapter.getTextString(to);
            EmailConnectViewModel viewmodel = mViewmodel;
            if (viewmodel != null) {
                MutableLiveData<String> viewmodelTo = viewmodel.getTo();
                if (viewmodelTo != null) {
                    viewmodelTo.setValue(toText);
                }
            }
        }
    };

    /**
     * mapBindings walks the inflated tree and fills 12 slots: the seven bound views plus the five
     * ids listed in sViewsWithIds at indexes 7 to 11.
     */
    public EmailConnectFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private EmailConnectFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 7 is the count of observable local field ids, matching cases 0 to 6 in onFieldChange;
        // each bindings index below is cast to the type of the view at that slot, e.g. index 0 is
        // the root LinearLayout and index 5 the body EditText.
        super(bindingComponent, root, 7
            , (android.widget.EditText) bindings[5]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[8]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputLayout) bindings[9]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ScrollView) bindings[7]
            , (android.widget.Button) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (com.google.android.material.textfield.TextInputLayout) bindings[11]
            , (com.google.android.material.textfield.TextInputEditText) bindings[3]
            , (com.google.android.material.textfield.TextInputLayout) bindings[10]
            );
        // Clears the tags that mapBindings used to find these seven views, so the views keep no
        // leftover tag.
        this.body.setTag(null);
        this.emailConnect.setTag(null);
        this.from.setTag(null);
        this.instructions.setTag(null);
        this.sendButton.setTag(null);
        this.subject.setTag(null);
        this.to.setTag(null);
        setRootTag(root);
        // Schedules the first full bind, which is also the only pass that attaches the text
        // watchers.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: flag 8 alone is enough, because every mask tested in
                // executeBindings includes 0x100, so all seven groups re-read and the watchers get
                // attached.
                mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending work exists whenever a dirty bit is left from a change that executeBindings
            // has not consumed yet.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 is the only variable this layout takes, the same id setViewmodel passes to
        // notifyPropertyChanged; any other id leaves state unchanged and returns false so the
        // caller knows it was not handled.
        if (1 == variableId) {
            setViewmodel((com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect.EmailConnectViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect.EmailConnectViewModel Viewmodel) {
        // Flag 7 (0x80) is in every group mask, e.g. 0x182 for from, so the next executeBindings
        // re-reads all seven LiveData fields from the new viewmodel; a null viewmodel leaves every
        // read null, so the text views get null and the button's visibility falls to 0.
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index given to updateLiveDataRegistration in executeBindings, so 0
        // is sendVisibility through 6 is to; true tells the base class a rebind is needed, false
        // that the change is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelSendVisibility((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case 1 :
                return onChangeViewmodelFrom((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewmodelSubject((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewmodelBody((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeViewmodelInstructions((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeViewmodelSendMessage((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeViewmodelTo((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 means the LiveData value itself changed; setting only bit 0x1 makes just the 0x181
     * blocks run next pass, leaving the other six views untouched.
     */
    private boolean onChangeViewmodelSendVisibility(androidx.lifecycle.MutableLiveData<java.lang.Integer> ViewmodelSendVisibility, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * For example a new from value sets 0x2, and 0x2 & 0x182 is non-zero while every other mask
     * misses it, so only the from field is rewritten.
     */
    private boolean onChangeViewmodelFrom(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelFrom, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelSubject(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelSubject, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelBody(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelBody, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelInstructions(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelInstructions, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelSendMessage(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelSendMessage, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelTo(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelTo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock means a LiveData change arriving during this pass
        // sets a fresh bit and leads to another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewmodelSendVisibilityGetValue = 0;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> viewmodelSendVisibility = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelFrom = null;
        java.lang.String viewmodelFromGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelSubject = null;
        java.lang.String viewmodelSubjectGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelBody = null;
        java.lang.String viewmodelBodyGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelInstructions = null;
        java.lang.String viewmodelInstructionsGetValue = null;
        // Read once into a local, so every group in this pass reads from the same viewmodel
        // reference.
        com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect.EmailConnectViewModel viewmodel = mViewmodel;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelSendMessage = null;
        java.lang.String viewmodelSendMessageGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelTo = null;
        java.lang.String viewmodelToGetValue = null;

        // 0x1ff covers all nine flags, so with no bits set nothing is read or written.
        if ((dirtyFlags & 0x1ffL) != 0) {


            // 0x181 is the sendVisibility bit plus the viewmodel and full-rebind bits; each group
            // below follows the same pattern with its own low bit.
            if ((dirtyFlags & 0x181L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.sendVisibility
                        viewmodelSendVisibility = viewmodel.getSendVisibility();
                    }
                    // Registration runs even when the LiveData is null, under local id 0, which
                    // onFieldChange maps back to onChangeViewmodelSendVisibility; the ids passed
                    // here must stay in step with that switch.
                    updateLiveDataRegistration(0, viewmodelSendVisibility);


                    if (viewmodelSendVisibility != null) {
                        // read viewmodel.sendVisibility.getValue()
                        viewmodelSendVisibilityGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelSendVisibility.getValue());
                    }
            }
            if ((dirtyFlags & 0x182L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.from
                        viewmodelFrom = viewmodel.getFrom();
                    }
                    updateLiveDataRegistration(1, viewmodelFrom);


                    if (viewmodelFrom != null) {
                        // read viewmodel.from.getValue()
                        viewmodelFromGetValue = viewmodelFrom.getValue();
                    }
            }
            if ((dirtyFlags & 0x184L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.subject
                        viewmodelSubject = viewmodel.getSubject();
                    }
                    updateLiveDataRegistration(2, viewmodelSubject);


                    if (viewmodelSubject != null) {
                        // read viewmodel.subject.getValue()
                        viewmodelSubjectGetValue = viewmodelSubject.getValue();
                    }
            }
            if ((dirtyFlags & 0x188L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.body
                        viewmodelBody = viewmodel.getBody();
                    }
                    updateLiveDataRegistration(3, viewmodelBody);


                    if (viewmodelBody != null) {
                        // read viewmodel.body.getValue()
                        viewmodelBodyGetValue = viewmodelBody.getValue();
                    }
            }
            if ((dirtyFlags & 0x190L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.instructions
                        viewmodelInstructions = viewmodel.getInstructions();
                    }
                    updateLiveDataRegistration(4, viewmodelInstructions);


                    if (viewmodelInstructions != null) {
                        // read viewmodel.instructions.getValue()
                        viewmodelInstructionsGetValue = viewmodelInstructions.getValue();
                    }
            }
            if ((dirtyFlags & 0x1a0L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.sendMessage
                        viewmodelSendMessage = viewmodel.getSendMessage();
                    }
                    updateLiveDataRegistration(5, viewmodelSendMessage);


                    if (viewmodelSendMessage != null) {
                        // read viewmodel.sendMessage.getValue()
                        viewmodelSendMessageGetValue = viewmodelSendMessage.getValue();
                    }
            }
            if ((dirtyFlags & 0x1c0L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.to
                        viewmodelTo = viewmodel.getTo();
                    }
                    updateLiveDataRegistration(6, viewmodelTo);


                    if (viewmodelTo != null) {
                        // read viewmodel.to.getValue()
                        viewmodelToGetValue = viewmodelTo.getValue();
                    }
            }
        }
        // Writing the text fires the body watcher, which sets the same value back into the
        // LiveData; TextViewBindingAdapter.setText skips text equal to what the view already
        // shows, which stops that round trip from looping.
        if ((dirtyFlags & 0x188L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.body, viewmodelBodyGetValue);
        }
        // Watchers are attached only on a full rebind, not on a viewmodel change, because the
        // listeners look up mViewmodel on each edit.
        if ((dirtyFlags & 0x100L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.body, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, bodyandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.from, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, fromandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.subject, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, subjectandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.to, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, toandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x182L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.from, viewmodelFromGetValue);
        }
        if ((dirtyFlags & 0x190L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.instructions, viewmodelInstructionsGetValue);
        }
        // Label and visibility of the send button are separate groups, 0x1a0 for the label and
        // 0x181 for visibility, so one can change without the other.
        if ((dirtyFlags & 0x1a0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sendButton, viewmodelSendMessageGetValue);
        }
        if ((dirtyFlags & 0x181L) != 0) {

            this.sendButton.setVisibility(viewmodelSendVisibilityGetValue);
        }
        if ((dirtyFlags & 0x184L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subject, viewmodelSubjectGetValue);
        }
        if ((dirtyFlags & 0x1c0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.to, viewmodelToGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;    /* flag mapping
        flag 0 (0x1L): viewmodel.sendVisibility
        flag 1 (0x2L): viewmodel.from
        flag 2 (0x4L): viewmodel.subject
        flag 3 (0x8L): viewmodel.body
        flag 4 (0x10L): viewmodel.instructions
        flag 5 (0x20L): viewmodel.sendMessage
        flag 6 (0x40L): viewmodel.to
        flag 7 (0x80L): viewmodel
        flag 8 (0x100L): null
    flag mapping end*/
}
