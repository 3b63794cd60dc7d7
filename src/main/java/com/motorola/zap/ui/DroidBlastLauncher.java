package com.motorola.zap.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.zap.R;
import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.util.LogUtils;

/**
 * The Zap app's front page: a navigation drawer whose items show the timeline of zaps
 * (all, sent, received, Zap Zone) in the content frame.
 */
public class DroidBlastLauncher extends Activity {

    private static final String TAG = "MOTGS-DroidBlastLaunchr";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /** Index of the Zap Zone item in R.array.default_navigation_drawer_list */
    static final int ZAP_ZONE_ITEM = 3;

    /** The timeline type of each drawer item */
    private static final int[] DRAWER_TYPES = {
            TimeLineFragment.TYPE_ALL, TimeLineFragment.TYPE_SENT,
            TimeLineFragment.TYPE_RECEIVED, TimeLineFragment.TYPE_ZZ
    };

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mDrawerItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // DRAWER_TYPES must match this array index for index (position 3, ZAP_ZONE_ITEM, is
        // TYPE_ZZ); an item beyond the end of DRAWER_TYPES would throw in selectItem.
        mDrawerItems = getResources().getStringArray(R.array.default_navigation_drawer_list);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mDrawerItems));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Rebuilds the options menu so the content fragment checks showMenu again.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // After recreation the fragment manager restores the shown fragment, so the first item is
        // selected only on a fresh start.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the drawer layout has restored its open or closed
        // state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * @return true when the content fragments may add their action items (drawer closed)
     */
    boolean showMenu() {
        return !mDrawerLayout.isDrawerOpen(mDrawerList);
    }

    private void selectItem(int position) {
        if (DBG) Log.d(TAG, "selectItem: " + position);
        Fragment fragment;
        // The Zap Zone item shows the tutorial until its end is recorded in the prefs; every other
        // item, and Zap Zone after that, shows a timeline of the matching type.
        if (position == ZAP_ZONE_ITEM && !getSharedPreferences("blast-pref", MODE_PRIVATE).getBoolean(
                "com.motorola.zap.ZAP_ZONE_TUTORIAL_ENDED", false)) {
            fragment = new ZzTutorialFragment();
        } else {
            fragment = new TimeLineFragment();
            Bundle args = new Bundle();
            args.putInt("type", DRAWER_TYPES[position]);
            args.putString("content_item", mDrawerItems[position]);
            fragment.setArguments(args);
        }
        // replace removes the previous content, so the frame holds one fragment at a time.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

        mDrawerList.setItemChecked(position, true);
        setTitle(mDrawerItems[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.droid_blast_launcher, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button before the menu items.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.share_app:
                showShareAppDialog();
                return true;
            case R.id.action_settings:
                CheckinManager.getInstance().logSettingsLaunchPoint("launcher");
                startActivity(new Intent(this, DroidBlastSettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showShareAppDialog() {
        // Logged with false when the dialog opens, and with true only once the user accepts.
        CheckinManager.getInstance().logShareAppEvent(false);
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_share_app_dialog_title)
                .setMessage(R.string.settings_share_app_dialog_message)
                .setPositiveButton(R.string.settings_share_app_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CheckinManager.getInstance().logShareAppEvent(true);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_share_app_url));
                        startActivity(Intent.createChooser(share, getString(R.string.menu_share_app)));
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_button, null)
                .show();
    }
}
