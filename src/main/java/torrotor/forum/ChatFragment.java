/*
 * Chat screen that pages messages into a ListView and polls for new ones. loadMessages is the one
 * entry point: it sets the loading flag and starts a ChatFetchTask thread. With ChatUiUpdate, that
 * thread appends rows to the shared adapter and advances lastPid. Fetches start from onCreateView,
 * from the scroll listener when the user stops near the end of the list, and from refreshTask,
 * which the Handler reruns every 8 seconds. Lifecycle callbacks stop or restart that timer and
 * reset adapter, lastPid and loading, so later fetches start again from the beginning.
 */
package torrotor.forum;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import tw.torrotor.torrotor.R;
import torrotor.forum.adapters.ChatAdapter;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.SmileyLoader;

public class ChatFragment extends BaseFragment
{
    /**
     * Created by ChatUiUpdate on the first non-empty result and null until then; onDetach and
     * onLowMemory empty it but keep the instance.
     */
    protected ChatAdapter adapter;

    /**
     * pid of the last row in the most recent page; sent as lastpid so that each fetch continues
     * after it, and reset to 0 to reload from the start.
     */
    protected int lastPid = 0;
    /**
     * Guard against overlapping fetches; set here and cleared by ChatFetchTask or ChatUiUpdate, on
     * the worker and UI threads.
     */
    protected boolean loading = false;
    protected Handler handler = new Handler();
    /**
     * Static, so shared by all instances; ChatUiUpdate uses it to place a newly created adapter's
     * list at the row the user last reached.
     */
    static int lastVisibleIndex;
    private Runnable refreshTask;
    SmileyLoader smileyLoader;
    ProgressBar loadingBar;

    public SmileyLoader getSmileyLoader() {
        return smileyLoader;
    }

    public void loadMessages(final ListView lv) {
        // Returns silently while a fetch is running, so the timer and the scroll listener cannot
        // stack requests.
        if(loading)
            return;
        loading = true;
        MainActivity currentActivity = (MainActivity)this.getActivity();
        (new Thread(new ChatFetchTask(this, currentActivity, lv))).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshTask != null) {
            loading = false;
            // Polling restarts only if onCreateView has built the task; the first run comes after
            // 5 s and refreshTask then reposts itself every 8 s, with loading cleared so that
            // first run is not skipped.
            handler.postDelayed(refreshTask, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        loading = true;
        loading = false;
        // Stops polling while paused; onResume posts the task again.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (adapter != null) {
            // Dropping the rows together with lastPid=0 makes the next fetch reload from the
            // start.
            adapter.clear();
            lastPid = 0;
            loading = false;
        }
        if(handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Handler is nulled here; onCreate builds a new one if the fragment is created again.
        if(handler != null) {
            handler.removeCallbacks(refreshTask);
            handler = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (adapter != null) {
            adapter.clear();
            lastPid = 0;
            loading = false;
        }
    }

    private ChatListener listener;


    public interface ChatListener {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loading = false;

        try {
            // The host activity must implement ChatListener, otherwise attaching fails with a
            // ClassCastException.
            listener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
        smileyLoader = new SmileyLoader(getActivity(), false);
        if(handler == null)
            handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        final Activity activity = getActivity();

        loadingBar = view.findViewById(R.id.chat_loading);

        final ListView lv = view.findViewById(R.id.chat_msg);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            protected boolean idle = false;
            protected boolean loadAllowed = true;
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index just past the last visible row, also kept for ChatUiUpdate.
                lastVisibleIndex = firstVisibleItem+visibleItemCount;
                // Loads more once scrolling has stopped within four rows of the end. E.g. with 20
                // rows and 10 visible from row 7, 17 >= 16 triggers a fetch. totalItemCount > 0
                // keeps an empty list from firing.
                if ((lastVisibleIndex >= totalItemCount - 4) && (totalItemCount > 0) && idle && loadAllowed) {
                    // Clearing idle lets one idle period trigger only one load until the scroll
                    // state changes again.
                    idle = false;
                    loadAllowed = false;
                    loadMessages((ListView) view);
                    loadAllowed = true;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                idle = (scrollState == SCROLL_STATE_IDLE);
            }
        });

        final EditText editBox = view.findViewById(R.id.editor_message);
        editBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                    if(!hasFocus)
                        ForumUtils.hideKeyboard(activity, (EditText)view);
            }
        });

        ForumUtils.setupEditor(activity, this, view, editBox, ForumUrls.chatPostUrl);

        // Fetch and store Chat messages
        loadMessages(lv);

        // Removes a timer left by an earlier view, so only one refresh loop runs and it uses this
        // view's ListView.
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
        refreshTask = new Runnable() {
            public void run() {
                loadMessages(lv);
                // Reposts itself, giving a poll every 8 seconds until the callbacks are removed.
                handler.postDelayed(this, 8000);
            }
        };

        handler.postDelayed(refreshTask, 8000);

        return view;
    }
}
