/*
 * Builds a PasswordView in an AppCompat-themed context, measures it 360 px wide with height up to
 * 600, lays it out and draws it once, then sends taps at computed key centres. Typed text is read
 * from the PasswordEditText, and finished PINs are collected through the pass click listener.
 */
package com.calmeto.main.view.password;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import free.speedvpn.video.downloader.R;

/** The PIN pad of the private folder: four digits typed on the keyboard make one PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PasswordViewTest {

    private static final int WIDTH = 360;

    @Test
    public void fourKeysGiveThePinOnceAndDeleteTakesOneBack() {
        PasswordView view = new PasswordView(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light), null);
        List<String> pins = new ArrayList<>();
        view.setPassClickListener(pins::add);
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, WIDTH, view.getMeasuredHeight());
        view.draw(new Canvas(Bitmap.createBitmap(WIDTH, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
        PasswordKeyBoard keyBoard = view.findViewById(R.id.password_key_board);
        PasswordEditText edit = view.findViewById(R.id.password_key_edit);

        press(keyBoard, 0, 0); // 1
        press(keyBoard, 0, 1); // 2
        press(keyBoard, 0, 2); // 3
        assertEquals(0, pins.size());
        // Row 3, column 2 is the delete key: it removes the last digit, 3.
        press(keyBoard, 3, 2); // delete: 12
        assertEquals("12", edit.getText().toString());
        press(keyBoard, 1, 0); // 4
        press(keyBoard, 3, 1); // 0
        // The fourth digit completes "1240" and the listener fires once.
        assertEquals(1, pins.size());
        assertEquals("1240", pins.get(0));
        // With four digits already typed the next key is ignored, so neither the text nor the PIN
        // count changes.
        press(keyBoard, 2, 2); // a fifth digit is dropped
        assertEquals(1, pins.size());
        assertEquals("1240", edit.getText().toString());
    }

    /**
     * Finds a key's centre in a three-column grid with a 1 px line before each key: key width is
     * (width - 2) / 3 and key height 56. For a 360 px keyboard keyWidth is 119, so row 3, column 2
     * gives x = 238 + 3 + 59.5 = 300.5 and y = 168 + 4 + 28 = 200.
     */
    private static void press(PasswordKeyBoard keyBoard, int row, int column) {
        int lineWidth = 1;
        int keyWidth = (keyBoard.getWidth() - lineWidth * 2) / 3;
        int keyHeight = 56;
        float x = column * keyWidth + (column + 1) * lineWidth + keyWidth / 2f;
        float y = row * keyHeight + (row + 1) * lineWidth + keyHeight / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap.
        keyBoard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        keyBoard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
