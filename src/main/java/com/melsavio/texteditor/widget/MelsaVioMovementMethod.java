/*
 * Turns key and touch events on the editor into cursor and selection changes. onKeyDown and
 * onKeyOther send each key code through executeDown, which picks an action from the code and the
 * Shift, Alt and Ctrl state. Left and right use the platform Selection helpers. Paging, document
 * top and bottom, clipboard shortcuts and tab insertion call into MelsaVioEditText. After a
 * handled key, the one-shot meta state in the buffer is adjusted and unlocked. The unlock relies
 * on a method found by reflection in getInstance, so getInstance must run first for
 * resetLockedMeta to act.
 */
package com.melsavio.texteditor.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MetaKeyKeyListener;
import android.text.method.MovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Movement method for the editor: moves or extends the selection on arrow,
 * page, home and end keys, handles the Ctrl shortcuts and delegates touch
 * handling to {@link Touch}.
 */
public class MelsaVioMovementMethod implements MovementMethod {

    /**
     * Shared instance, created on the first getInstance call and returned by every later one.
     */
    private static MelsaVioMovementMethod sInstance;
    /**
     * Reflective handle to MetaKeyKeyListener.resetLockedMeta; it stays null until a lookup in
     * getInstance succeeds, and while it is null resetLockedMeta does nothing.
     */
    private static Method sMethod;

    /**
     * Moves or extends the cursor one line up, or pages up when Alt is held. With Alt the result
     * is always true; otherwise the MelsaVioEditText call's own result is returned.
     */
    public boolean up(TextView widget, Spannable buffer) {

        // Only MelsaVioEditText can page or move by line. For any other TextView the key is
        // reported as not handled.
        if (widget instanceof MelsaVioEditText) {
            MelsaVioEditText ce = (MelsaVioEditText) widget;
            // getMetaState yields 1 for an active key and 2 for a locked one, so a locked Shift or
            // Alt does not count as held here.
            boolean cap = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_SHIFT_ON) == 1;

            boolean alt = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_ALT_ON) == 1;

            if (cap) {
                if (alt) {
                    // The second movePage argument carries the Shift state; up passes true as the
                    // first argument, down passes false.
                    ce.movePage(true, true);
                } else {
                    return ce.extendUp();
                }
            } else {
                if (alt) {
                    ce.movePage(true, false);
                } else {
                    return ce.moveUp();
                }
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * The widget must be a MelsaVioEditText, because executeDown casts to it without checking.
     */
    public boolean down(MelsaVioEditText ce, Spannable buffer) {

        // Mirrors up with false as the first movePage argument; the Alt branches always return
        // true.
        boolean cap = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_SHIFT_ON) == 1;

        boolean alt = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_ALT_ON) == 1;

