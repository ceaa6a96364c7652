/*
 * Opens the card editor from the edit button of the "more" page of a unit whose cards are
 * "Control,Mode,Swing". It taps the delete buttons on two rows, checks that the divider cannot be
 * dragged, and drags Swing over Control through CardDragCallback. Done must finish the editor and
 * save the new list on the server. The same UnitRule pager must then show the saved cards in that
 * order.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The card editor: reorder, add and remove cards; the list is saved on the server and shown by the next pager. */
@RunWith(RobolectricTestRunner.class)
public class CardEditorTest {
    @Rule
    public UnitRule rule = new UnitRule(1, 3, "Control,Mode,Swing");

    /**
     * Searches only the children the RecyclerView has laid out. It returns the first whose txtFunc
     * text equals the label, or null if none does.
     */
    private static View row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.txtFunc)).getText().toString().equals(label))
                return list.getChildAt(i);
        return null;
    }

    /** A drag of one row over another: the step ItemTouchHelper hands to the editor's callback. */
    private static void drag(RecyclerView list, View row, View over) {
        // Calls onMove directly, as ItemTouchHelper would mid-drag, then idles the main looper so
        // the adapter's posted changes are laid out before the next row lookup.
        CardDragCallback drag = new CardDragCallback((FuncEditAdapter) list.getAdapter());
        drag.onMove(list, list.getChildViewHolder(row), list.getChildViewHolder(over));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEditedCardListIsSavedAndShownByTheNextPager() throws Exception {
        View edit = UnitRule.card(UnitRule.page(rule.pager(), ControlMoreFragment.class), R.id.btnEdit);
        edit.findViewById(R.id.btnEdit).performClick();
        Activity editor = UnitRule.started((Activity) edit.getContext());
        RecyclerView list = editor.findViewById(R.id.recyclerEditFunc);
        shadowOf(Looper.getMainLooper()).idle();

        // From Control,Mode,Swing, the delete buttons on Mode and Fan and the drag of Swing over
        // Control must save exactly "Swing,Control,Fan".
        row(list, editor.getString(R.string.edit_func_control_mode)).findViewById(R.id.imgBtnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, editor.getString(R.string.edit_func_control_fan)).findViewById(R.id.imgBtnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View divider = row(list, editor.getString(R.string.edit_func_more_func));
        // The divider row reports 0 drag directions, so it can never be moved.
        assertEquals(0, new CardDragCallback((FuncEditAdapter) list.getAdapter()).getDragDirs(list, list.getChildViewHolder(divider)));
        drag(list, row(list, editor.getString(R.string.edit_func_control_swing)), row(list, editor.getString(R.string.edit_func_control)));
        editor.findViewById(R.id.btnEditDone).performClick();
        // The server list is checked only after the editor finishes, once Done has run.
        await(() -> editor.isFinishing());
        assertEquals("Swing,Control,Fan",
                rule.server.accounts.account("ann@example.com").units.get(UnitRule.SERIAL).customFunction);

        RecyclerView cards = UnitRule.page(rule.pager(), ControlMoreFragment.class).findViewById(R.id.recyclerList);
        // The pager rebuilt from the saved list has 5 items, with the three cards at adapter
        // positions 1 to 3. Scrolling to position 3 makes sure their holders are laid out, since
        // findViewHolderForAdapterPosition gives null for rows that are not.
        await(() -> cards.getAdapter().getItemCount() == 5);
        cards.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.cardSwingView, cards.findViewHolderForAdapterPosition(1).itemView.getId());
        assertEquals(R.id.cardControlView, cards.findViewHolderForAdapterPosition(2).itemView.getId());
        assertEquals(R.id.cardFanView, cards.findViewHolderForAdapterPosition(3).itemView.getId());
    }
}
