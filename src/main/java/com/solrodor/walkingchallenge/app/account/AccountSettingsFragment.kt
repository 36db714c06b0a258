/*
 * Shows one account form that either registers a new user or displays and edits the signed-in
 * user's profile, along with status lines for tracker pairing, sync progress and event attendance.
 * onCreateView inflates the layout, binds every view through connectFields and wires the click
 * handlers. onStart then applies the registration and edit visibility rules and the theme's hidden
 * and custom attributes, fills the form from UserService's current user and, outside registration,
 * refreshes the status lines. Saving runs validateFields, copies the fields into a User and passes
 * it to UserService, whose delegate reports back through a SaveCallback. Most methods dereference
 * the view fields with !!, so they depend on onCreateView having bound them first.
 */
package com.solrodor.walkingchallenge.app.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.solrodor.devices.DeviceManager
import com.solrodor.helpers.ActivityNavigator
import com.solrodor.helpers.ClickableTextViewHelper
import com.solrodor.helpers.CountryHelper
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
import com.solrodor.services.user.UserAttribute
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.LoginFragment
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity

/**
 * Implements the HasRegistrationMode overrides for launch, registration and edit mode and the
 * dirty flag. registrationMode and editMode survive recreation through onSaveInstanceState and
 * onCreate.
 */
class AccountSettingsFragment : ThemeableFragment(), HasRegistrationMode {
    private var loginPreferences: SharedPreferences? = null
    private var branding: View? = null
    private var email: EditText? = null
    private var firstname: EditText? = null
    private var lastname: EditText? = null
    private var companyname: EditText? = null
    private var jobtitle: EditText? = null
    private var custom1: EditText? = null
    private var custom2: EditText? = null
    private var custom3: EditText? = null
    private var custom4: EditText? = null
    private var custom5: EditText? = null
    private var groupSpinner: Spinner? = null
    private var nickname: EditText? = null
    private var password: EditText? = null
    private var confirmpassword: EditText? = null
    private var country: View? = null
    /**
     * countryflag, countryname and countryCode are internal rather than private, so other classes
     * in the module can reach them; CountryNameClickListener is constructed with this fragment.
     */
    internal var countryflag: ImageView? = null
    internal var countryname: Button? = null
    /**
     * Exposed as a plain field to Java callers. It is restored in onCreate and reapplied to the
     * views by onStart through setRegistrationMode.
     */
    @JvmField
    var registrationMode = false
    @JvmField
    var editMode = false
    private var register: Button? = null
    private var alreadyRegistered: Button? = null
    private var terms: Button? = null
    private var policy: Button? = null
    private var accepttermandprivacy: TextView? = null
    private var attending: TextView? = null
    private var attend: Button? = null
    private var version: TextView? = null
    private var tracker: TextView? = null
    private var unpair: Button? = null
    private var stepsuploaded: TextView? = null
    private var scansuploaded: TextView? = null
    private var metric: RadioGroup? = null
    private var kilometers: RadioButton? = null
    private var miles: RadioButton? = null
    private var separator: View? = null
    private var separator2: View? = null
    private var separator3: View? = null
    private var separator4: View? = null

    /**
     * When true, onStart turns off the host's up button and keeps the branding and "already
     * registered" views; when false, it hides both views.
     */
    private var launchMode = false
    /**
     * Only stored and returned through setDirty and getDirty; nothing in this class changes it.
     */
    private var dirty = false
    /**
     * Defaults to "US" until loadUser finds a non-null countryCode2 on the user; saveUser writes
     * it back into user.countryCode2.
     */
    internal var countryCode: String? = "US"

    /**
     * Builds a new EventService on every read, so each access queries the current event again
     * rather than caching it.
     */
    private val currentEvent: Event?
        get() {
            return EventService().currentEvent
        }

    /**
     * Null when detached. If the host is not a BluetoothActivity, the nullable cast throws
     * ClassCastException.
     */
    val bluetoothActivity: BluetoothActivity?
        get() {
            return activity as BluetoothActivity?
        }

