/*
 * Drives the driver-found layout through its order states by showing and hiding fixed view ids and
 * setting the title. onCreate calls showSearching, showFound, showWaiting and showRiding in that
 * order with null, so the riding state is what stays on screen. Several states build on one
 * another: showWaiting starts from showFound and showFinish starts from showRiding. The star views
 * toggle the rating panel between slid out and shown, with starsHidden tracking which animation
 * plays next.
 */
package taxi.step.client.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import taxi.step.client.R;
import taxi.step.client.data.OrderInfo;

public class DELETE_ME extends AppCompatActivity {
    /**
     * True after hideStars has run and false after showStars, so each star tap plays the opposite
     * animation.
     */
    boolean starsHidden = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_found);
        // None of the show methods reads orderInfo, so passing null only changes which views are
        // visible.
        showSearching(null);
        showFound(null);
        showWaiting(null);
        showRiding(null);

    }

    public void showSearching(OrderInfo orderInfo) {
        setTitle("Поиск такси...");
        findViewById(R.id.finish_screen).setVisibility(View.GONE);
        findViewById(R.id.driver_layout).setVisibility(View.GONE);
        findViewById(R.id.marker_address).setVisibility(View.GONE);
        findViewById(R.id.arrival_info).setVisibility(View.GONE);
        findViewById(R.id.fab_pick_address).setVisibility(View.GONE);
        findViewById(R.id.waiting_info).setVisibility(View.GONE);
        findViewById(R.id.driver_evaluation).setVisibility(View.GONE);

        // The radar animation starts here and is stopped by showFound or showRiding before the
        // radar is hidden.
        RadarView radarView = (RadarView) findViewById(R.id.radar_view);
        radarView.setShowCircles(true);
        radarView.startAnimation();

    }

    public void showFound(OrderInfo orderInfo) {
        setTitle("Едем к Вам");
        RadarView radarView = (RadarView) findViewById(R.id.radar_view);
        radarView.stopAnimation();
        radarView.setVisibility(View.GONE);

        findViewById(R.id.finish_screen).setVisibility(View.GONE);
        findViewById(R.id.waiting_info).setVisibility(View.GONE);
        findViewById(R.id.driver_evaluation).setVisibility(View.GONE);
        findViewById(R.id.searching_taxi_text).setVisibility(View.GONE);

        findViewById(R.id.driver_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.marker_address).setVisibility(View.VISIBLE);
        findViewById(R.id.arrival_info).setVisibility(View.VISIBLE);
        findViewById(R.id.fab_pick_address).setVisibility(View.VISIBLE);

        TextView driversName = ((TextView) findViewById(R.id.drivers_name));
        TextView registrationPlate = ((TextView) findViewById(R.id.registration_plate));
        TextView carModel = ((TextView) findViewById(R.id.car_model));
        TextView distance = ((TextView) findViewById(R.id.distance));
        TextView arrival = ((TextView) findViewById(R.id.arrival));

        // The map marker is hidden once a driver is found, and the avatar is filled from a bundled
        // drawable.
        findViewById(R.id.map_marker).setVisibility(View.GONE);

        ImageView avatar = (ImageView) findViewById(R.id.user_avatar);
        Bitmap avatar_photo = BitmapFactory.decodeResource(this.getResources(), R.drawable.user_avatar_test);
        avatar.setImageBitmap(avatar_photo);

    }

    public void showWaiting(OrderInfo orderInfo) {
        // Reuses the found layout and then adds the waiting info on top of it.
        showFound(orderInfo);
        setTitle("Ждём Вас");

        findViewById(R.id.waiting_info).setVisibility(View.VISIBLE);
        TextView waitingTime = (TextView) findViewById(R.id.waiting_time);

    }

    /**
     * driver_layout, marker_address and arrival_info are not touched here, so they keep whatever
     * the earlier state set.
     */
    public void showRiding(OrderInfo orderInfo) {
        setTitle("В пути");

        findViewById(R.id.finish_screen).setVisibility(View.GONE);
        findViewById(R.id.map_marker).setVisibility(View.GONE);
        findViewById(R.id.searching_taxi_text).setVisibility(View.GONE);

        RadarView radarView = (RadarView) findViewById(R.id.radar_view);
        radarView.stopAnimation();
        radarView.setVisibility(View.GONE);
        findViewById(R.id.car_info).setVisibility(View.GONE);
        findViewById(R.id.waiting_info).setVisibility(View.GONE);
        findViewById(R.id.call_driver).setVisibility(View.GONE);
        findViewById(R.id.horizontal_line).setVisibility(View.GONE);
        findViewById(R.id.vertical_line).setVisibility(View.GONE);

        findViewById(R.id.driver_evaluation).setVisibility(View.VISIBLE);
    }

    public void showFinish(OrderInfo orderInfo) {
        // Starts from the riding layout, then hides the map and the arrival panels and shows the
        // finish screen.
        showRiding(orderInfo);

        setTitle("Приехали!");
        findViewById(R.id.map).setVisibility(View.GONE);
        findViewById(R.id.finish_screen).setVisibility(View.VISIBLE);
        findViewById(R.id.marker_address).setVisibility(View.GONE);
        findViewById(R.id.arrival_info).setVisibility(View.GONE);
        findViewById(R.id.fab_pick_address).setVisibility(View.GONE);

    }

    public void onClick(View v) {

        // The if below belongs to this star check, so a tap on any of the five stars toggles the
        // panel and other views do nothing.
        if ((v.getId() == R.id.star_first) || (v.getId() == R.id.star_second) || (v.getId() == R.id.star_third) ||
                (v.getId() == R.id.star_fourth) || (v.getId() == R.id.star_fifth))
            if (starsHidden) {
                showStars();
                starsHidden = false;
                ((TextView) findViewById(R.id.show_stars)).setText("оцените работу водителя");
            } else {
                hideStars();
                starsHidden = true;
            }
    }

    void hideStars() {
        LinearLayout llStars = (LinearLayout) findViewById(R.id.driver_evaluation);
        // Slides the panel up by 80% of its own height in 400 ms. Fill-after keeps it drawn there,
        // but the view itself stays in its layout position.
        Animation starsAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.8f);
        starsAnim.setDuration(400);
        starsAnim.setInterpolator(new AccelerateInterpolator());
        starsAnim.setFillAfter(true);
        starsAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((TextView) findViewById(R.id.show_stars)).setText("оценить еще раз");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        llStars.startAnimation(starsAnim);

        // The thank-you text fades in over 0 to 500 ms and fades out over 500 to 2000 ms while it
        // scales from 0.3 to 5 around its center over 2000 ms. With fill-after it ends at alpha 0
        // even though it stays VISIBLE.
        AnimationSet textSet = new AnimationSet(true);
        textSet.setFillAfter(true);
        Animation show = new AlphaAnimation(0, 1);
        show.setDuration(500);
        textSet.addAnimation(show);
        Animation hide = new AlphaAnimation(1, 0);
        hide.setStartOffset(500);
        hide.setDuration(1500);
        textSet.addAnimation(hide);
        Animation scale = new ScaleAnimation(0.3f, 5f, 0.3f, 5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(2000);
        scale.setInterpolator(new DecelerateInterpolator());
        textSet.addAnimation(scale);
        TextView tvThanks = (TextView) findViewById(R.id.thanks);
        tvThanks.setVisibility(View.VISIBLE);
        tvThanks.startAnimation(textSet);
    }

    void showStars() {
        LinearLayout llstars = (LinearLayout) findViewById(R.id.driver_evaluation);
        AnimationSet starsSet = new AnimationSet(true);
        starsSet.setInterpolator(new BounceInterpolator());
        starsSet.setFillAfter(true);
        // Slides the panel back from 80% of its height above to its place in 400 ms, with the
        // bounce interpolator of the set.
        Animation starsAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.8f, Animation.RELATIVE_TO_SELF, 0);
        starsAnim.setDuration(400);
        starsSet.addAnimation(starsAnim);
        Animation show = new AlphaAnimation(0, 1);
        show.setDuration(500);
        show.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        llstars.startAnimation(starsSet);
    }
}
