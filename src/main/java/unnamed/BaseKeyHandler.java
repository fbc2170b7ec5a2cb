package unnamed;

import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.regex.Pattern;

public abstract class BaseKeyHandler implements InputStrategy {
    private static final Pattern NON_BMP_PATTERN = Pattern.compile("[^\\u0000-\\uFFFF]");

    @Override
    public boolean onKeyEvent(KeyEvent event, ComposingInputHandler handler) {
        int keyCode = event.getKeyCode();
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                String key = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                handler.notifyTextInput(key, "");
            }
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                handler.notifyDelete();
                return false;
            case KeyEvent.KEYCODE_ENTER:
                handler.notifySection();
                return false;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handler.notifyLeft();
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handler.notifyRight();
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                handler.notifyUp();
                return false;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                handler.notifyDown();
                return false;
        }
        return true;
    }

    protected boolean containsNonBmp(CharSequence chars) {
        if (TextUtils.isEmpty(chars)) {
            return false;
        }
        return NON_BMP_PATTERN.matcher(chars).find();
    }
}
