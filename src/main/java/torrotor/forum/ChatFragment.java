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
    protected ChatAdapter adapter;

    protected int lastPid = 0;
    protected boolean loading = false;
    protected Handler handler = new Handler();
    static int lastVisibleIndex;
    private Runnable refreshTask;
    SmileyLoader chatSession;
    ProgressBar loadingBar;

    public SmileyLoader getChatSession() {
        return chatSession;
    }

    public void loadMessages(final ListView lv) {
        if(loading)
            return;
        loading = true;
        MainActivity currentActivity = (MainActivity)this.m();
        (new Thread(new ChatFetchTask(this, currentActivity, lv))).start();
    }

    @Override
    public void C0() {
        super.C0();
        if (refreshTask != null) {
            loading = false;
            handler.postDelayed(refreshTask, 5000);
        }
    }

    @Override
    public void x0() {
        super.x0();
        loading = true;
        loading = false;
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void p0() {
        super.p0();
        if (adapter != null) {
            adapter.clear();
            lastPid = 0;
            loading = false;
        }
        if(handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void m0() {
        super.m0();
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
            listener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void h0(Bundle savedInstanceState)
    {
        super.h0(savedInstanceState);
        if (r() != null) {
            String mParam1 = r().getString("param1");
            String mParam2 = r().getString("param2");
        }
        chatSession = new SmileyLoader(m(), false);
        if(handler == null)
            handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        final Activity activity = m();

        loadingBar = view.findViewById(R.id.chat_loading);

        final ListView lv = view.findViewById(R.id.chat_msg);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            protected boolean idle = false;
            protected boolean loadAllowed = true;
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleIndex = firstVisibleItem+visibleItemCount;
                if ((lastVisibleIndex >= totalItemCount - 4) && (totalItemCount > 0) && idle && loadAllowed) {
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

        final EditText editBox = (EditText)view.findViewById(R.id.editor_message);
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

        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
        refreshTask = new Runnable() {
            public void run() {
                loadMessages(lv);
                handler.postDelayed(this, 8000);
            }
        };

        handler.postDelayed(refreshTask, 8000);

        return view;
    }
}
