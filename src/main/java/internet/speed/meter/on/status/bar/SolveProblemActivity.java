/*
 * Plays a scripted demonstration: a finger image taps the phone's left button, the recent-apps
 * panel slides in, and the finger drags the app icon down before the icon returns and a lock image
 * appears. Each stage is a TranslateAnimation with this activity as its listener, and
 * onAnimationEnd tells which stage finished by its duration and sets up the next one. Timed pauses
 * run on short-lived threads that only sleep and post messages, and the handler applies every view
 * change on the thread that built the activity. isAllowedToClickShowExampleButton blocks a new run
 * until the last stage ends.
 */
package internet.speed.meter.on.status.bar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SolveProblemActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {
    private TextView iconTextView;
    private View iconView;
    private View smallLockImageView;
    private View recentAppsLayout;
    private ImageView phoneLeftButtonView;
    private ImageView fingerView;

    /**
     * These animations are kept in fields because each is built in one callback and started later,
     * from a handler message.
     */
    private TranslateAnimation recentAppsAnimation;
    private TranslateAnimation fingerSecondAnimation;
    private TranslateAnimation fingerAndIconAnimation;
    private TranslateAnimation iconSecondAnimation;

    /**
     * Offsets from the finger's starting spot to the phone button. They are recomputed on each
     * run.
     */
    private float animationDeltaX;
    private float animationDeltaY;

    /**
     * Message codes for handler. Each code names one view change in the demonstration.
     */
    private static final int HANDLER_FINGER = 1;
    private static final int HANDLER_FINGER_CLICKED = 2;

    private static final int HANDLER_FINGER_CHANGE_PLACE_FIRST = 3;
    private static final int HANDLER_RECENT_APPS_START_ANIMATION = 4;
    private static final int HANDLER_START_FINGER_SECOND_ANIMATION = 5;
    private static final int HANDLER_FINGER_CHANGE_PLACE_SECOND = 6;
    private static final int HANDLER_START_FINGER_AND_ICON_ANIMATION = 7;
    private static final int HANDLER_START_ICON_SECOND_ANIMATION = 8;

    /**
     * These durations also serve as stage identifiers in the onAnimationStart and onAnimationEnd
     * switches. They must all differ, because equal values would be duplicate case labels and
     * would not compile.
     */
    private static final int ANIMATION_FINGER_FIRST_ANIM_DURATION = 500;
    private static final int ANIMATION_RECENT_APPS_ANIM_DURATION = 501;
    private static final int ANIMATION_FINGER_SECOND_ANIM_DURATION = 210;
    private static final int ANIMATION_FINGER_AND_ICON_ANIM_DURATION = 502;
    private static final int ANIMATION_ICON_SECOND_ANIM_DURATION = 510;
    /**
     * Cleared when a run starts and set again only when the icon's return animation ends.
     */
    private boolean isAllowedToClickShowExampleButton = true;

    /**
     * Built while the activity is constructed, so it uses that thread's looper, the main one.
     * Messages sent from the worker threads therefore change views on the main thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_FINGER:
                    fingerView.setImageResource(R.drawable.finger);
                    break;
                case HANDLER_FINGER_CLICKED:
                    fingerView.setImageResource(R.drawable.finger_clicked_white);
                    break;
                case HANDLER_FINGER_CHANGE_PLACE_FIRST:
                    // A TranslateAnimation moves only the drawing, so the finger snaps back when
                    // it ends. These margins move the view for real, centring it horizontally over
                    // the button and aligning their tops. For example, button left 100 and width
                    // 80 with a finger width of 40 give leftMargin 100 + (80 - 40) / 2 = 120.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.finger_width), (int) getResources().getDimension(R.dimen.finger_width));
                    params.leftMargin = getRelativeLeft(phoneLeftButtonView) + (phoneLeftButtonView.getWidth() - fingerView.getWidth()) / 2;
                    params.topMargin = getRelativeTop(phoneLeftButtonView);
                    fingerView.setLayoutParams(params);
                    fingerView.requestLayout();
                    break;
                case HANDLER_RECENT_APPS_START_ANIMATION:
                    recentAppsLayout.setVisibility(View.VISIBLE);
                    recentAppsLayout.startAnimation(recentAppsAnimation);
                    break;
                case HANDLER_START_FINGER_SECOND_ANIMATION:
                    fingerView.startAnimation(fingerSecondAnimation);
                    break;
                case HANDLER_FINGER_CHANGE_PLACE_SECOND:
                    params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.finger_width), (int) getResources().getDimension(R.dimen.finger_width));
                    params.leftMargin = getRelativeLeft(iconView) + (iconView.getWidth() - fingerView.getWidth()) / 2;
                    // The finger's top sits above the icon's top by half their height difference:
                    // icon top 300, icon height 60 and finger height 40 give 300 - 10 = 290. This
                    // matches fingerSecondDeltaY, so the relayout lands where that animation
                    // stopped.
                    params.topMargin = getRelativeTop(iconView) - (iconView.getHeight() - fingerView.getHeight()) / 2;
                    fingerView.setLayoutParams(params);
                    fingerView.requestLayout();
                    Log.i("tags", "END2");
                    break;
                case HANDLER_START_FINGER_AND_ICON_ANIMATION:
                    iconTextView.setVisibility(View.INVISIBLE);
                    // One animation object drives both views, so the finger and the icon move down
                    // together.
                    fingerView.startAnimation(fingerAndIconAnimation);
                    iconView.startAnimation(fingerAndIconAnimation);
                    break;
                case HANDLER_START_ICON_SECOND_ANIMATION:
                    iconView.startAnimation(iconSecondAnimation);
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled.
            return true;
        }
    });


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solve_problem);

        findViewById(R.id.solve_problem_see_example_button).setOnClickListener(this);
        findViewById(R.id.exit_view).setOnClickListener(this);

        fingerView = (ImageView) findViewById(R.id.solve_problem_finger_image_view);
        phoneLeftButtonView = (ImageView) findViewById(R.id.solve_problem_phone_left_button_image_view);
        recentAppsLayout = findViewById(R.id.solve_problem_recent_layout);
        iconView = findViewById(R.id.solve_problem_icon_image_view);
        iconTextView = (TextView) findViewById(R.id.solve_problem_icon_text_view);
        smallLockImageView = findViewById(R.id.solve_problem_small_lock_image_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_view:
                finish();
                break;
            case R.id.solve_problem_see_example_button:
                if (isAllowedToClickShowExampleButton) {
                    // Hides views that an earlier run left visible.
                    findViewById(R.id.solve_problem_small_lock_image_view).setVisibility(View.INVISIBLE);
                    findViewById(R.id.solve_problem_recent_layout).setVisibility(View.INVISIBLE);
                    findViewById(R.id.solve_problem_small_lock_image_view).invalidate();


                    // Uses the same centring formula as HANDLER_FINGER_CHANGE_PLACE_FIRST, so the
                    // relayout after this animation puts the finger exactly where the animation
                    // stopped.
                    animationDeltaX = getRelativeLeft(phoneLeftButtonView) - getRelativeLeft(fingerView) + (phoneLeftButtonView.getWidth() - fingerView.getWidth()) / 2;
                    animationDeltaY = getRelativeTop(phoneLeftButtonView) - getRelativeTop(fingerView);
                    TranslateAnimation animation = new TranslateAnimation(0, animationDeltaX, 0, animationDeltaY);
                    animation.setAnimationListener(this);
                    animation.setDuration(ANIMATION_FINGER_FIRST_ANIM_DURATION);


                    // The panel starts one panel height below its resting place and slides up into
                    // it. View sizes are read at this point, so the layout must already have been
                    // measured.
                    recentAppsAnimation = new TranslateAnimation(0, 0, recentAppsLayout.getHeight(), 0);
                    recentAppsAnimation.setAnimationListener(this);
                    recentAppsAnimation.setDuration(ANIMATION_RECENT_APPS_ANIM_DURATION);
                    fingerView.startAnimation(animation);
                    // Further clicks are ignored until the final stage sets this flag again.
                    isAllowedToClickShowExampleButton = false;
                }
                break;
        }
    }


    /**
     * Adds up getLeft along the parent chain until it reaches the main layout, giving the x offset
     * within that layout. For example, a view at 10 inside a container at 40 yields 50. The view
     * must lie inside the main layout.
     */
    private int getRelativeLeft(View myView) {
        if (((View) myView.getParent()).getId() == R.id.solve_problem_mainLayout)
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Walks the parent chain the same way as getRelativeLeft, but for the vertical offset.
     */
    private int getRelativeTop(View myView) {
        if (((View) myView.getParent()).getId() == R.id.solve_problem_mainLayout)
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Only the first finger move and the recent-apps slide need work when they begin: their
        // views become visible at that moment.
        switch ((int) animation.getDuration()) {
            case ANIMATION_FINGER_FIRST_ANIM_DURATION:
                fingerView.setVisibility(View.VISIBLE);
                break;
            case ANIMATION_RECENT_APPS_ANIM_DURATION:
                recentAppsLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        switch ((int) animation.getDuration()) {
            // Final stage: shows the lock and the icon label again and allows a new run.
            case ANIMATION_ICON_SECOND_ANIM_DURATION:
                smallLockImageView.setVisibility(View.VISIBLE);
                iconTextView.setVisibility(View.VISIBLE);
                isAllowedToClickShowExampleButton = true;
                break;
            case ANIMATION_FINGER_FIRST_ANIM_DURATION:
                // The sleeps run off the main thread. The finger is relocated at once, shows the
                // pressed image after 500 ms, and after another 1500 ms gets its normal image back
                // while the recent-apps slide starts. An interrupted sleep is only logged, and the
                // sequence carries on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(HANDLER_FINGER_CHANGE_PLACE_FIRST);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(HANDLER_FINGER_CLICKED);

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(HANDLER_FINGER);
                        handler.sendEmptyMessage(HANDLER_RECENT_APPS_START_ANIMATION);

                    }
                }).start();
                break;
            case ANIMATION_FINGER_SECOND_ANIM_DURATION:
                Log.i("tags", "END1");
                // The relocation is posted before the thread starts, so the finger already sits on
                // the icon when the pressed image appears 100 ms later.
                handler.sendEmptyMessage(HANDLER_FINGER_CHANGE_PLACE_SECOND);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(HANDLER_FINGER_CLICKED);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The icon's height becomes the downward travel shared by the finger and
                        // the icon. Fill-after keeps both views at the lowered position once the
                        // move ends.
                        float deltaY = iconView.getHeight();
                        fingerAndIconAnimation = new TranslateAnimation(0, 0, 0, deltaY);
                        fingerAndIconAnimation.setDuration(ANIMATION_FINGER_AND_ICON_ANIM_DURATION);
                        fingerAndIconAnimation.setAnimationListener(SolveProblemActivity.this);
                        fingerAndIconAnimation.setFillAfter(true);
                        handler.sendEmptyMessage(HANDLER_START_FINGER_AND_ICON_ANIMATION);
                    }
                }).start();
                break;
            // Runs when the joint downward move ends. It builds the icon's return from the lowered
            // position to its place, then after a 1000 ms pause starts that return and restores
            // the finger image.
            case ANIMATION_FINGER_AND_ICON_ANIM_DURATION:
                float deltaY = iconView.getHeight();
                iconSecondAnimation = new TranslateAnimation(0, 0, deltaY, 0);
                iconSecondAnimation.setFillAfter(true);
                iconSecondAnimation.setDuration(ANIMATION_ICON_SECOND_ANIM_DURATION);
                iconSecondAnimation.setAnimationListener(SolveProblemActivity.this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(HANDLER_START_ICON_SECOND_ANIMATION);
                        handler.sendEmptyMessage(HANDLER_FINGER);
                    }
                }).start();
                break;
            case ANIMATION_RECENT_APPS_ANIM_DURATION:
                // Measured from where the finger now sits, on the phone button after the first
                // relocation, so the deltas reach the icon. The vertical part ends above the
                // icon's top by half their height difference, the same as
                // HANDLER_FINGER_CHANGE_PLACE_SECOND.
                float fingerSecondDeltaX = getRelativeLeft(iconView) - getRelativeLeft(fingerView) + (iconView.getWidth() - fingerView.getWidth()) / 2;
                float fingerSecondDeltaY = getRelativeTop(iconView) - getRelativeTop(fingerView) - (iconView.getHeight() - fingerView.getHeight()) / 2;
                fingerSecondAnimation = new TranslateAnimation(0, fingerSecondDeltaX, 0, fingerSecondDeltaY);
                fingerSecondAnimation.setDuration(ANIMATION_FINGER_SECOND_ANIM_DURATION);
                fingerSecondAnimation.setAnimationListener(this);
                handler.sendEmptyMessage(HANDLER_START_FINGER_SECOND_ANIMATION);
                break;
        }
    }

    /**
     * No animation in this activity sets a repeat count, so nothing is needed here.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
