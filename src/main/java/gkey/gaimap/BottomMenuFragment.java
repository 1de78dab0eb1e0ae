/*
 * Shows a bottom sheet listing one of two string arrays, picked by an int argument. The tapped
 * row's index goes to the host activity, which must implement BottomMenuListener.
 */
package gkey.gaimap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/** A bottom sheet listing menu 0 (marker types) or menu 1 (road settings); a tap tells the activity. */
public class BottomMenuFragment extends BottomSheetDialogFragment {

    /**
     * The empty constructor lets the system recreate the fragment; the menu choice then comes back
     * from the saved arguments.
     */
    public BottomMenuFragment() {
    }

    public BottomMenuFragment(int menu) {
        Bundle args = new Bundle();
        args.putInt("menu", menu);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the marker-type menu (0) is shown, and any value other than 1 also
        // picks it.
        int menu = getArguments() == null ? 0 : getArguments().getInt("menu");
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(menu == 1 ? R.array.road_settings : R.array.marker_types)));
        list.setOnItemClickListener((parent, view, i, id) -> {
            ((BottomMenuListener) getActivity()).onMenuItemSelected(i);
            dismiss();
        });
        return list;
    }
}
