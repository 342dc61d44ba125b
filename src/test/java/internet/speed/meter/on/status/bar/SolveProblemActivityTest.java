/*
 * Plays SolveProblemActivity's example animation in real time through Host. A second tap while it
 * runs leaves the running animation in place. The sequence ends with the lock, the recent layout
 * and the icon text shown and the finger resting on the icon. A tap after the end resets the lock
 * and starts a new animation.
 */
package internet.speed.meter.on.status.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolveProblemActivityTest {

    @Test
    public void exampleButtonPlaysTheWholeSequenceOnceAtATime() throws Exception {
        SolveProblemActivity activity = Robolectric.buildActivity(SolveProblemActivity.class).setup().get();
        View button = activity.findViewById(R.id.solve_problem_see_example_button);
        View finger = activity.findViewById(R.id.solve_problem_finger_image_view);
        View lock = activity.findViewById(R.id.solve_problem_small_lock_image_view);
        Host host = new Host();

        button.performClick();
        Animation first = finger.getAnimation();
        // A tap one second in must keep whatever animation is running then, rather than restart
        // the sequence.
        host.run(1000);
        Animation running = finger.getAnimation();
        button.performClick();
        assertSame(running, finger.getAnimation());

        // The whole sequence gets up to ten seconds to reach the lock.
        assertTrue(host.runUntil(10000, () -> lock.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.solve_problem_recent_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.solve_problem_icon_text_view).getVisibility());
        // the finger rests where its move to the icon ended: centred on it, above its top by half
        // their height difference
        View icon = activity.findViewById(R.id.solve_problem_icon_image_view);
        View recent = activity.findViewById(R.id.solve_problem_recent_layout);
        // The icon's position is taken in the finger's parent coordinates by adding the recent
        // layout's offset, since the icon sits inside that layout.
        assertEquals(recent.getLeft() + icon.getLeft() + (icon.getWidth() - finger.getWidth()) / 2, finger.getLeft());
        assertEquals(recent.getTop() + icon.getTop() - (icon.getHeight() - finger.getHeight()) / 2, finger.getTop());
        button.performClick();
        assertEquals(View.INVISIBLE, lock.getVisibility());
        assertTrue(finger.getAnimation() != first);
    }
}
