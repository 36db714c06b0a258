/*
 * Drives one form in two modes, registration of a new user and editing of the signed-in one. The
 * mode setters only store their flag until a view binding exists, and onStart reapplies them to
 * the views. A save validates the fields, builds or updates a User, shows progress and hands the
 * outcome to a SaveUserServiceDelegate. The same form shows the paired tracker, sync percentage
 * and attended event, and offers pairing, event switching and the terms and privacy pages.
 * registrationMode and editMode survive recreation; launchMode, dirty and loadingUser do not.
 */
package com.solrodor.walkingchallenge.app.account

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solrodor.devices.DeviceManager
import com.solrodor.helpers.ActivityNavigator
import com.solrodor.helpers.ClickableTextViewHelper
import com.solrodor.helpers.CredentialHelper
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.SessionManager
import com.solrodor.helpers.WebViewActivity
import com.solrodor.model.Event
import com.solrodor.model.User
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.LoginFragment
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.databinding.FragmentAccountSettings2Binding
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity

/**
 * The challenge-profile account form (events that use a challenge profile): email, name and
 * password only. It registers a new user or shows and edits the current one; outside registration
 * the fields are editable at once and the activity's save item is enabled by the first edit.
 */
class AccountSettingsFragment2 : ThemeableFragment(), HasRegistrationMode {
    /**
     * Only non-null between onCreateView and onDestroyView; every helper returns early when it is
     * null.
     */
    private var binding: FragmentAccountSettings2Binding? = null
    /**
     * Filled in onCreateView and used to store the credentials after a successful registration.
     */
    private var loginPreferences: SharedPreferences? = null
    @JvmField
    var registrationMode = false
    @JvmField
    var editMode = true
    private var launchMode = false
    /**
     * Set by the first edit outside registration and cleared after a successful save.
     */
    private var dirty = false
    /**
     * True only while loadUser fills the fields, so those programmatic edits do not count as user
     * edits.
     */
    private var loadingUser = false

    private val currentEvent: Event?
        get() = EventService().currentEvent

    private val bluetoothActivity: BluetoothActivity?
        get() = activity as BluetoothActivity?

    override fun getLaunchMode(): Boolean = launchMode

    override fun setLaunchMode(mode: Boolean) {
        launchMode = mode
    }

    override fun isRegistrationMode(): Boolean = registrationMode

    override fun setRegistrationMode(mode: Boolean) {
        registrationMode = mode
        val b = binding ?: return
        b.email.isEnabled = mode
        val editVisibility = if (mode) View.GONE else View.VISIBLE
        b.version.visibility = editVisibility
        b.tracker.visibility = editVisibility
        b.unpair.visibility = editVisibility
        b.attending.visibility = editVisibility
        // INVISIBLE rather than GONE keeps the button's layout space when the theme forbids event
        // switching.
        b.attend.visibility =
            if (currentTheme?.allowEventSwitch == true) editVisibility else View.INVISIBLE
        b.stepsuploaded.visibility = editVisibility
        // The scans row stays hidden in both modes.
        b.scansuploaded.visibility = View.GONE
        b.separator2.visibility = editVisibility
        b.separator3.visibility = editVisibility
        b.separator4.visibility = editVisibility
        b.terms.visibility = editVisibility
        b.policy.visibility = editVisibility
        b.register.visibility = if (mode) View.VISIBLE else View.GONE
        b.accepttermandprivacy.visibility = if (mode) View.VISIBLE else View.GONE
        setupTermsAndPrivacyLinks()
        // Registration always makes the fields editable; otherwise the stored editMode is kept,
        // which is true by default.
        setEditMode(mode || editMode)
        // Runs after the visibility block above, so events without steps hide the tracker row in
        // both modes.
        if (currentEvent?.hasNoSteps == true) {
            b.tracker.visibility = View.GONE
            b.unpair.visibility = View.GONE
            b.separator2.visibility = View.GONE
        }
    }

    override fun isEditMode(): Boolean = editMode

