/*
 * Fills the name and email views from the current user each time the screen starts, or shows a
 * placeholder when no user is signed in.
 */
package com.solrodor.walkingchallenge.app.account

import android.os.Bundle
import android.widget.TextView
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Opened after a single sign-on login that yields an access token: shows the current user.
 */
class UserProfileActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        title = "Profile"
    }

    /**
     * Reading in onStart refreshes the views whenever the screen comes back to the foreground.
     */
    override fun onStart() {
        super.onStart()
        val user = UserService(this).currentUser
        val name = findViewById<TextView>(R.id.name)
        val email = findViewById<TextView>(R.id.email)
        if (user != null) {
            // listOfNotNull drops missing parts: first "Ann" with no last name gives "Ann", and
            // both missing gives an empty string.
            name.text = listOfNotNull(user.firstName, user.lastName).joinToString(" ")
            email.text = user.email
        } else {
            name.text = "No user signed in"
            email.text = ""
        }
    }
}
