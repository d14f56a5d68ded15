package torrotor.forum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip that shows every item of its adapter side by side and scrolls sideways.
 */
public class ItemListView<T extends Adapter> extends HorizontalScrollView {

    public interface ItemClickListener {
        void onItemClick(ItemListView<?> parent, View view, int position, long id);
    }

    private final LinearLayout strip;
    private T adapter;
    private ItemClickListener itemClickListener;

    public ItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip);
    }

    /**
     * Every item's view is built here at once. A CursorAdapter therefore reads all its rows now,
     * so its database may be closed right after this call.
     */
    public void setAdapter(T adapter) {
        this.adapter = adapter;
        fill();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    private void fill() {
        strip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View child = adapter.getView(i, null, strip);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after setAdapter still gets
                    // the clicks.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(ItemListView.this, v, position, adapter.getItemId(position));
                    }
                }
            });
            strip.addView(child);
        }
    }
}
