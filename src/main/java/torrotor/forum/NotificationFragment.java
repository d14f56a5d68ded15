/*
 * Hosts a three-tab screen whose tabs are child fragments (unread notices, read notices, private
 * messages) created through a FragmentTabHost on this fragment's child fragment manager. Arguments
 * passed to the fragment pick the tab shown first and a number kept in startPlid, which callers
 * read back through getStartPlid, and the tab host is exposed through getTabHost while the view
 * exists. Attaching requires the host activity to implement OnFragmentInteractionListener.
 */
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

public class NotificationFragment extends BaseFragment {


    /**
     * Assigned in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private FragmentTabHost tabHost;

    private OnFragmentInteractionListener mListener;

    /**
     * Stays 0 unless the arguments carry "onStartPlid", and is only set once onCreateView has run.
     */
    private int startPlid = 0;

    public FragmentTabHost getTabHost() {
        return tabHost;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast is the only check on the host; a failure is rethrown with a message naming the
        // activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_noti, container, false);

        Bundle args = null;
        tabHost = view.findViewById(R.id.tabhost);
        // Must run before addTab; using the child fragment manager nests the tab fragments in this
        // fragment's lifecycle, with their views placed in realtabcontent.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // Tabs are indexed in the order they are added: 0 unread, 1 read, 2 private messages, and
        // "onStartPageItem" selects by that index. Each tab fragment gets null arguments.
        tabHost.addTab(tabHost.newTabSpec("UnreadFragment").setIndicator(getString(R.string.UnreadFragment)), NoticeCursorFragment.class,
                args);

        tabHost.addTab(tabHost.newTabSpec("ReadFragment").setIndicator(getString(R.string.ReadFragment)), NoticeListFragment.class,
                args);
        tabHost.addTab(tabHost.newTabSpec("PmFragment").setIndicator(getString(R.string.PmFragment)), PrivateMessageFragment.class,
                args);

        int startPageItem = 0;
        if (getArguments() != null) {
            // The unbraced if covers only the assignment, so setCurrentTab always runs. For
            // example, {"onStartPageItem": 2, "onStartPlid": 15} opens private messages with
            // startPlid 15, while arguments holding neither key give tab 0 and 0.
            if (getArguments().containsKey("onStartPageItem"))

                startPageItem = getArguments().getInt("onStartPageItem");
            tabHost.setCurrentTab(startPageItem);
            startPlid = getArguments().containsKey("onStartPlid") ? getArguments().getInt("onStartPlid") : 0;

        } else {
            tabHost.setCurrentTab(0);// notice
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this, getTabHost returns null until onCreateView builds the view again.
        this.tabHost = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    public int getStartPlid() {
        return startPlid;
    }

    /**
     * Has no methods; it matters only through the type check in onAttach.
     */
    public interface OnFragmentInteractionListener {

    }

}