    override fun setLaunchMode(mode: Boolean) {
        launchMode = mode
    }

    /**
     * The flag is stored before the early return, so a call made before the views exist is applied
     * later, when onStart calls this again with the stored value. With mode true, the status
     * widgets are hidden and the register button is shown; with false, the reverse holds. Edit
     * mode is forced to the same value.
     */
    override fun setRegistrationMode(mode: Boolean) {
        registrationMode = mode
        if (activity == null || email == null) return
        email!!.isEnabled = mode
        val editVisibility = if (mode) View.GONE else View.VISIBLE
        val registrationVisibility = if (mode) View.GONE else View.VISIBLE
        metric!!.visibility = editVisibility
        version!!.visibility = editVisibility
        tracker!!.visibility = editVisibility
        unpair!!.visibility = editVisibility
        attending!!.visibility =
            editVisibility
        val currentTheme = currentTheme
        // Without event switching in the theme, INVISIBLE keeps the button's space in the layout,
        // unlike GONE.
        attend!!.visibility =
            if (currentTheme != null && currentTheme.allowEventSwitch) editVisibility else View.INVISIBLE
        stepsuploaded!!.visibility =
            editVisibility
        // Hidden in both modes, even though updateScansUploaded still fills in its text.
        scansuploaded!!.visibility = View.GONE
        separator!!.visibility = editVisibility
        separator2!!.visibility = editVisibility
        separator3!!.visibility = editVisibility
        separator4!!.visibility = editVisibility
        register!!.visibility = if (mode) View.VISIBLE else View.GONE
        terms!!.visibility = registrationVisibility
        policy!!.visibility = registrationVisibility
        // Rebuilds the terms and privacy spans on every mode change; this does nothing when there
        // is no theme.
        setupTermsAndPrivacyLinks()
        accepttermandprivacy!!.visibility =
            if (mode) View.VISIBLE else View.GONE
        // Registration implies editable fields. Leaving registration mode therefore also disables
        // editing, so a later setEditMode(true) is needed to edit.
        setEditMode(mode)
        // hide fields the current event doesn't use
        val event = currentEvent
        // These event rules run last, so they override the mode-based visibility above. For
        // example, with hasNoSteps the tracker stays GONE even when mode is false.
        if (event != null) {
            if (event.hasNoSteps) {
                tracker!!.visibility = View.GONE
                unpair!!.visibility = View.GONE
                metric!!.visibility = View.GONE
                separator2!!.visibility = View.GONE
            }
            // Hidden text fields still pass validateNotEmpty, which skips non-visible views, and a
            // hidden group spinner skips the group check in validateFields.
            if (event.usesChallengeProfile) {
                country?.visibility = View.GONE
                countryflag?.visibility = View.GONE
                groupSpinner?.visibility = View.GONE
                metric?.visibility = View.GONE
                jobtitle?.visibility = View.GONE
                companyname?.visibility = View.GONE
                nickname?.visibility = View.GONE
            }
        }

    }

