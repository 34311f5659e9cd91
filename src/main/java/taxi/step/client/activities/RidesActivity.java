/*
 * Builds a two-tab ViewPager for past rides and preliminary orders, with a Clear menu item that is
 * enabled only while the past tab is selected. onPageSelected sets enableClearHistory from the
 * selected position and calls invalidateOptionsMenu, which makes onPrepareOptionsMenu apply the
 * flag again. Choosing Clear calls clearHistory on the past-rides fragment that setupViewPager
 * keeps in ridesPastFragment.
 */
package taxi.step.client.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import taxi.step.client.R;

/**
 * The activity that builds UI for work with rides.
 * The UI contains two fragments:
 * RidesPastFragment
 * RidesFutureFragment
 */
public class RidesActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = "RidesActivity";

    private PageAdapter pageAdapter = null;
    private ViewPager viewPager = null;

    private RidesPastFragment ridesPastFragment = null;

    /**
     * Starts as true because the pager opens on the past tab at position 0.
     */
    private boolean enableClearHistory = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rides);

        pageAdapter = new PageAdapter(getSupportFragmentManager());

        viewPager = (ViewPager)findViewById(R.id.container);
        // The listener is added before the adapter is set, so later page changes keep the Clear
        // item's state current.
        viewPager.addOnPageChangeListener(this);
        setupViewPager(viewPager);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Tabs 0 and 1 exist only after setupWithViewPager copies the adapter's two pages, so this
        // must follow setupViewPager.
        tabLayout.getTabAt(0).setIcon(R.drawable.icon_history2);
        tabLayout.getTabAt(1).setIcon(R.drawable.icon_future);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rides, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if( enableClearHistory ) {
            menu.findItem(R.id.Clear).setEnabled(true);
        } else {
            menu.findItem(R.id.Clear).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any item other than Clear is passed to the default handling.
        if( id != R.id.Clear ) {
            return super.onOptionsItemSelected(item);
        }

        // ridesPastFragment is set in setupViewPager, so Clear acts on the fragment held by the
        // pager.
        ridesPastFragment.clearHistory();
        return true;
    }

    private void setupViewPager(ViewPager viewPager) {
        PageAdapter adapter = new PageAdapter(getSupportFragmentManager());
        // After recreation the pager shows the fragment restored under FragmentPagerAdapter's tag.
        ridesPastFragment = (RidesPastFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        // Reusing the instance found under the pager's position-0 tag keeps ridesPastFragment the
        // same object the pager shows, so Clear empties the visible list and not a detached copy.
        if (ridesPastFragment == null)
            ridesPastFragment = new RidesPastFragment();
        adapter.addFragment(ridesPastFragment, getString(R.string.past));
        adapter.addFragment(new RidesFutureFragment(), getString(R.string.preliminary));
        viewPager.setAdapter(adapter);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.i(LOG_TAG, "onPageSelected position = " + position);

        // Positions other than 0 and 1 leave the menu unchanged.
        switch (position) {
            case 0:
                enableClearHistory = true;
                invalidateOptionsMenu();
                break;
            case 1:
                enableClearHistory = false;
                invalidateOptionsMenu();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
