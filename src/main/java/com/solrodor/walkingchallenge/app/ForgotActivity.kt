/*
 * A screen that hosts a single fragment with email, reset code, new password and confirmation
 * fields plus two buttons. The fragment is added only on first creation. The fragment finds its
 * views in onCreateView, gives click handling to TokenClickListener and ResetClickListener,
 * passing itself to each, and then themes every widget.
 */
package com.solrodor.walkingchallenge.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

class ForgotActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)

        // The bundle is null only on first creation. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, PlaceholderFragment())
                    .commit()
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : ThemeableFragment() {

        /**
         * These fields are assigned in onCreateView and are public to code that holds the
         * fragment. Reading them earlier throws UninitializedPropertyAccessException.
         */
        lateinit var email: EditText
        lateinit var token: EditText
        lateinit
        var password: EditText
        lateinit var confirmation: EditText
        /**
         * The buttons are nullable, which is why the listeners and theming reach them through safe
         * calls.
         */
        private var tokenButton: Button? = null
        private var resetButton: Button? = null

        override
        fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                         savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_forgot, container, false)
            email = rootView.findViewById(R.id.resetemail)
            tokenButton = rootView.findViewById(R.id.tokenbutton)
            token = rootView.findViewById(R.id.resetcode)
            password = rootView.findViewById(R.id.newpassword)
            confirmation = rootView.findViewById(R.id.newpasswordconfirmation)
            resetButton = rootView.findViewById(R.id.resetbutton)

            // Each listener receives this fragment instance.
            tokenButton?.setOnClickListener(TokenClickListener(this))
            resetButton?.setOnClickListener(ResetClickListener(this))
            // Runs after every findViewById, so all six widgets are assigned before they are
            // themed.
            applyTheming()

            return rootView
        }

        private fun applyTheming() {
            themeWidget(email)
            themeWidget(tokenButton)
            themeWidget(token)
            themeWidget(password)
            themeWidget(confirmation)
            themeWidget(resetButton)
        }
    }
}
