/*
 * Inflates the login layout, then prefills and themes the fields. The login button validates the
 * input, shows a progress dialog kept in progress, and sends the login with a LoginCallback that
 * dismisses that dialog and takes over from there. Forgot opens ForgotActivity.
 */
package com.solrodor.walkingchallenge.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.solrodor.helpers.CredentialHelper
import com.solrodor.helpers.Dialogs
import com.solrodor.model.ModelManager

/**
 * Email and password login against the backend. The fields start with the prefills LoginActivity
 * passes, else with the credentials saved at the last login or registration.
 */
class LoginFragment : ThemeableFragment() {
    var emailPrefill: String? = null
    var passwordPrefill: String? = null

    private lateinit var email: EditText
    private lateinit var password: EditText
    /**
     * Internal so LoginCallback can dismiss it; replaced on each login attempt.
     */
    internal var progress: Dialogs.Progress? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_login, container, false)
        email = rootView.findViewById(R.id.email)
        password = rootView.findViewById(R.id.password)
        val loginButton = rootView.findViewById<Button>(R.id.loginbutton)
        val forgotButton = rootView.findViewById<Button>(R.id.forgotbutton)

        val saved = requireActivity().getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        // A non-null prefill wins even when the preferences hold saved credentials.
        email.setText(emailPrefill ?: saved.getString(CredentialHelper.EMAIL_KEY, null))
        password.setText(passwordPrefill ?: saved.getString(CredentialHelper.PASSWORD_KEY, null))

        loginButton.setOnClickListener { login() }
        forgotButton.setOnClickListener { startActivity(Intent(activity, ForgotActivity::class.java)) }

        themeWidget(email)
        themeWidget(password)
        themeWidget(loginButton)
        themeWidget(forgotButton)
        return rootView
    }

    private fun login() {
        val activity = activity ?: return
        // The email is trimmed before the check and the call, but the password is not, so spaces
        // count as part of it.
        val emailText = email.text.toString().trim()
        val passwordText = password.text.toString()
        if (emailText.isEmpty()) {
            email.error = "Email is required"
            return
        }
        // Errors are cleared as each field passes, so a corrected field loses its old message.
        email.error = null
        if (passwordText.isEmpty()) {
            password.error = "Password is required"
            return
        }
        password.error = null

        val progress = Dialogs.Progress().setProgressTitle("Logging In")
        this.progress = progress
        // Shown on parentFragmentManager before the request starts, so the callback always finds a
        // dialog to dismiss.
        progress.show(parentFragmentManager, "LOGIN_PROGRESS")
        // Retrofit runs the request asynchronously; the result arrives later in LoginCallback.
        ModelManager.getInstance(activity).rest.restUser
            .login(emailText, passwordText, LoginCallback(this, emailText, passwordText))
    }

    companion object {
        /**
         * The preferences the login is saved in, as AccountSettingsFragment saves it at
         * registration.
         */
        const val LOGIN_PREFS = "loginPrefs"
    }
}