    /**
     * Enables or disables every form widget except email, whose enabled state is set only by
     * setRegistrationMode. Null entries are skipped, so a call made before onCreateView only
     * records the flag.
     */
    override fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        val fields = arrayOf(
            firstname, lastname,
            companyname,
            jobtitle, custom1, custom2, custom3, custom4, custom5,
            nickname,
            password, groupSpinner, confirmpassword, countryname, metric, miles, kilometers
        )
        for (field in fields) {
            if (field != null) field.isEnabled = editMode
        }
    }

    override fun getLaunchMode(): Boolean {
        return launchMode
    }

    override fun isRegistrationMode(): Boolean {
        return registrationMode
    }

    override fun isEditMode(): Boolean {
        return editMode
    }

    override fun getDirty(): Boolean {
        return dirty
    }

    override fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    /**
     * Builds two ClickableSpans that open WebViewActivity with the theme's terms or privacy URL
     * and draw in the theme's secondary color. ClickableTextViewHelper then attaches them to
     * accepttermandprivacy, passing the spans in the order terms, privacy alongside the substrings
     * from R.array.terms_privacy_links. Nothing happens without an activity or a theme.
     */
    fun setupTermsAndPrivacyLinks() {
        val activity = activity
        if (activity == null) return

        val theme = currentTheme
        if (theme != null) {
            val res = resources
            val fulltext = res.getString(R.string.terms_and_privacy)
            val substrings = res.getStringArray(R.array.terms_privacy_links)
            val termsLink = object : ClickableSpan() {

                override fun onClick(widget: View) {
                    val webIntent = Intent(activity, WebViewActivity::class.java)
                    webIntent.putExtra("Title", "Terms Of Use")
                    webIntent.putExtra("ContentUrl", theme.termsURL.toString())
                    startActivity(webIntent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = theme.secondaryColorId
                }
            }
            val privacyLink = object : ClickableSpan() {

                override fun onClick(widget: View) {
                    val webIntent = Intent(activity, WebViewActivity::class.java)
                    webIntent.putExtra("Title", "Privacy Policy")
                    webIntent.putExtra("ContentUrl", theme.privacyURL.toString())
                    startActivity(webIntent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = theme.secondaryColorId
                }
            }
            val spans = arrayOf(termsLink, privacyLink)
            ClickableTextViewHelper.createLink(accepttermandprivacy, fulltext, substrings, spans)
        }
    }

    /**
     * If there is no host activity or no theme, the inflated view is returned without binding
     * fields or listeners.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_account_settings, container, false)
        if (activity == null) return view
        val theme = currentTheme ?: return view
        // Kept for registerUser, which saves the entered credentials into these preferences after
        // a successful registration.
        loginPreferences = activity!!.getSharedPreferences(LoginFragment.LOGIN_PREFS, Context.MODE_PRIVATE)
        connectFields(view)
        countryname!!.setOnClickListener(CountryNameClickListener(this))
        themeWidget(countryname)
        register!!.setOnClickListener { registerUser() }
        themeWidget(register)
        alreadyRegistered!!.setOnClickListener {
            val intent = Intent(activity, LoginActivity::class.java)
            startActivity(intent)
        }
        themeWidget(alreadyRegistered)
        unpair!!.setOnClickListener { togglePairing() }
        themeWidget(unpair)
        // Opens the same terms page as the inline link span, for the standalone terms button.
        terms!!.setOnClickListener { v ->
            // Perform action on click
            if (activity == null) return@setOnClickListener

            val webIntent = Intent(activity, WebViewActivity::class.java)
            webIntent.putExtra("Title", "Terms Of Use")
            webIntent.putExtra("ContentUrl", theme.termsURL.toString())
            startActivity(webIntent)
        }
        policy?.setOnClickListener { v ->
            // Perform action on click
            if (activity == null) return@setOnClickListener

            val webIntent = Intent(activity, WebViewActivity::class.java)
            webIntent.putExtra("Title", "Privacy Policy")
            webIntent.putExtra("ContentUrl", theme.privacyURL.toString())
            startActivity(webIntent)
        }
        attend?.setOnClickListener { attendNewEvent() }
        themeWidget(attend)
        // The spinner is populated only when the theme has a group label. Position 0 is a prompt
        // entry, which validateFields rejects while the spinner is visible and which saveUser
        // never stores. For example, with a label "Team" and list [A, B], the items are prompt, A,
        // B at positions 0, 1, 2.
        val group = theme.groupTitleLabel
        if (group != null) {
            val adapter = ArrayAdapter<String>(
                activity!!,
                android.R.layout.simple_spinner_item
            )
            adapter.add("Select $group \u25BC")
            adapter.addAll(theme.userGroupList)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            groupSpinner!!.adapter = adapter
        }

        themeWidget(miles)
        themeWidget(kilometers)

        hideKeyboard()

        return view
    }

    /**
     * The order matters. setRegistrationMode sets mode visibility first, hideUnusedAttributes and
     * showCustomAttributes then override it per theme, and loadUser fills the fields after that.
     * The status lines are refreshed only outside registration.
     */
    override fun onStart() {
        super.onStart()
        Log.v(TAG, "onStart:")
        setRegistrationMode(registrationMode)
        hideUnusedAttributes()
        showCustomAttributes()
        loadUser()
        if (!registrationMode) {
            updateVersion()
            updateTracker()
            updateStepsUploaded()
            updateScansUploaded()
            updateAttendance()
        }
        hideKeyboard()

        // Assumes the host is an AccountSettingsActivity with a support action bar.
        if (launchMode) {
            (activity as AccountSettingsActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        } else {
            alreadyRegistered!!.visibility = View.GONE
            branding!!.visibility = View.GONE
        }


    }

    /**
     * Restores the two mode flags before the view is created, so onStart reapplies them to the new
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate with saved state")
            registrationMode = savedInstanceState.getBoolean("registrationMode")
            editMode = savedInstanceState.getBoolean("editMode")
        } else
            Log.d(TAG, "onCreate new")
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putBoolean("registrationMode", registrationMode)
        savedInstanceState.putBoolean("editMode", editMode)
    }

    /**
     * Registers this fragment with the host. If the host is not an AccountSettingsActivity, the
     * cast failure is rethrown as a ClassCastException whose message names the activity.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            Log.v(TAG, "onAttach:")
            (activity as AccountSettingsActivity).onMainFragmentAttach(this)
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity.toString()
                        + " must implement OnFragmentInteractionListener"
            )
        }

    }

    /**
     * Goes through saveUser, which registers a new User when registrationMode is set. On success
     * it records the login, stores the email and password from the form, opens the setup screen
     * that ActivityNavigator picks for the current event and user, and finishes this activity. A
     * failure shows a dialog only when a message is given.
     */
    private fun registerUser() {
        val activity = activity ?: return
        saveUser(object : AccountSettingsActivity.SaveCallback {

            override fun success() {
                val userService = UserService(activity)
                userService.recordLogin()
                val user = userService.currentUser
                if (user != null) {
                    CredentialHelper.saveCredentials(
                        loginPreferences, true, email!!.text.toString(),
                        password!!.text.toString()
                    )

                    val event = currentEvent
                    if (event != null) {
                        val nextActivity = ActivityNavigator.navigateForSetup(event, user)
                        val intent = Intent(activity, nextActivity)
                        intent.putExtra("hide_up_button", true)
                        startActivity(intent)
                        activity.finish()
                    }
                }
            }

            override fun failure(message: String?) {
                if (message != null) {
                    val d = Dialogs.ErrorDialog().setErrorMessage("Save Error", message, false)
                    d.show(fragmentManager!!, "SAVE_ERROR")
                }
            }
        })
    }

    /**
     * If a tracker is paired and there is a current user, it clears the user's pairing and pushes
     * the update. On success it disconnects the active DeviceManager device and opens
     * ChooseTrackerActivity; on failure it shows an error dialog. With a paired device but no
     * current user, it returns without acting. With no paired device, it opens
     * ChooseTrackerActivity directly.
     */
    private fun togglePairing() {
        val activity = activity ?: return
        val device = DeviceService(activity).pairedDevice
        if (device != null) {
            val userService = UserService(activity)
            val currentUser = userService.currentUser
            if (currentUser != null) {
                currentUser.pairedDevice = null
                currentUser.pairedDeviceId = 0
                // The delegate is set before updateCurrentUser so that the result callbacks reach
                // it.
                userService.setServiceDelegate(object : ServiceDelegate {

                    override fun serviceFinished(service: AbstractService) {
                        val blActivity = bluetoothActivity
                        val activity = this@AccountSettingsFragment.activity
                        if (blActivity != null && activity != null) {
                            // Cleanup
                            val deviceManager = DeviceManager.getInstance(blActivity)
                            if (deviceManager.active != null) {
                                deviceManager.active!!.disconnect()
                                deviceManager.active = null
                            }
                            val pairIntent = Intent(activity, ChooseTrackerActivity::class.java)
                            startActivity(pairIntent)
                        }
                    }

                    override fun serviceProgress(service: AbstractService, progress: Int) {
                    }

                    override fun serviceFailed(service: AbstractService, message: String) {
                        val fragmentManager = fragmentManager
                        if (fragmentManager != null) {
                            Dialogs.ErrorDialog()
                                .setErrorMessage("Unpair Error", message, false)
                                .show(fragmentManager, "UNPAIR_ERROR")
                        }
                    }

                })
                userService.updateCurrentUser(currentUser)
            }
            if (device != null)
                return
        }
        val pairIntent = Intent(activity, ChooseTrackerActivity::class.java)
        startActivity(pairIntent)
    }

    /**
     * Clears the session and hands the result to AttendNewEventCallback, which receives the
     * activity and this fragment.
     */
    private fun attendNewEvent() {
        val activity = activity ?: return
        val sessionManager = SessionManager(activity)
        sessionManager.clearSession(AttendNewEventCallback(activity, this))
    }


    /**
     * Combines the counts named stepsSyncedCount and stepsCount with the synced and total ticket
     * counts into one floored percentage. For example, with 20 of 30 blocks and 8 of 10 tickets,
     * (8+20)/(30+10)*100 = 70, shown as "Sync Status: 70%". With both totals at zero, 0/0.0 is NaN
     * and toInt() yields 0.
     */
    private fun updateStepsUploaded() {
        val stepsService = StepsBlockService(activity!!)
        val stepsCount = stepsService.countSteps(false, false)
        val stepsSyncedCount = stepsService.countSteps(true, false)
        var ticketSyncedCount = 0
        val ticketService = TicketService(activity!!)
        val total = ticketService.ticketCount

        val unsynced = ticketService.findUnsynchronizedTickets()
        ticketSyncedCount = total - unsynced!!.size

        val percentSynced = Math.floor((ticketSyncedCount + stepsSyncedCount!!) / ((stepsCount!! + total).toDouble()) * 100).toInt()
        stepsuploaded!!.text = "Sync Status: $percentSynced%"
        stepsuploaded!!.isSelected = true
    }

    /**
     * Shows the rounded percentage of uploaded tickets; for example, 8 of 10 gives "Scans
     * Uploaded: 80% (8 of 10)". With no tickets, 0/0f is NaN and Math.round gives 0. Any exception
     * leaves the previous text in place.
     */
    private fun updateScansUploaded() {
        val ticketService = TicketService(activity!!)
        val totalscans = ticketService.ticketCount
        try {
            val notUploaded = ticketService.findUnsynchronizedTickets()
            val actuallyUploaded = totalscans - notUploaded!!.size
            val percentSynced = Math.round(actuallyUploaded / (totalscans.toFloat()) * 100)
            scansuploaded!!.text =
                    "Scans Uploaded: $percentSynced% ($actuallyUploaded of $totalscans)"
            scansuploaded!!.isSelected = true
        } catch (e: Exception) {

        }

    }

    /**
     * The text is a fixed literal rather than being read from package information.
     */
    private fun updateVersion() {
        version!!.text = "Version 7.2.0 build 2021033101"
    }

    /**
     * An id of 0 marks the device as not yet synced, the same value togglePairing writes when
     * clearing a pairing. For example, a device named X with id 0 shows "Tracker paired: X
     * (unsynced)". The unpair button's label follows the pairing state.
     */
    private fun updateTracker() {
        val device = DeviceService(activity).pairedDevice
        if (device != null) {
            tracker!!.text = "Tracker paired: " + device.name + if (device.id == 0) " (unsynced)" else ""
            unpair!!.text = "Unpair Tracker"
        } else {
            tracker!!.text = "No Tracker Paired"
            unpair!!.text = "Pair Tracker"
        }
    }

    /**
     * The text changes only when the user, their active attendance and its event all exist;
     * otherwise the layout's text remains.
     */
    private fun updateAttendance() {
        val userService = UserService(activity!!)
        val currentUser = userService.currentUser
        if (currentUser != null) {
            val attendance = currentUser.activeAttendance
            if (attendance != null) {
                val event = attendance.event
                if (event != null) {
                    attending!!.text = "Currently attending " + event.title
                }
            }
        }

    }

    /**
     * Each lookup throws if the view under that id in the layout is of another type.
     */
    private fun connectFields(rootView: View) {
        // Every later !! on these fields depends on this binding; an id absent from the layout
        // leaves its field null.
        branding = rootView.findViewById(R.id.branding)
        email = rootView.findViewById(R.id.email)
        firstname = rootView.findViewById(R.id.firstname)
        lastname = rootView.findViewById(R.id.lastname)
        companyname = rootView.findViewById(R.id.companyname)
        jobtitle = rootView.findViewById(R.id.jobtitle)
        custom1 = rootView.findViewById(R.id.custom1)
        custom2 = rootView.findViewById(R.id.custom2)
        custom3 = rootView.findViewById(R.id.custom3)
        custom4 = rootView.findViewById(R.id.custom4)
        custom5 = rootView.findViewById(R.id.custom5)
        groupSpinner = rootView.findViewById(R.id.groupSpinner)
        nickname = rootView.findViewById(R.id.nickname)
        password = rootView.findViewById(R.id.password)
        confirmpassword = rootView.findViewById(R.id.confirmpassword)
        country = rootView.findViewById(R.id.country)
        countryflag = rootView.findViewById(R.id.countryflag)
        countryname = rootView.findViewById(R.id.countryname)
        terms = rootView.findViewById(R.id.terms)
        policy = rootView.findViewById(R.id.policy)
        unpair = rootView.findViewById(R.id.unpair)
        attending = rootView.findViewById(R.id.attending)
        accepttermandprivacy = rootView.findViewById(R.id.accepttermandprivacy)
        attend = rootView.findViewById(R.id.attend)
        register = rootView.findViewById(R.id.register)
        alreadyRegistered = rootView.findViewById(R.id.alreadyregistered)
        version = rootView.findViewById(R.id.version)
        tracker = rootView.findViewById(R.id.tracker)
        stepsuploaded = rootView.findViewById(R.id.stepsuploaded)
        scansuploaded = rootView.findViewById(R.id.scansuploaded)
        metric = rootView.findViewById(R.id.metric)
        miles = rootView.findViewById(R.id.miles)
        kilometers = rootView.findViewById(R.id.kilometers)
        separator = rootView.findViewById(R.id.separator)
        separator2 = rootView.findViewById(R.id.separator2)
        separator3 = rootView.findViewById(R.id.separator3)
        separator4 = rootView.findViewById(R.id.separator4)
    }

    /**
     * Copies the current user into the form and does nothing when there is none, as during
     * registration. A metric value of true checks kilometers. A flag that cannot be found falls
     * back to the US flag, but countryCode still takes the user's code.
     */
    private fun loadUser() {
        val userService = UserService(activity!!)
        val currentUser = userService.currentUser
        if (currentUser != null) {
            email!!.setText(currentUser.email)
            firstname!!.setText(currentUser.firstName)
            lastname!!.setText(currentUser.lastName)
            companyname!!.setText(currentUser.companyName)
            jobtitle!!.setText(currentUser.jobTitle)
            custom1!!.setText(currentUser.custom1)
            custom2!!.setText(currentUser.custom2)
            custom3!!.setText(currentUser.custom3)
            custom4!!.setText(currentUser.custom4)
            custom5!!.setText(currentUser.custom5)
            // Matches the group by string against the spinner items; if nothing matches, the
            // selection is left unchanged.
            if (currentUser.group != null)
                selectSpinnerItemByValue(groupSpinner, currentUser.group)
            else
                groupSpinner!!.setSelection(0)
            nickname!!.setText(currentUser.nickName)
            countryname!!.text = currentUser.country
            metric!!.check(if (currentUser.metric) R.id.kilometers else R.id.miles)
            if (currentUser.countryCode2 != null) {
                try {
                    val code = currentUser.countryCode2
                    countryflag!!.setImageResource(
                        CountryHelper.getFlagImageId(
                            activity,
                            code!!
                        )
                    )
                } catch (e: Resources.NotFoundException) {
                    Log.e(TAG, "No flag found for country with code: " + currentUser.countryCode2)
                    countryflag!!.setImageResource(CountryHelper.getFlagImageId(activity, "US"))
                }

                countryCode = currentUser.countryCode2
            }
        }
    }

    /**
     * Failed validation reports one generic message; the field-level errors have already been set
     * by the validators. Registration builds a fresh User carrying the entered email, while
     * editing changes the current user and never copies the email. If editing finds no current
     * user, it only logs and the callback is never invoked.
     */
    override fun saveUser(callback: AccountSettingsActivity.SaveCallback) {
        // Close keyboard
        hideKeyboard()

        if (!validateFields()) {
            Log.v(TAG, "Validation failed")
            callback.failure("Please complete required fields")
            return
        }

        val userService = UserService(activity!!)
        var user = userService.currentUser

        if (registrationMode) {
            user = User()
            user.email = email!!.text.toString()
        }

        if (user != null) {
            user.firstName = firstname!!.text.toString()
            user.lastName = lastname!!.text.toString()
            user.companyName = companyname!!.text.toString()
            user.jobTitle = jobtitle!!.text.toString()
            user.custom1 = custom1!!.text.toString()
            user.custom2 = custom2!!.text.toString()
            user.custom3 = custom3!!.text.toString()
            user.custom4 = custom4!!.text.toString()
            user.custom5 = custom5!!.text.toString()
            val theme = currentTheme
            if (theme != null) {
                val customLabels = theme.customLabels
                if (customLabels != null)
                    // Stores the theme's custom labels on the user together with the custom field
                    // values.
                    user._customLabels = customLabels
            }
            // Position 0 is the prompt, so choosing it leaves the user's existing group unchanged.
            if (groupSpinner!!.selectedItemPosition != 0)
                if (groupSpinner!!.selectedItem != null)
                    user.group = groupSpinner!!.selectedItem.toString()
            user.nickName = nickname!!.text.toString()
            user.countryCode2 = countryCode
            user.country = countryname!!.text.toString()
            // When both password fields are empty, the user's password fields are left as they
            // were.
            if (password!!.text.length > 0 || confirmpassword!!.text.length > 0) {
                user.password = password!!.text.toString()
                user.passwordConfirmation = confirmpassword!!.text.toString()
            }
            user.metric = metric!!.checkedRadioButtonId == R.id.kilometers

            val progress = Dialogs.Progress().setProgressTitle(if (registrationMode) "Registering User" else "Updating Account Settings")
            // The progress dialog is handed to SaveUserServiceDelegate along with the callback,
            // which receives the outcome of the call below.
            progress.show(parentFragmentManager, "REGISTRATION_PROGRESS")

            userService.setServiceDelegate(SaveUserServiceDelegate(progress, callback))
            if (registrationMode) {
                // Passes the current event's activation code, or null when there is no current
                // event.
                userService.registerUser(user, currentEvent?.activationCode)
            } else {
                userService.updateCurrentUser(user)
            }
        } else {
            Log.v(TAG, "currentUser should not be null")
        }
    }

    /**
     * Uses the focused view's window token; nothing happens when no view has focus.
     */
    private fun hideKeyboard() {
        // Hide the soft keyboard if a view has focus
        val view = activity!!.currentFocus
        if (view != null) {
            val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only that field gets a new
     * error. A spinner still on its prompt fails without any error text. In edit mode, empty
     * password fields skip every password check. For passwords, the match is checked before the
     * length; for example, "abc" in both fields passes the match check and then fails the
     * six-character minimum.
     */
    private fun validateFields(): Boolean {

        if (!validateNotEmpty(email!!))
            return false
        if (!validateNotEmpty(firstname!!))
            return false
        if (!validateNotEmpty(lastname!!))
            return false
        if (!validateNotEmpty(companyname!!))
            return false
        if (!validateNotEmpty(nickname!!))
            return false
        if (registrationMode) {
            if (!validateNotEmpty(password!!))
                return false
            if (!validateNotEmpty(confirmpassword!!))
                return false
        }
        if (groupSpinner!!.visibility == View.VISIBLE && groupSpinner!!.selectedItemPosition == 0)
            return false
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email!!.text.toString()).matches()) {
            email!!.error = "Invalid email address format"
            return false
        } else
            email!!.error = null

        if (password!!.length() > 0 || confirmpassword!!.length() > 0) {
            val pass = password!!.text.toString()
            val match = confirmpassword!!.text.toString()
            if (pass != match) {
                confirmpassword!!.error = "Your passwords must match"
                return false
            } else
                confirmpassword!!.error = null
            if (pass.length < 6) {
                password!!.error = "Your password must be at least 6 characters in length"
                return false
            } else
                password!!.error = null
        }

        return true
    }

    /**
     * Fields that are GONE or INVISIBLE always pass. The message is built from the hint, so a hint
     * of "First Name" gives "First Name is required".
     */
    private fun validateNotEmpty(field: EditText): Boolean {
        if (field.visibility != View.VISIBLE)
            return true
        if (field.text.length == 0) {
            field.error = field.hint.toString() + " is required"
            return false
        }
        field.error = null
        return true
    }


    /**
     * Because the when is used as an expression, adding a UserAttribute entry requires a new
     * branch here. COUNTRY maps to the whole country container rather than the name button.
     */
    private fun getViewForAttribute(attr: UserAttribute): View? {
        return when (attr) {
            UserAttribute.GROUP -> groupSpinner
            UserAttribute.FIRSTNAME -> firstname
            UserAttribute.LASTNAME -> lastname
            UserAttribute.COMPANYNAME -> companyname
            UserAttribute.JOBTITLE -> jobtitle
            UserAttribute.COUNTRY -> country
        }
    }

    /**
     * Builds a new array on each read, ordered custom1 to custom5, so index i belongs to the
     * (i+1)th custom field.
     */
    private val customAttributeViews: Array<EditText?>
        get() {
            return arrayOf(custom1, custom2, custom3, custom4, custom5)
        }

    /**
     * Runs after setRegistrationMode in onStart, so the theme's hidden attributes win over the
     * mode-based visibility.
     */
    private fun hideUnusedAttributes() {
        val theme = currentTheme
        if (theme != null) {
            for (attr in theme.hiddenUserAttributeSet) {
                val view = getViewForAttribute(attr)
                view!!.visibility = View.GONE
            }
        }
    }

    /**
     * The i-th theme label becomes the hint of the i-th custom field; for example, labels [Dept,
     * Site] go to custom1 and custom2. Fields beyond the label count keep their layout visibility.
     * Under a challenge-profile event, every labeled custom field is GONE.
     */
    private fun showCustomAttributes() {
        val theme = currentTheme
        if (theme != null) {
            val event = currentEvent
            val visibility = if (event != null && event.usesChallengeProfile) View.GONE else View.VISIBLE
            var i = 0
            for (customLabel in theme.customLabelList) {
                val view = customAttributeViews[i]
                view!!.visibility = visibility
                view.hint = customLabel
                i++
            }
        }
    }


    companion object {
        /**
         * Log tag, taken from the class's simple name.
         */
        protected var TAG: String = AccountSettingsFragment::class.java.simpleName

        /**
         * Works only when the spinner's adapter is an ArrayAdapter, and selects the first item
         * whose string equals value. For example, "B" among [prompt, A, B] selects position 2. If
         * there is no adapter or no match, nothing changes.
         */
        private fun selectSpinnerItemByValue(spinner: Spinner?, value: String?) {
            val adapter = (if (spinner != null) spinner.adapter else null) as? ArrayAdapter<*>
            if (adapter != null) {
                for (position in 0 until adapter.count) {
                    if (adapter.getItem(position).toString() == value) {
                        spinner!!.setSelection(position)
                        return
                    }
                }
            }
        }
    }

}
