package gkey.gaimap.tools;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import gkey.gaimap.R;

public class DialogUtils {
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_SUCCESS = 2;

    /**
     * Shows a message with an OK button. Without a title, type picks one: TYPE_ERROR an error
     * title and icon, TYPE_SUCCESS a success title and icon, any other type none.
     */
    public static void showAlert(Context context, String title, String message, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        if (type == TYPE_ERROR) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            // A title the caller passes is kept; only the icon comes from the type.
            if (title == null) title = context.getString(R.string.dialog_error);
        } else if (type == TYPE_SUCCESS) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
            if (title == null) title = context.getString(R.string.dialog_success);
        }
        // With another type and no title, only the message and OK show.
        if (title != null) builder.setTitle(title);
        builder.show();
    }
}
