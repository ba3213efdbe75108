/*
 * Adapter for a drag-to-reorder list of (id, label) pairs. Each row shows its label, is tagged
 * with it, and is greyed when the Widget found for that label is not enabled. Item ids come from
 * each pair's first value, so the drag library can follow items as they move.
 */
package pt.me.daldeto.alwaysondisplay.ui.adapters;

import android.graphics.Color;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.state.Widget;

public class ElementAdapter extends DragItemAdapter<Pair<Long, String>, ElementAdapter.ElementViewHolder> {

    private int layoutId;
    private int grabHandleId;
    private boolean dragOnLongPress;

    public ElementAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        // Stable ids let the list track items by id while they are dragged, so every pair's first
        // value must be unique in the list.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ElementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ElementViewHolder holder, int position) {
        // super runs first so the library can bind its own drag state to this holder.
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        holder.label.setText(text);
        holder.itemView.setTag(text);

        Widget widget = Widget.fromLabel(mItemList.get(position).second);
        // A full rebind after a toggle recolours the row through applyState.
        holder.applyState(widget.isEnabled());
    }

    @Override
    public long getItemId(int position) {
        return mItemList.get(position).first;
    }

    public class ElementViewHolder extends DragItemAdapter.ViewHolder {
        public TextView label;

        public ElementViewHolder(final View itemView) {
            // Dragging starts from the view with grabHandleId, or on a long press when
            // dragOnLongPress is true.
            super(itemView, grabHandleId, dragOnLongPress);
            label = (TextView) itemView.findViewById(R.id.text);
        }

        public void applyState(boolean enabled) {
            if(!enabled)
                label.setTextColor(Color.GRAY);
            else label.setTextColor(Color.BLACK);
        }
    }
}
