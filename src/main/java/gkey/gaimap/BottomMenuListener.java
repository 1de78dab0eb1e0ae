package gkey.gaimap;

/** Told which row of a BottomMenuFragment was tapped. */
public interface BottomMenuListener {
    /**
     * index is the tapped row, counted from 0.
     */
    void onMenuItemSelected(int index);
}
