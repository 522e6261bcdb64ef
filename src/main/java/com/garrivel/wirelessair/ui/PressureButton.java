package com.garrivel.wirelessair.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.GestureDetectorCompat;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Кнопка, обрабатывающая нажатия и долгие нажатия через детектор жестов.
 */

public class PressureButton extends AppCompatImageButton {

    /**
     * Группа кнопок, которые блокируют друг друга, пока одна из них нажата.
     */
    public static final List<PressureButton> buttons = new ArrayList<>();

    /**
     * The detector gets every event from onTouchEvent, including ones for a button whose
     * ACTION_DOWN was refused, so taps and long presses are reported only through GestureHandler.
     */
    public final GestureDetectorCompat gestureDetector;
    public View.OnClickListener clickListener;
    public boolean enabled = true;

    public PressureButton(Context context) {
        super(context);
        gestureDetector = new GestureDetectorCompat(context, new GestureHandler());
    }

    public PressureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetectorCompat(context, new GestureHandler());
    }

    public PressureButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetectorCompat(context, new GestureHandler());
    }

    /**
     * Устанавливает группу кнопок, которые блокируют друг друга, пока одна из них нажата.
     *
     * @param elements кнопки группы
     */
    public static void setButtons(PressureButton... elements) {
        // The group is static and shared by every instance, so each call replaces the whole
        // previous group rather than adding to it.
        buttons.clear();
        buttons.addAll(Arrays.asList(elements));
    }

    /**
     * Возвращает текущий {@link View.OnClickListener}.
     *
     * @return текущий {@link View.OnClickListener}
     */
    public View.OnClickListener getOnClickListener() {
        return clickListener;
    }

    /**
     * Устанавливает новый {@link View.OnClickListener}.
     *
     * @param listener новый {@link View.OnClickListener}
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        // The listener is kept so getOnClickListener can return it.
        clickListener = listener;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Заблокированная кнопка не реагирует на нажатие.
                if (!enabled) return false;
                // При нажатии запускается изменение состояния выделения.
                setPressed(true);
                // Кнопки группы блокируются, пока эта кнопка нажата.
                Observable.fromIterable(buttons).subscribe(button -> button.enabled = false).dispose();
                // Нажатая кнопка остаётся разблокированной.
                enabled = true;
                break;
            // Every release path unlocks the whole group, including a cancel or an outside touch,
            // so no button stays locked after an aborted gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // При отпускании запускается изменение состояния выделения.
                setPressed(false);
                // Кнопки группы снова разблокируются.
                Observable.fromIterable(buttons).subscribe(button -> button.enabled = true).dispose();
                break;
        }
        // Возвращается дальше, чтобы на нажатия реагировал детектор жестов.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Обработчик жестов, передающий нажатия и долгие нажатия кнопке.
     */
    public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * [GestureDetector.SimpleOnGestureListener]
         * Срабатывает при первом нажатии на кнопку, сразу после {@link MotionEvent#ACTION_DOWN}.
         *
         * @param event событие касания
         * @return всегда true, чтобы детектор продолжил разбор жеста
         */
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning false here would make the detector ignore the rest of the gesture, so
            // single taps and long presses would never arrive.
            return true;
        }

        /**
         * [GestureDetector.SimpleOnGestureListener]
         * Обработчик одиночного нажатия, передающий его кнопке.
         *
         * @param event событие касания
         * @return результат выполнения обработчика нажатий
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // The click goes through performClick, which calls the listener registered on the view
            // with setOnClickListener.
            return performClick();
        }

        @Override
        public void onLongPress(MotionEvent event) {
            performLongClick();
        }
    }
}
