/*
 * A single-choice dialog of the chat radii from resources, with the user's current radius
 * preselected. Picking one stores it on the user, saves the user locally, sends
 * update_user_settings to the server, and then, if the chat screen's callback is set, reports the
 * new radius and reloads the messages.
 */
package gkey.gaimap.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;

import gkey.gaimap.Application;
import gkey.gaimap.ChatActivity;
import gkey.gaimap.R;

/**
 * Chooses the chat radius: saves it for the user, tells the server and reloads the chat.
 */
public class ChatSettingsFragment extends DialogFragment {

    private String TAG = "ChatSettingsFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The radius values are also the labels, each formatted through chat_radius_km.
        final int[] radii = getResources().getIntArray(R.array.chat_radius_values);
        String[] names = new String[radii.length];
        // -1 leaves every item unchecked, which happens when there is no user or the user's radius
        // is not in the list.
        int checked = -1;
        for (int i = 0; i < radii.length; i++) {
            names[i] = getString(R.string.chat_radius_km, radii[i]);
            if (Application.user != null && radii[i] == Application.user.getRadius()) checked = i;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.chat_settings_title)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    setRadius(radii[which]);
                    dismiss();
                })
                .create();
    }

    private void setRadius(int r) {
        Application.user.setRadius(r);
        // Saves locally before the server call, so the local save happens even when the emit
        // fails.
        Application.userSession.saveUser(Application.user);
        // A JSON or emit failure is only logged; the dialog still closes and the chat still
        // reloads.
        try {
            JSONObject data = new JSONObject();
            data.put("radius", r);
            Application.socket.emit("update_user_settings", data);
        } catch (Exception e) {
            Log.e(TAG, "setRadius: " + e.toString());
        }
        // The callback is null while no chat screen has set it. The radius is reported before the
        // reload, in that order.
        if (ChatActivity.callback != null) {
            ChatActivity.callback.onRadiusChanged(r);
            ChatActivity.callback.loadMessages();
        }
    }
}
