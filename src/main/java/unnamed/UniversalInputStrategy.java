/*
 * Turns composing and commit updates into incremental listener calls by diffing the new text
 * against the composing string, which is the text already sent through the handler. Composing and
 * commit both emit only the appended characters, the needed number of deletes, or a full
 * replacement. Commit and finish then end composing and clear that string, and surrounding-text
 * deletes trim it. Text for which containsNonBmp is true is held back during composing and sent
 * whole on commit.
 */
package unnamed;

import android.util.Log;

public class UniversalInputStrategy extends BaseKeyHandler {

    @Override
    public void onComposingRegion(int start, int end, ComposingInputHandler handler) {
        // An empty or reversed region, such as 3..3, does not start composing.
        if (end > start) {
            handler.startComposing();
        }
    }

    @Override
    public void onComposingText(CharSequence text, int newCursorPosition,
            ComposingInputHandler handler) {
        handler.startComposing();

        String newComposing = (text != null) ? text.toString() : "";
        CharSequence oldComposingTextSeq = handler.getComposingText();
        String oldComposingText = (oldComposingTextSeq != null) ? oldComposingTextSeq.toString()
                : "";
        String committedText = handler.getComposingString();

        // Empty composing text clears the displayed composing text but leaves the sent string as
        // it is, so a later commit still diffs against it.
        if (newComposing.isEmpty()) {
            handler.setComposingText("");
            handler.notifyComposing(text);
            return;
        }

        // With nothing sent, "ni" is sent whole. With "ni" sent, "nih" sends "h". With "nih" sent,
        // "n" sends two deletes. With "ab" sent, "xy" sends "xy" with "ab" as the second argument.
        // An equal string sends nothing.
        if (committedText.isEmpty()) {
            // If the new text, or in the prefix case the delta, contains non-BMP characters,
            // nothing is sent and the sent string is not updated, so the next diff still starts
            // from the last text actually sent.
            if (!containsNonBmp(newComposing)) {
                handler.notifyTextInput(newComposing, "");
                handler.setComposingString(newComposing);
            }
        } else if (newComposing.startsWith(committedText)) {
            if (newComposing.length() > committedText.length()) {
                String delta = newComposing.substring(committedText.length());
                if (!containsNonBmp(delta)) {
                    handler.notifyTextInput(delta, "");
                    handler.setComposingString(newComposing);
                }
            }
        } else if (committedText.startsWith(newComposing)) {
            int backspaceCount = committedText.length() - newComposing.length();
            if (backspaceCount > 0) {
                for (int i = 0; i < backspaceCount; i++) {
                    handler.notifyDelete();
                }
                handler.setComposingString(newComposing);
            }
        } else {
            if (!containsNonBmp(newComposing)) {
                handler.notifyTextInput(newComposing, committedText);
                handler.setComposingString(newComposing);
            }
        }

        // The displayed composing text is updated in every non-empty case, even when sending was
        // held back.
        handler.setComposingText(newComposing);
        handler.notifyComposing(text);
    }

    @Override
    public void onCommitText(CharSequence text, int newCursorPosition,
            ComposingInputHandler handler) {
        // Text outside the BMP is sent whole on commit, replacing the composing string already
        // sent, and bypasses the diff.
        if (containsNonBmp(text)) {
            handler.notifyTextInput(text, handler.getComposingString());
            handler.endComposing();
            handler.clearComposingString();
            return;
        }

        String committedText = (text != null) ? text.toString() : "";
        String oldText = handler.getComposingString();

        // With "hel" sent, committing "hello" sends "lo", "he" sends one delete, and "hex" matches
        // neither prefix, so it is sent whole with "hel".
        if (oldText.isEmpty()) {
            handler.notifyTextInput(committedText, "");
        } else if (committedText.equals(oldText)) {
            // 内容未变化，无需额外输入
        } else if (committedText.startsWith(oldText)) {
            String delta = committedText.substring(oldText.length());
            if (!delta.isEmpty()) {
                handler.notifyTextInput(delta, "");
            }
        } else if (oldText.startsWith(committedText)) {
            int backspaceCount = oldText.length() - committedText.length();
            for (int i = 0; i < backspaceCount; i++) {
                handler.notifyDelete();
            }
        } else {
            handler.notifyTextInput(committedText, oldText);
        }

        // Every path ends composing and empties the sent string, so the next composition diffs
        // from empty.
        handler.endComposing();
        handler.clearComposingString();
    }

    @Override
    public void onDeleteSurroundingText(int beforeLength, int afterLength,
            ComposingInputHandler handler) {
        // At most 50 deletes are sent per call, and a warning is logged when more were asked for.
        int safeBackspaceCount = Math.min(beforeLength, 50);
        if (beforeLength > 50) {
            Log.w("UniversalStrategy", "deleteSurroundingText: beforeLength="
                    + beforeLength + " exceeds max limit, capped to " + 50);
        }
        for (int i = 0; i < safeBackspaceCount; i++) {
            handler.notifyDelete();
        }

        String committedText = handler.getComposingString();
        // The sent string loses as many trailing characters as deletes were sent: "abc" with
        // beforeLength 2 becomes "a", while beforeLength 5 clears it.
        if (committedText.length() >= safeBackspaceCount) {
            committedText = committedText.substring(
                    0, committedText.length() - safeBackspaceCount);
            handler.setComposingString(committedText);
        } else {
            handler.clearComposingString();
        }
    }

    @Override
    public void onFinishComposing(ComposingInputHandler handler) {
        // Finishing sends nothing to the listener; it only ends composing and forgets the sent
        // text.
        handler.endComposing();
        handler.clearComposingString();
    }
}
