/*
 * An EditText that lets a registered listener take the Back key before the input method sees it.
 * Without a listener, Back gets the default handling, which on a visible soft keyboard usually
 * hides it.
 */
package com.britedor.learningmaterial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class SearchBox extends EditText {

    private ApiManager.OnEditTextBackPressedListener mBackPressedListener ;

    public SearchBox(Context context) {
        super(context);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release goes to the listener; the key-down falls through to the superclass.
        if(event.getAction() == KeyEvent.ACTION_UP){

            switch (keyCode){
                case KeyEvent.KEYCODE_BACK:
                    if(mBackPressedListener != null){
                        mBackPressedListener.onBackPressed(keyCode, event);
                        // Returning true marks the event as handled, so it is not passed on to the
                        // input method.
                        return true;
                    }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Passing null restores the default Back handling.
     */
    public void setOnBackKeyPressedListener(ApiManager.OnEditTextBackPressedListener listener){
        mBackPressedListener = listener;
    }
}
