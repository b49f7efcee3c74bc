/*
 * Hosts the main screen: a navigation drawer whose header shows the current user's name, email and
 * avatar, with a BookCabFragment placed in the content frame on first creation. onCreate wires the
 * toolbar, drawer and header, fills the header from UserService, resumes any previous trip, checks
 * Play Services and asks for fine location if it is missing. onStart and onResume repeat the
 * location checks, and onResume sends the user to the splash screen when no user is stored. Drawer
 * items open other screens or show a toast. Back closes the drawer, pops a fragment, or needs a
 * second press within two seconds to exit.
 */
package lct.vdispatch.appBase.activities.leftMenu;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.FontsOverride;
import lct.vdispatch.appBase.activities.bookCab.BookCabFragment;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.history.HistoryScreenActivity;
import lct.vdispatch.appBase.activities.locationNotFound.LocationNotFoundActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

public class LeftMenuActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code sent with every fine-location request here; onRequestPermissionsResult does not
     * check it and goes by permission name.
     */
    private static final int REQUEST_PERMISSION_FINE_LOCATION = 1001;
    /**
     * Request code handed to Utils.checkPlayServicesWithUi in onCreate.
     */
    private static final int REQUEST_PLAY_SERVICES_RESOLUTION = 9000;

    private Toolbar mToolbar;
    private TextView mTvToolbarTitle;
    private TextView mTvName;
    private TextView mTvEmail;
    private CircleImageView mImgAvatar;
    private DrawerLayout mDrawerLayout;
    private ProgressBar mPgbAvatarImage;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by the first back press on the root screen and cleared by a Handler 2000 ms later; while
     * it is true, the next back press finishes the activity.
     */
    private boolean mWillFinishOnBackPress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);


        Typeface regularTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Regular_0.ttf");
        Typeface lightTypeFace = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Light_0.ttf");
        Typeface boldTypeFace = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Bold_2.ttf");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        FontsOverride.setDefaultFont(this, "MONOSPACE",
                "fonts/OpenSans-Regular_0.ttf");

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        View navigationViewHeader = navigationView.inflateHeaderView(R.layout.nav_header_navigation_drawer);

        // Looked up on the activity's view tree, unlike the name, email and avatar views, which
        // come from the inflated drawer header.
        mPgbAvatarImage = (ProgressBar) findViewById(R.id.progressBarAvatarImage);


        mTvToolbarTitle = (TextView) findViewById(R.id.title_txt);


        // These views exist only inside the header that inflateHeaderView just added, so they are
        // found through navigationViewHeader and not through the activity.
        mTvName = (TextView) navigationViewHeader.findViewById(R.id.name_edt_txt);
        mTvEmail = (TextView) navigationViewHeader.findViewById(R.id.email_edt_txt);
        mImgAvatar = (CircleImageView) navigationViewHeader.findViewById(R.id.avatar_image);

        mTvName.setTypeface(boldTypeFace);
        mTvEmail.setTypeface(lightTypeFace);


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //noinspection deprecation
        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };
        // With the indicator off the toggle draws no icon of its own, so the menu_icon set below
        // shows and the click listener below opens the drawer.
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.menu_icon);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });
        mTvToolbarTitle.setTypeface(regularTypeface);
        // Tapping the header opens the profile and closes the drawer only when
        // TrackingTripNavigator reports no previous trip needs resuming; otherwise the tap does
        // nothing here and the drawer stays open.
        navigationViewHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(LeftMenuActivity.this)) {
                    Intent intent = new Intent(getApplicationContext(), ProfileScreenActivity.class);
                    startActivity(intent);
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
        navigationView.setNavigationItemSelectedListener(this);

        // onResume calls this again, so a user changed while another screen was on top shows when
        // this one returns.
        updateUserInfoToViews();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment, so a
        // BookCabFragment is added only on first creation; without the check a new one would
        // replace the restored one and its state.
        if (fragmentManager.findFragmentById(R.id.content_frame) == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, new BookCabFragment());
            ft.commit();
        }

        // Runs on every onCreate, including recreation after a configuration change.
        TrackingTripNavigator.getInstance().resumePreviousTrip(this);

        Utils.checkPlayServicesWithUi(this, REQUEST_PLAY_SERVICES_RESOLUTION);

        // A denial comes back through onRequestPermissionsResult, which then opens
        // LocationNotFoundActivity.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_FINE_LOCATION);
        }

    }

    /**
     * Fills the drawer header from UserService's current user. It returns early when the views are
     * not bound yet, which is when mTvName is null. It leaves the header untouched when no user is
     * stored. When the avatar URL is empty, any pending Glide load on the image is cleared first
     * and the app icon is shown, so an earlier avatar is not left in place or loaded in late.
     */
    private void updateUserInfoToViews() {
        if (mTvName == null) {
            return;
        }

        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user != null) {
            mTvName.setText(user.name);
            mTvEmail.setText(user.email);
            String avatarUrl = PlexussUtils.getPassengerAvatarUrl(user.avatar, UserService.getInstance().getSettings());
            if (!TextUtils.isEmpty(avatarUrl)) {
                Glide.with(this)
                    .load(avatarUrl)
                    .into(mImgAvatar);
            } else {
                Glide.clear(mImgAvatar);
                mImgAvatar.setImageResource(R.drawable.icon);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks again on each start only while no last location is known and the permission is
        // still missing; once a location is stored, a missing permission is not requested here.
        if (LocationManagerUtils.getInstance().getLastLocation() == null &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_FINE_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration runs on every resume, before the logged-in check below.
        GcmHelper.getInstance().registerPushNotification(this);

        // With no stored user, this screen finishes and the splash screen starts; the return skips
        // the header refresh and the location check.
        if (UserService.getInstance().getCurrentUser() == null) {
            finish();
            startActivity(new Intent(this, SplashScreen.class));
            return;
        }

        updateUserInfoToViews();

        // Opens LocationNotFoundActivity on top when no last location is known and the location
        // service is off; it opens again on each resume while both hold.
        if (LocationManagerUtils.getInstance().getLastLocation() == null && !Utils.isLocationServiceEnabled(this)) {
            startActivity(new Intent(this, LocationNotFoundActivity.class));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are read in step by index. A denied ACCESS_FINE_LOCATION
        // opens LocationNotFoundActivity; grants and other denials do nothing.
        for (int i=0; i<permissions.length; i++) {
            String permission = permissions[i];
            //noinspection StatementWithEmptyBody
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
            } else {
                switch (permission) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        startActivity(new Intent(this, LocationNotFoundActivity.class));
                        break;
                }
            }
        }
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {

        // Order matters: an open drawer is closed first, then a fragment is popped, and only then
        // does the double-press exit apply.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {

            if (mWillFinishOnBackPress) {
                finish();
                return;
            }

            this.mWillFinishOnBackPress = true;
            Toast.makeText(this, "Please click BACK again to exit.", Toast.LENGTH_SHORT).show();

            // Example: a press at 0 ms sets the flag and shows the toast, and a second press at
            // 1500 ms finishes. A press at 2500 ms finds the flag reset, so the toast shows again.
            // The Handler is created on the UI thread, so the reset runs there too.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mWillFinishOnBackPress = false;
                }
            }, 2000);
        }
    }


    /**
     * Picks the action by menu item id and returns true for every item, so each selection counts
     * as handled. The drawer closes afterwards unless the share chooser was opened; an id not
     * listed here only closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Handle navigation view item clicks here.
        final int id = item.getItemId();

        boolean willCloseDrawer = true;
        if (id == R.id.History) {
            startActivity(new Intent(this, HistoryScreenActivity.class));

        } else if (id == R.id.Payment) {
            // When the cc_disabled setting is on, Payment shows the same not-available toast as
            // Promotion instead of opening the payment screen.
            if (UserService.getInstance().getSettings().cc_disabled) {
                Toast.makeText(getApplicationContext(), R.string.not_available, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(SelectPaymentMethodActivity.createIntent(this, false));
            }

        } else if (id == R.id.Promotion) {
            Toast.makeText(getApplicationContext(), R.string.not_available, Toast.LENGTH_SHORT).show();

        } else if (id == R.id.Support) {
            startActivity(FeedbackActivity.createIntent(this, null));

        } else if (id == R.id.Share) {
            // An empty subject or body is left out of the intent, so the chooser gets only the
            // extras that have text.
            String subject = getString(R.string.share_subject);
            String body = getString(R.string.share_body);

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            if (!TextUtils.isEmpty(subject)) {
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!TextUtils.isEmpty(body)) {
                String appName = getString(R.string.app_Name);
                String appLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                body = String.format(body, appName, appLink);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            }
            startActivity(Intent.createChooser(sharingIntent, null));
            // The drawer stays open while the chooser is shown.
            willCloseDrawer = false;

        } else if (id == R.id.Rate) {
            // Tries the market: scheme first; when no installed app handles it,
            // ActivityNotFoundException leads to the web store page for the same package.
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

        if (willCloseDrawer) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        return true;
    }


}
