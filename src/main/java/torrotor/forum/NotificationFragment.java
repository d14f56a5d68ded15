package torrotor.forum;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTabHost;

import torrotor.forum.privatemsg.NoticeCursorFragment;
import torrotor.forum.privatemsg.NoticeListFragment;
import torrotor.forum.privatemsg.PrivateMessageFragment;
import tw.torrotor.torrotor.R;

/**
 * Hosts three tabs in a fixed order and picks the opening tab and a start plid from the arguments.
 */
public class NotificationFragment extends BaseFragment {


    private FragmentTabHost tabHost;

    private OnFragmentInteractionListener mListener;

    private int startPlid = 0;

    public FragmentTabHost getTabHost() {
        return tabHost;
    }

    @Override
    public void d0(Activity activity) {
        super.d0(activity);

        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise the failed
            // cast is rethrown with the activity's name in the message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void h0(Bundle savedInstanceState) {
        super.h0(savedInstanceState);
        if (r() != null) {
            String mParam1 = r().getString("param1");
            String mParam2 = r().getString("param2");
        }
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_noti, container, false);

        Bundle args = null;
        tabHost = (FragmentTabHost) view.findViewById(R.id.tabhost);
        tabHost.g(m(), s(), R.id.realtabcontent);

        // The order these tabs are added sets the indexes "onStartPageItem" refers to: 0 unread, 1
        // read, 2 private messages.
        tabHost.a(tabHost.newTabSpec("UnreadFragment").setIndicator(L(R.string.UnreadFragment)), NoticeCursorFragment.class,
                args);

        tabHost.a(tabHost.newTabSpec("ReadFragment").setIndicator(L(R.string.ReadFragment)), NoticeListFragment.class,
                args);
        tabHost.a(tabHost.newTabSpec("PmFragment").setIndicator(L(R.string.PmFragment)), PrivateMessageFragment.class,
                args);

        int onCreateStartPageItem = 0;
        // Without arguments the first tab is shown and startPlid stays 0.
        if (r() != null) {
            if (r().containsKey("onStartPageItem"))

                onCreateStartPageItem = r().getInt("onStartPageItem");
            tabHost.setCurrentTab(onCreateStartPageItem);
            startPlid = r().containsKey("onStartPlid") ? r().getInt("onStartPlid") : 0;

        } else {
            tabHost.setCurrentTab(0);// notice
        }

        return view;
    }

    @Override
    public void o0() {
        super.o0();

        // After this, getTabHost returns null until l0 builds the view again.
        this.tabHost = null;
    }

    @Override
    public void p0() {
        super.p0();

    }

    /**
     * This is 0 when no "onStartPlid" argument was given.
     */
    public int getStartPlid() {
        return startPlid;
    }

    public interface OnFragmentInteractionListener {

    }

}
