/*
 * Shows a multi-page tutorial in a ViewFlipper and moves between pages as its buttons are clicked,
 * with every button routed through the single onClick handler. Page positions are looked up by
 * view id when the view is created, so navigation follows the layout's child order. Skip on the
 * first page, or done on the last page, saves a completion flag in shared preferences and replaces
 * this fragment with a TimeLineFragment. The invite pages clear isMenuNeeded and invalidate the
 * options menu, and onCreateOptionsMenu reads that flag to decide whether to add its item.
 */
package com.motorola.zap.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.motorola.zap.R;

import java.util.Arrays;

/**
 * Fragment that shows the Zap Zone tutorial.
 */
public class ZzTutorialFragment extends Fragment implements View.OnClickListener {
    ViewFlipper mRootView;
    Button mLeft;
    Button mRight;

    /**
     * Read by onCreateOptionsMenu; it is false only from start_invite_next until
     * invite_share_next, which covers the invite text and invite share pages.
     */
    boolean isMenuNeeded = true;

    /**
     * Child positions of each tutorial page inside mRootView, filled in onCreateView and used by
     * onClick to jump between pages.
     */
    int mStartViewIndex;
    int mStartInviteIndex;
    int mInviteTextIndex;
    int mInviteShareIndex;
    int mCardShareIndex;
    int mZoneEndIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewFlipper) inflater.inflate(R.layout.zz_tutorial, container, false);

        // Indices are resolved from ids rather than fixed numbers, so reordering pages in the
        // layout does not break navigation.
        mStartViewIndex = mRootView.indexOfChild(mRootView.findViewById(R.id.start_view));
        mStartInviteIndex = mRootView.indexOfChild(mRootView.findViewById(R.id.start_invite));
        mInviteTextIndex = mRootView.indexOfChild(mRootView.findViewById(R.id.invite_text));
        mInviteShareIndex = mRootView.indexOfChild(mRootView.findViewById(R.id.invite_share));
        mCardShareIndex = mRootView.indexOfChild(mRootView.findViewById(R.id.card_share));
        mZoneEndIndex = mRootView.indexOfChild(mRootView.findViewById(R.id.zone_end));

        // Each initializer attaches this fragment as the click listener for one page's buttons, so
        // it must run after mRootView is inflated.
        initializeStartView();
        initializeStartInvite();
        initializeInviteText();
        initializeInviteShare();
        initializeCardShare();
        initializeZoneEnd();

        // The start page is shown first whatever its position in the layout.
        mRootView.setDisplayedChild(mStartViewIndex);
        return mRootView;
    }

    private void initializeZoneEnd() {
        Button done = (Button) mRootView.findViewById(R.id.zone_end_done);
        done.setOnClickListener(this);
    }

    private void initializeCardShare() {
        Button next = (Button) mRootView.findViewById(R.id.card_share_next);
        next.setOnClickListener(this);
    }

    private void initializeInviteShare() {
        Button next = (Button) mRootView.findViewById(R.id.invite_share_next);
        next.setOnClickListener(this);
    }

    private void initializeInviteText() {
        Button next = (Button) mRootView.findViewById(R.id.invite_text_next);
        next.setOnClickListener(this);
    }

    private void initializeStartInvite() {
        Button next = (Button) mRootView.findViewById(R.id.start_invite_next);
        next.setOnClickListener(this);
    }

    private void initializeStartView() {
        Button left = (Button) mRootView.findViewById(R.id.skip);
        left.setOnClickListener(this);
        Button right = (Button) mRootView.findViewById(R.id.take_tour);
        right.setOnClickListener(this);
    }

    /**
     * Writes the completion flag with apply, which saves asynchronously, then builds the timeline
     * fragment with the zone type and the drawer label at ZAP_ZONE_ITEM, and replaces this
     * tutorial in content_frame.
     */
    void launchZapZoneView(View v) {
        // Mark that Zap Zone Tutorial has ended.
        SharedPreferences pref = v.getContext().getSharedPreferences("blast-pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("com.motorola.zap.ZAP_ZONE_TUTORIAL_ENDED", true);
        editor.apply();

        Bundle args = new Bundle();
        args.putInt("type", TimeLineFragment.TYPE_ZZ);
        Fragment fragment = new TimeLineFragment();
        final String contentItem = getResources().getStringArray(
                R.array.default_navigation_drawer_list)[DroidBlastLauncher.ZAP_ZONE_ITEM];
        args.putString("content_item", contentItem);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        // Page order is start_view, then start_invite, invite_text, invite_share, card_share and
        // zone_end; skip leaves from the first page and done from the last.
        switch (v.getId()) {
            case R.id.skip:
            case R.id.zone_end_done:
                launchZapZoneView(v);
                break;
            case R.id.take_tour:
                mRootView.setDisplayedChild(mStartInviteIndex);
                break;
            case R.id.start_invite_next:
                mRootView.setDisplayedChild(mInviteTextIndex);
                isMenuNeeded = false;
                // Invalidating makes onCreateOptionsMenu run again, so the new isMenuNeeded value
                // hides the menu item during the invite pages.
                getActivity().invalidateOptionsMenu();
                getActivity().setTitle(R.string.zap_zone_invite);
                break;
            case R.id.invite_text_next:
                mRootView.setDisplayedChild(mInviteShareIndex);
                break;
            case R.id.invite_share_next:
                mRootView.setDisplayedChild(mCardShareIndex);
                isMenuNeeded = true;
                getActivity().invalidateOptionsMenu();

                // The title goes back to the first entry of the drawer list when the invite pages
                // end.
                getActivity().setTitle(
                        Arrays.asList(getResources().getStringArray(
                                R.array.default_navigation_drawer_list)).get(0));
                break;
            case R.id.card_share_next:
                mRootView.setDisplayedChild(mZoneEndIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The cast requires the host activity to be a DroidBlastLauncher; when its showMenu
        // returns false, nothing is added and super is not called.
        if (((DroidBlastLauncher) getActivity()).showMenu()) {
            if (isMenuNeeded) {
                menu.add(Menu.NONE, Menu.NONE, Menu.NONE, null)
                        .setTitle(R.string.menu_zap_new)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
}
