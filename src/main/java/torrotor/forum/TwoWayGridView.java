package torrotor.forum;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The strip of smiley categories in the editor layouts; an ItemListView over a ListAdapter.
 */
public class TwoWayGridView extends ItemListView<ListAdapter> {
    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
