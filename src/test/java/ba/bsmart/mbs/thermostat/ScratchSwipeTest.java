package ba.bsmart.mbs.thermostat;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScratchSwipeTest {
    @Test
    public void t() throws Exception {
        Thermostat t = new Thermostat("abc", "0123456789ab", "T");
        t.setValues(true, true, false, 20, 22, 22, 22, 18, 0.5f, Thermostat.Mode.MANUAL, 100);
        BocaStatic.deviceInFocus = t;
        ActivityThermostat screen = Robolectric.buildActivity(ActivityThermostat.class).setup().get();
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeLayoutTherm);
        System.out.println("SIZE " + swipe.getWidth() + "x" + swipe.getHeight());
        long s = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(s, s, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 400; y += 30) System.out.println("MOVE " + swipe.dispatchTouchEvent(MotionEvent.obtain(s, s + y, MotionEvent.ACTION_MOVE, 100, y, 0)));
        swipe.dispatchTouchEvent(MotionEvent.obtain(s, s + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        System.out.println("REFRESHING " + swipe.isRefreshing());
        Phone.pass(1000);
        System.out.println("AFTER " + swipe.isRefreshing() + " dialog=" + Phone.dialogTexts());
        View circle = swipe.getChildAt(swipe.getChildCount() - 1); System.out.println("N " + swipe.getChildCount() + " " + swipe.getChildAt(1).getClass());
        System.out.println("CIRCLE " + circle.getClass() + " anim=" + circle.getAnimation());
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(circle);
        Phone.pass(100);
        System.out.println("ENDED " + swipe.isRefreshing() + " dialog=" + Phone.dialogTexts());
    }
}
