package app.landenor.landenor_denki_air_con.devices;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Cards move by vertical drag only. Swipe directions are 0.
 */
public class CardDragCallback extends ItemTouchHelper.SimpleCallback {

    private FuncEditAdapter adapter;

    public CardDragCallback(FuncEditAdapter adapter) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);

        this.adapter = adapter;
    }

    @Override
    public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // A holder whose getAdapterPosition() is greater than countDefaultCards() - 1 gets 0; any other holder gets
        // the superclass result.
        if (holder.getAdapterPosition() > adapter.countDefaultCards() - 1) {
            return 0;
        }

        return super.getDragDirs(recyclerView, holder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder curHolder, RecyclerView.ViewHolder targetHolder) {
        // Clamps the target, for example to 2 when countDefaultCards() is 3 and targetHolder.getAdapterPosition() is
        // 5.
        int target = targetHolder.getAdapterPosition() > adapter.countDefaultCards() - 1 ? adapter.countDefaultCards() - 1 : targetHolder.getAdapterPosition();
        adapter.moveItem(curHolder.getAdapterPosition(), target);

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int viewType) {
    }
}