    override fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        val b = binding ?: return
        for (field in arrayOf(b.firstname, b.lastname, b.password, b.confirmpassword)) {
            field.isEnabled = editMode
        }
    }

    override fun getDirty(): Boolean = dirty

    /**
     * A dirty form enables the activity's save item.
     */
    override fun setDirty(dirty: Boolean) {
        this.dirty = dirty
        (activity as? AccountSettingsActivity)?.setDirty(dirty)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? AccountSettingsActivity)?.onMainFragmentAttach(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state the field defaults apply: not registering, editable.
        if (savedInstanceState != null) {
            registrationMode = savedInstanceState.getBoolean("registrationMode")
            editMode = savedInstanceState.getBoolean("editMode")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("registrationMode", registrationMode)
        outState.putBoolean("editMode", editMode)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentAccountSettings2Binding.inflate(inflater, container, false)
        binding = b
        val activity = requireActivity()
        // Used by registerUser to store the credentials once the account exists.
        loginPreferences = activity.getSharedPreferences(LoginFragment.LOGIN_PREFS, Context.MODE_PRIVATE)

        b.register.setOnClickListener { registerUser() }
        b.alreadyregistered.setOnClickListener { startActivity(Intent(activity, LoginActivity::class.java)) }
        b.unpair.setOnClickListener { togglePairing() }
        b.terms.setOnClickListener { openPage("Terms Of Use", currentTheme?.termsURL?.toString()) }
        b.policy.setOnClickListener { openPage("Privacy Policy", currentTheme?.privacyURL?.toString()) }
        // Clears the session first; the callback then wipes events and themes and restarts at
        // MainActivity.
        b.attend.setOnClickListener {
            SessionManager(activity).clearSession(AttendNewEventCallback(activity, this))
        }
        for (button in arrayOf(b.register, b.alreadyregistered, b.unpair, b.attend)) {
            themeWidget(button)
        }

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Email is not watched, and edits made while registering or loading the user never
                // mark the form dirty.
                if (!loadingUser && !registrationMode) setDirty(true)
            }
        }
        for (field in arrayOf(b.firstname, b.lastname, b.password, b.confirmpassword)) {
            field.addTextChangedListener(watcher)
        }
        return b.root
    }

    override fun onStart() {
        super.onStart()
        val b = binding ?: return
        // Reapplies the mode now that the binding exists, because calls made before onCreateView
        // only stored the flag.
        setRegistrationMode(registrationMode)
        // With no current user, as when registering, the fields keep whatever they hold.
        loadUser()
        // The version, tracker, sync and attendance rows are hidden while registering, so they are
        // only filled when editing.
        if (!registrationMode) {
            b.version.text = "Version 7.2.0 build 2021033101"
            updateTracker()
            updateStepsUploaded()
            updateAttendance()
        }
        hideKeyboard()
        // The hard cast expects AccountSettingsActivity as host in launch mode, where the up arrow
        // is removed. Otherwise the already-registered link and the branding are hidden.
        if (launchMode) {
            (activity as AccountSettingsActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else {
            b.alreadyregistered.visibility = View.GONE
            b.branding.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Late service callbacks then reach the early returns instead of a destroyed view.
        binding = null
    }

    private fun openPage(title: String, url: String?) {
        val activity = activity ?: return
        val webIntent = Intent(activity, WebViewActivity::class.java)
        webIntent.putExtra("Title", title)
        webIntent.putExtra("ContentUrl", url)
        startActivity(webIntent)
    }

    private fun setupTermsAndPrivacyLinks() {
        val b = binding ?: return
        val theme = currentTheme ?: return
        val color = theme.secondaryColorId
        // Both spans reuse openPage, so the inline links and the terms and policy buttons open the
        // same pages, drawn in the theme's secondary color.
        fun link(title: String, url: String?) = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openPage(title, url)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = color
            }
        }
        val spans = arrayOf(
            link("Terms Of Use", theme.termsURL?.toString()),
            link("Privacy Policy", theme.privacyURL?.toString())
        )
        ClickableTextViewHelper.createLink(
            b.accepttermandprivacy, resources.getString(R.string.terms_and_privacy),
            resources.getStringArray(R.array.terms_privacy_links), spans
        )
    }

    private fun loadUser() {
        val b = binding ?: return
        val user = UserService(requireActivity()).currentUser ?: return
        // The flag surrounds the setText calls, whose TextWatcher callbacks run synchronously.
        loadingUser = true
        b.email.setText(user.email)
        b.firstname.setText(user.firstName)
        b.lastname.setText(user.lastName)
        loadingUser = false
    }

    private fun updateTracker() {
        val b = binding ?: return
        val device = DeviceService(requireActivity()).pairedDevice
        if (device != null) {
            // A paired device whose id is 0 gets the unsynced suffix, e.g. "Tracker paired: Band
            // (unsynced)".
            b.tracker.text = "Tracker paired: " + device.name + if (device.id == 0) " (unsynced)" else ""
            b.unpair.text = "Unpair Tracker"
        } else {
            b.tracker.text = "No Tracker Paired"
            b.unpair.text = "Pair Tracker"
        }
    }

    private fun updateStepsUploaded() {
        val b = binding ?: return
        val activity = requireActivity()
        val stepsService = StepsBlockService(activity)
        // A null count is treated as 0.
        val stepsCount = stepsService.countSteps(false, false) ?: 0
        val stepsSyncedCount = stepsService.countSteps(true, false) ?: 0
        val ticketService = TicketService(activity)
        val total = ticketService.ticketCount
        // Synced tickets are the total minus the unsynchronized ones, e.g. 4 tickets with 1
        // unsynchronized gives 3.
        val ticketSyncedCount = total - (ticketService.findUnsynchronizedTickets()?.size ?: 0)
        // With 3 of 4 tickets and 150 of 200 steps synced: 153 / 204.0 * 100 = 75.0, floored to
        // 75%. With no steps and no tickets, 0 / 0.0 is NaN and toInt turns it into 0%.
        val percentSynced =
            Math.floor((ticketSyncedCount + stepsSyncedCount) / ((stepsCount + total).toDouble()) * 100).toInt()
        b.stepsuploaded.text = "Sync Status: $percentSynced%"
    }

    private fun updateAttendance() {
        val b = binding ?: return
        // Without a user or an active attendance the label keeps its layout text.
        val event = UserService(requireActivity()).currentUser?.activeAttendance?.event ?: return
        b.attending.text = "Currently attending " + event.title
    }

    /**
     * With a paired device the pairing is cleared on the backend first, then the tracker chooser
     * opens; without one it opens at once.
     */
    private fun togglePairing() {
        val activity = activity ?: return
        val userService = UserService(activity)
        val currentUser = userService.currentUser
        // With no paired device or no signed-in user there is nothing to clear on the backend, so
        // the chooser opens straight away.
        if (DeviceService(activity).pairedDevice == null || currentUser == null) {
            startActivity(Intent(activity, ChooseTrackerActivity::class.java))
            return
        }
        // The pairing is cleared on the user object before it is sent, so the update carries the
        // unpaired state.
        currentUser.pairedDevice = null
        currentUser.pairedDeviceId = 0
        userService.setServiceDelegate(object : ServiceDelegate {
            override fun serviceProgress(service: AbstractService, percent: Int) {}

            override fun serviceFinished(service: AbstractService) {
                // After a detach nothing further happens. Otherwise the active connection is
                // dropped and cleared from DeviceManager before the chooser opens.
                val blActivity = bluetoothActivity ?: return
                val deviceManager = DeviceManager.getInstance(blActivity)
                deviceManager.active?.disconnect()
                deviceManager.active = null
                startActivity(Intent(blActivity, ChooseTrackerActivity::class.java))
            }

            override fun serviceFailed(service: AbstractService, message: String) {
                // Uses the activity captured at click time, not a fresh lookup.
                val fragmentManager = activity.supportFragmentManager
                Dialogs.ErrorDialog().setErrorMessage("Unpair Error", message, false)
                    .show(fragmentManager, "UNPAIR_ERROR")
            }
        })
        userService.updateCurrentUser(currentUser)
    }

    /**
     * After a successful registration the credentials are saved and the next setup screen
     * replaces the form.
     */
    private fun registerUser() {
        val activity = activity ?: return
        val b = binding ?: return
        saveUser(object : AccountSettingsActivity.SaveCallback {
            override fun success() {
                // Nothing happens if the service holds no current user after registering.
                val user = UserService(activity).currentUser ?: return
                CredentialHelper.saveCredentials(
                    loginPreferences, true, b.email.text.toString(), b.password.text.toString()
                )
                // Without a current event the credentials are stored but the form stays open.
                val event = currentEvent ?: return
                // The setup screen is picked by ActivityNavigator from the event and the new user.
                val intent = Intent(activity, ActivityNavigator.navigateForSetup(event, user))
                intent.putExtra("hide_up_button", true)
                startActivity(intent)
                // Finishing removes the form, so back does not return to it.
                activity.finish()
            }

            override fun failure(message: String?) {
                // A failure without a message shows no dialog.
                if (message != null) {
                    Dialogs.ErrorDialog().setErrorMessage("Save Error", message, false)
                        .show(activity.supportFragmentManager, "SAVE_ERROR")
                }
            }
        })
    }

    override fun saveUser(callback: AccountSettingsActivity.SaveCallback) {
        hideKeyboard()
        val b = binding ?: return
        // The failing field already shows its own error; the callback only gets a generic message.
        if (!validateFields(b)) {
            Log.v(TAG, "Validation failed")
            callback.failure("Please complete required fields")
            return
        }
        val userService = UserService(requireActivity())
        // Registration builds a fresh User from the typed email. Editing changes the current user
        // and never copies the email field, which is disabled outside registration.
        val user = if (registrationMode) {
            User().also { it.email = b.email.text.toString() }
        } else {
            userService.currentUser
        }
        if (user == null) {
            callback.failure("There is no user to save")
            return
        }
        user.firstName = b.firstname.text.toString()
        user.lastName = b.lastname.text.toString()
        // Password and confirmation are set only when either field has text, so an edit with both
        // blank leaves them as they are on the user object.
        if (b.password.length() > 0 || b.confirmpassword.length() > 0) {
            user.password = b.password.text.toString()
            user.passwordConfirmation = b.confirmpassword.text.toString()
        }

        val progress = Dialogs.Progress()
            .setProgressTitle(if (registrationMode) "Registering User" else "Updating Account Settings")
        // SaveUserServiceDelegate dismisses this dialog on either outcome before the wrapped
        // callback runs.
        progress.show(parentFragmentManager, "REGISTRATION_PROGRESS")
        userService.setServiceDelegate(SaveUserServiceDelegate(progress, object : AccountSettingsActivity.SaveCallback {
            override fun success() {
                // Only the field is cleared here; setDirty is not called, so the activity is not
                // notified.
                dirty = false
                callback.success()
            }

            override fun failure(message: String?) {
                callback.failure(message)
            }
        }))
        if (registrationMode) {
            // The current event's activation code goes with the registration, or null when there
            // is no event.
            userService.registerUser(user, currentEvent?.activationCode)
        } else {
            userService.updateCurrentUser(user)
        }
    }

    private fun hideKeyboard() {
        val activity = activity ?: return
        val view = activity.currentFocus ?: return
        // Hides the soft keyboard of whichever view has focus; with no focused view the method
        // returns earlier.
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Stops at the first failing field, which gets its error on its TextInputLayout.
     */
    private fun validateFields(b: FragmentAccountSettings2Binding): Boolean {
        // Order of checks: required fields top to bottom, then email format, then password match,
        // then length. For example, "abc" twice passes the match but fails the 6-character
        // minimum, while "abcdef" and "abcdeg" fail at the match.
        if (!validateNotEmpty(b.email, b.emailLayout)) return false
        if (!validateNotEmpty(b.firstname, b.firstnameLayout)) return false
        if (!validateNotEmpty(b.lastname, b.lastnameLayout)) return false
        // Passwords are required only when registering; in edit mode two blanks mean no password
        // change.
        if (registrationMode) {
            if (!validateNotEmpty(b.password, b.passwordLayout)) return false
            if (!validateNotEmpty(b.confirmpassword, b.confirmpasswordLayout)) return false
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(b.email.text.toString()).matches()) {
            b.emailLayout.error = "Invalid email address format"
            return false
        }
        // Clears a format error left by an earlier attempt.
        b.emailLayout.error = null
        if (b.password.length() > 0 || b.confirmpassword.length() > 0) {
            val pass = b.password.text.toString()
            if (pass != b.confirmpassword.text.toString()) {
                b.confirmpasswordLayout.error = "Your passwords must match"
                return false
            }
            b.confirmpasswordLayout.error = null
            if (pass.length < 6) {
                b.passwordLayout.error = "Your password must be at least 6 characters in length"
                return false
            }
            b.passwordLayout.error = null
        }
        return true
    }

    private fun validateNotEmpty(field: TextInputEditText, layout: TextInputLayout): Boolean {
        if (field.length() == 0) {
            // The message is built from the layout's hint, e.g. a hint of "Last Name" gives "Last
            // Name is required".
            layout.error = layout.hint.toString() + " is required"
            return false
        }
        layout.error = null
        return true
    }

    companion object {
        private val TAG = AccountSettingsFragment2::class.java.simpleName
    }
}
