/*
 * Grants a share bonus through a static, process-wide handoff: a caller stores the type before the
 * share starts, and this screen reads it on creation. The field is cleared before the ticket is
 * created, so a launch with nothing newly recorded closes at once without a dialog. The dialog
 * title comes from the ticket code of a Twitter, Facebook or Error type, falling back to "Share".
 */
package com.solrodor.walkingchallenge.app.socialmedia;

import android.os.Bundle;

import com.solrodor.helpers.Dialogs;
import com.solrodor.model.TicketCode;
import com.solrodor.model.TicketCodeAnalysis;
import com.solrodor.model.TicketCodeType;
import com.solrodor.model.User;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.ThemeableActivity;

/**
 * Opened when a share made by SocialMediaActivity completes: grants the ticket for the most recent ticket code type
 * (recorded before the share started, by AppFeatureLauncher or the scan screen) and shows its scan message; OK
 * closes the screen. An Error type grants nothing and shows its message. The type is used once.
 * Java, so that callers can both assign mostRecentTicketCodeType and call setMostRecentTicketCodeType.
 */
public class NotifyShareCompleteActivity extends ThemeableActivity {

    /**
     * Static, so it lasts between activities of one process but not across a process restart. Null
     * means there is nothing to grant.
     */
    public static TicketCodeType mostRecentTicketCodeType = null;

    public static void setMostRecentTicketCodeType(TicketCodeType ticketCodeType) {
        mostRecentTicketCodeType = ticketCodeType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TicketCodeType type = mostRecentTicketCodeType;
        // Null means nothing was recorded or the value was already used. The screen then closes
        // without showing anything.
        if (type == null) {
            finish();
            return;
        }
        // Cleared before createTicket runs, so a later onCreate cannot grant the same type again.
        mostRecentTicketCodeType = null;

        TicketCodeAnalysis analysis = new TicketCodeAnalysis();
        User user = new UserService(this).getCurrentUser();
        // The attendance is null when there is no current user.
        analysis.createTicket(type, user != null ? user.getActiveAttendance() : null, null);

        Dialogs.OkDialog dialog = new Dialogs.OkDialog().setMessage(title(type), analysis.scanMessage(type));
        dialog.setDelegate(new Dialogs.DialogDelegate() {
            @Override
            public void onOk() {
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(getSupportFragmentManager(), "SHARE_COMPLETE");
    }

    /**
     * Types other than Twitter, Facebook and Error, and codes without a label, give "Share". For
     * example, a Twitter type whose code is labelled "Tweet" gives "Tweet".
     */
    private static String title(TicketCodeType type) {
        TicketCode code = null;
        if (type instanceof TicketCodeType.Twitter) {
            code = ((TicketCodeType.Twitter) type).getTicketCode();
        } else if (type instanceof TicketCodeType.Facebook) {
            code = ((TicketCodeType.Facebook) type).getTicketCode();
        } else if (type instanceof TicketCodeType.Error) {
            code = ((TicketCodeType.Error) type).getTicketCode();
        }
        return code != null && code.getLabel() != null ? code.getLabel() : "Share";
    }
}