        if (cap) {
            if (alt) {
                ce.movePage(false, true);
            } else {
                return ce.extendDown();
            }

        } else {
            if (alt) {
                ce.movePage(false, false);
            } else {
                return ce.moveDown();
            }

        }
        return true;
    }

    /**
     * Shift extends instead of moving, and Alt jumps to the line edge instead of one character,
     * giving four Selection calls. The result says whether the selection changed.
     */
    private boolean left(TextView widget, Spannable buffer) {

        boolean cap = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_SHIFT_ON) == 1;
        boolean alt = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_ALT_ON) == 1;

        Layout l = widget.getLayout();
        if (cap) {
            if (alt) {
                return Selection.extendToLeftEdge(buffer, l);
            } else {
                return Selection.extendLeft(buffer, l);
            }
        } else {
            if (alt) {
                return Selection.moveToLeftEdge(buffer, l);
            } else {
                return Selection.moveLeft(buffer, l);
            }
        }
    }

    /**
     * Same four cases as left, towards the right.
     */
    private boolean right(TextView widget, Spannable buffer) {

        boolean cap = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_SHIFT_ON) == 1;
        boolean alt = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_ALT_ON) == 1;

        Layout l = widget.getLayout();
        if (cap) {
            if (alt) {
                return Selection.extendToRightEdge(buffer, l);
            } else {
                return Selection.extendRight(buffer, l);
            }
        } else {
            if (alt) {
                return Selection.moveToRightEdge(buffer, l);
            } else {
                return Selection.moveRight(buffer, l);
            }
        }
    }

    /**
     * Pages up, passing the Shift state to movePage; the key always counts as handled.
     */
    private boolean pageUp(MelsaVioEditText widget, Spannable buffer) {

        boolean cap = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_SHIFT_ON) == 1;

        if (cap) {
            widget.movePage(true, true);
        } else {
            widget.movePage(true, false);
        }
        return true;
    }

    /**
     * Pages down, passing the Shift state to movePage; the key always counts as handled.
     */
    private boolean pageDown(MelsaVioEditText widget, Spannable buffer) {

        boolean cap = MetaKeyKeyListener.getMetaState(buffer, KeyEvent.META_SHIFT_ON) == 1;

        if (cap) {
            widget.movePage(false, true);
        } else {
            widget.movePage(false, false);
        }
        return true;
    }

    /**
     * Key presses go through executeDown; only a handled key adjusts and unlocks the meta state
     * here as well.
     */
    public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode,
                             KeyEvent event) {
        if (executeDown(widget, buffer, keyCode, event)) {
            MetaKeyKeyListener.adjustMetaAfterKeypress(buffer);
            resetLockedMeta(buffer);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps one key code to an action and returns whether the key was consumed. For arrows, Home,
     * End and Tab that is true on any action, release included, while the action itself runs only
     * on a press or a repeat batch.
     */
    private boolean executeDown(TextView widget, Spannable buffer, int keyCode,
                                KeyEvent event) {
        boolean handled = false;

        boolean isCtrlPressed = event.isCtrlPressed();
        boolean isShiftPressed = event.isShiftPressed();
        // A batch of repeats (ACTION_MULTIPLE, from onKeyOther) acts as presses too.
        boolean doDown = event.getAction() == KeyEvent.ACTION_DOWN
                || event.getAction() == KeyEvent.ACTION_MULTIPLE;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_UP:
                if (doDown) {
                    // The result of up is ignored, so the arrow counts as handled even when the
                    // cursor could not move.
                    up(widget, buffer);
                }
                handled = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (doDown) {
                    down((MelsaVioEditText) widget, buffer);
                }
                handled = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (doDown) {
                    left(widget, buffer);
                }
                handled = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (doDown) {
                    right(widget, buffer);
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                if (doDown) {
                    handled = pageUp((MelsaVioEditText) widget, buffer);
                }
                // Page keys count as handled only when pressed.
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (doDown) {
                    handled = pageDown((MelsaVioEditText) widget, buffer);
                }
                break;

            // Home with Ctrl goes to the top of the document through MelsaVioEditText; without
            // Ctrl it goes to the start of the line. Shift extends the selection instead of moving
            // the cursor.
            case KeyEvent.KEYCODE_MOVE_HOME:
                if (doDown) {
                    if (isShiftPressed) {
                        if (isCtrlPressed) {
                            ((MelsaVioEditText) widget).extendToTop();
                        } else {
                            Selection.extendToLeftEdge(buffer,
                                    widget.getLayout());
                        }
                    } else {
                        if (isCtrlPressed) {
                            ((MelsaVioEditText) widget).moveToTop();
                        } else {
                            Selection.moveToLeftEdge(buffer, widget.getLayout());
                        }
                    }
                }
                handled = true;
                break;

            // End mirrors Home: Ctrl goes to the end of the document, otherwise to the end of the
            // line.
            case KeyEvent.KEYCODE_MOVE_END:
                if (doDown) {

                    if (isShiftPressed) {
                        if (isCtrlPressed) {
                            ((MelsaVioEditText) widget).extendToEnd();
                        } else {
                            Selection.extendToRightEdge(buffer,
                                    widget.getLayout());
                        }
                    } else {
                        if (isCtrlPressed) {

                            ((MelsaVioEditText) widget).moveToBottom();
                        } else {
                            Selection.moveToRightEdge(buffer,
                                    widget.getLayout());
                        }
                    }
                }

                handled = true;
                break;
            // Letter keys are consumed only with Ctrl on a press, so a plain X, V, C or A leaves
            // handled false and is reported as not handled.
            case KeyEvent.KEYCODE_X:
                if (doDown && isCtrlPressed) {//CTRL + X
                    ((MelsaVioEditText)widget).cut();
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_V:
                if (doDown && isCtrlPressed) {//CTRL + V
                    ((MelsaVioEditText)widget).paste();
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_C:
                if (doDown && isCtrlPressed) {//CTRL + C
                    ((MelsaVioEditText)widget).copy();
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_A:
                if (doDown && isCtrlPressed) {//CTRL + A
                    ((MelsaVioEditText)widget).selectAll();
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_TAB:
                if (doDown) {
                    ((MelsaVioEditText) widget).appendTab();
                }
                // Tab is consumed on every action, but a tab is inserted only when pressed.
                handled = true;
                break;
        }

        // Adjusting right after the action makes a one-shot Shift or Alt latched in the buffer
        // apply to this key only.
        if (handled) {
            MetaKeyKeyListener.adjustMetaAfterKeypress(buffer);
            resetLockedMeta(buffer);
        }

        return handled;
    }

    public boolean onKeyUp(TextView widget, Spannable buffer, int keyCode,
                           KeyEvent event) {
        // Only volume keys are consumed on release; every other key up is left unhandled,
        // including those executeDown consumes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }

        return false;
    }

    /**
     * Handles ACTION_MULTIPLE batches by running the key through executeDown in a loop, which
     * treats that action as a press. The result is true if any pass was handled. Unknown key codes
     * and other actions return false.
     */
    public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_UNKNOWN
                && event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            int repeat = event.getRepeatCount();
            boolean handled = false;
            while (--repeat > 0) {
                handled |= executeDown(view, text, code, event);
            }

            return handled;
        }

        return false;
    }

    /**
     * Puts the cursor at the start of the text when the method is attached.
     */
    public void initialize(TextView widget, Spannable text) {
        Selection.setSelection(text, 0);
    }

    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        return Touch.onTouchEvent(widget, buffer, event);
    }

    public boolean onTrackballEvent(TextView widget, Spannable text,
                                    MotionEvent event) {
        return false;
    }

    public boolean onGenericMotionEvent(TextView widget, Spannable text,
                                        MotionEvent event) {
        return false;
    }

    /**
     * Places the cursor when the view takes focus. If dir shares a bit with FOCUS_DOWN and the
     * layout has several lines, the cursor goes to the end of the first line. Any other direction,
     * a single line or no layout yet puts it at the end of the text.
     */
    public void onTakeFocus(TextView view, Spannable text, int dir) {
        if ((dir & View.FOCUS_DOWN) != 0) {
            Layout layout = view.getLayout();

            if (layout == null) {
                Selection.setSelection(text, text.length());
            } else if (layout.getLineCount() == 1) {
                Selection.setSelection(text, text.length());
            } else {
                // Example: for "ab\ncd" getLineStart(1) is 3, so the cursor lands at 2, just
                // before the line break.
                Selection.setSelection(text, layout.getLineStart(1) - 1);
            }
        } else {
            Selection.setSelection(text, text.length());
        }
    }

    /**
     * Tells TextView that the selection may be set at any offset.
     */
    public boolean canSelectArbitrarily() {
        return true;
    }

    /**
     * Clears the locked meta key state of the buffer through the hidden
     * {@link MetaKeyKeyListener} method looked up in {@link #getInstance()}.
     */
    public static void resetLockedMeta(Spannable buffer) {
        // Does nothing before getInstance has found the method, and a failing invoke is ignored.
        try {
            if (sMethod != null) {
                sMethod.invoke(null, buffer);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops a running fling of the widget.
     *
     * @param widget TextView to pass on
     * @param buffer Spannable object with text
     */
    public void cancelFling(TextView widget, Spannable buffer) {
        Touch.cancelFling(widget, buffer);
    }

    /**
     * The lookup runs again on each call, not only when the instance is first created. A failed
     * lookup leaves sMethod as it was.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new MelsaVioMovementMethod();
        try {
            Class c = MetaKeyKeyListener.class;
            sMethod = c.getDeclaredMethod("resetLockedMeta", Spannable.class);
            // setAccessible lets invoke reach the method even when it is not public.
            sMethod.setAccessible(true);
        } catch (Exception e) {
        }

        return sInstance;
    }
}
