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
    public int f(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // A holder whose e() is greater than getMovableCount() - 1 gets 0; any other holder gets
        // the superclass result.
        if (holder.e() > adapter.getMovableCount() - 1) {
            return 0;
        }

        return super.f(recyclerView, holder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder curHolder, RecyclerView.ViewHolder targetHolder) {
        // Clamps the target, for example to 2 when getMovableCount() is 3 and targetHolder.e() is
        // 5.
        int target = targetHolder.e() > adapter.getMovableCount() - 1 ? adapter.getMovableCount() - 1 : targetHolder.e();
        adapter.moveItem(curHolder.e(), target);

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int viewType) {
    }
}
