// Stand-in for the unserved library SearchView (com.lapism:searchview): a search bar with a menu
// button, a text field and an optional voice button. It reports text changes and the query
// submitted from the keyboard; the voice button starts speech recognition for request code 1234,
// whose result the activity handles.
package com.lapism.searchview.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a fixed bar in code, with a menu button, a text field and a voice button that stays
 * hidden until setVoice(true). It has no suggestion list and no open or close animation, unlike
 * the library's search view.
 */
public class SearchView extends LinearLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchMenuListener {
        void onMenuClick();
    }

    private final EditText editText;
    private final ImageView voiceButton;
    private String voiceText;
    private OnQueryTextListener queryTextListener;
    private SearchMenuListener searchMenuListener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = Math.round(48 * getResources().getDisplayMetrics().density);

        ImageView menuButton = new ImageView(context);
        menuButton.setImageResource(android.R.drawable.ic_menu_more);
        menuButton.setScaleType(ImageView.ScaleType.CENTER);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMenuListener != null) {
                    searchMenuListener.onMenuClick();
                }
            }
        });
        addView(menuButton, new LayoutParams(size, size));

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (queryTextListener != null) {
                        queryTextListener.onQueryTextSubmit(editText.getText().toString());
                    }
                    hide(false);
                    return true;
                }
                return false;
            }
        });
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        voiceButton = new ImageView(context);
        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        voiceButton.setScaleType(ImageView.ScaleType.CENTER);
        voiceButton.setVisibility(GONE);
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                if (voiceText != null) {
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, voiceText);
                }
                Context c = getContext();
                while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                ((Activity) c).startActivityForResult(intent, 1234);
            }
        });
        addView(voiceButton, new LayoutParams(size, size));
    }

    /**
     * Puts the text in the field without submitting it.
     */
    public void setQuery(String query) {
        editText.setText(query);
        editText.setSelection(editText.length());
    }

    /**
     * Takes the focus and the keyboard away from the field.
     */
    public void hide(boolean animate) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * This bar is always open, whatever is set here.
     */
    public void setExpandable(boolean expandable) {
    }

    /**
     * Look options of the library; this bar has one look.
     */
    public void setVersion(int version) {
    }

    public void setStyle(int style) {
    }

    /**
     * The theme is ignored here, so the bar keeps its default look, whereas the library recolours
     * the bar for its light and dark themes.
     */
    public void setTheme(int theme) {
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    public void setVoice(boolean voice) {
        voiceButton.setVisibility(voice ? VISIBLE : GONE);
    }

    public void setVoiceText(String voiceText) {
        this.voiceText = voiceText;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.queryTextListener = listener;
    }

    public void setOnSearchMenuListener(SearchMenuListener listener) {
        this.searchMenuListener = listener;
    }
}
