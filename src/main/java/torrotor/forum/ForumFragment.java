package torrotor.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import torrotor.forum.adapters.FragmentStatePagerAdapter;
import torrotor.forum.forumlist.ForumRootFragment;
import torrotor.forum.forumlist.ForumThreadFragment;

import tw.torrotor.torrotor.R;

/**
 * The forum screen: a two-page pager with the forum index on page 0 and the thread list of the
 * last pushed forum on page 1, and one progress bar that both pages show while they load.
 */
public class ForumFragment extends Fragment {
    private ViewPager viewPager;
    private ProgressBar progressBar;

    /**
     * The forums pushed so far, the last one being shown on page 1.
     */
    private final ArrayList<Integer> parentFids = new ArrayList<>();

    /**
     * The thread list's last page, set by ForumThreadFragment from the thread count. 0 means not
     * known yet.
     */
    private int lastPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum, container, false);
        progressBar = view.findViewById(R.id.forum_progress);
        viewPager = view.findViewById(R.id.forum_pager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new ForumRootFragment() : new ForumThreadFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            /**
             * The thread list reads its forum from getParentFids() only when its view is created,
             * so after a push (ForumRootFragment calls notifyDataSetChanged) page 1 is dropped and
             * built again. The index stays.
             */
            @Override
            public int getItemPosition(Object object) {
                return object instanceof ForumThreadFragment ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
            }
        });
        return view;
    }

    /**
     * Puts the forum on top of the stack and shows its name as the title.
     */
    public void pushForum(int fid, String name) {
        parentFids.add(fid);
        getActivity().setTitle(name);
    }

    public ArrayList<Integer> getParentFids() {
        return parentFids;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * The page a new thread list starts from.
     */
    public int getStartPage() {
        return 1;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }
}
