/*
 * An EditText whose IME action key toggles the keyboard between number and text, and which falls
 * back to numbers on its own. The editor-action listener flips the input type and records the
 * time. A wrapper around each input connection checks that time when composing finishes: if more
 * than a second has passed and the field is not numeric, it restores the number type. The shared
 * timestamp keeps the wrapper from undoing a switch the user has just made.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import it.fenletec.gea5.R;

public class CustomEditText extends EditText {

    private long mLastEditorActionTime = 0;
    private final int mDefinedActionId;
    public CustomEditText(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // The listener reacts to this action id and to IME_ACTION_NEXT, and each toggle assigns
        // this id to the action key again.
        mDefinedActionId = getResources().getInteger(R.integer.definedActionId);

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("CusEditText", "onEditorAction, actionId = " + actionId);
                Log.i("CusEditText", "onEditorAction, typee = " + getInputType());

                if (actionId == mDefinedActionId || actionId == EditorInfo.IME_ACTION_NEXT) {

                    mLastEditorActionTime = SystemClock.elapsedRealtime();

                    // Bit test on the input type. When the number class is set, switch to text and
                    // label the key with the number caption so that a second press switches back;
                    // otherwise do the reverse.
                    if ((getInputType() & InputType.TYPE_CLASS_NUMBER) != 0) {
                        setImeActionLabel(getResources().getString(R.string.ime_number), mDefinedActionId);
                        setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        setImeActionLabel(getResources().getString(R.string.ime_text), mDefinedActionId);
                        setInputType(InputType.TYPE_CLASS_NUMBER);
                    }

                    // Returning true consumes the action, so default handling such as moving focus
                    // to the next field does not run.
                    return true;
                }
                return false;
            }
        });


    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);

        // Each new connection gets wrapped, so finishComposingText stays intercepted whenever the
        // keyboard reconnects; mutable false keeps the target fixed.
        return new CusInputConnectionWrapper(ic, /*mutable=*/ false);
    }

    private class CusInputConnectionWrapper extends InputConnectionWrapper {
        private CusInputConnectionWrapper(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean finishComposingText() {
            Log.i("CICW", "finishComposingText");

            // Switch back to numeric input if no editor action happened in the last second
            if ((SystemClock.elapsedRealtime() - mLastEditorActionTime) > 1000 && (getInputType() & InputType.TYPE_CLASS_NUMBER) == 0) {
                // Example: text was chosen at 5000 ms. A finishComposingText at 5400 ms keeps
                // text, while one at 7000 ms (2000 ms later) sets number again.
                setInputType(InputType.TYPE_CLASS_NUMBER);
                setImeActionLabel("ABC", EditorInfo.IME_ACTION_SEARCH);
            }

            return super.finishComposingText();
        }
    }
}
