/*
 * A FrameLayout around one single-line EditText, built in code and hidden at first. A menu item
 * opens it with a reveal or fade animation and brings up the keyboard. closeSearch empties the
 * text and hides the view at once. Text changes and the keyboard's search key go to the one
 * listener, and visibility is the only open or closed state.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.utils.SearchAnimations;

/**
 * A search bar laid over the toolbar. It stays hidden until its menu item is clicked, and reports
 * every change of its text to the {@link OnQueryTextListener}.
 */
public class MaterialSearchView extends FrameLayout {

    /**
     * The only child; it fills the whole view.
     */
    private final EditText searchText;
    private OnQueryTextListener onQueryTextListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        // For example, at a density of 3 the 16dp padding is 48 pixels on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        searchText = new EditText(context);
        // A null background removes the EditText's underline, so the text sits on the white view.
        searchText.setBackground(null);
        searchText.setPadding(padding, 0, padding, 0);
        searchText.setGravity(Gravity.CENTER_VERTICAL);
        searchText.setSingleLine(true);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The keyboard shows a search key, which triggers the editor action handler below.
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setTextColor(Color.BLACK);
        searchText.setHintTextColor(Color.GRAY);
        searchText.setHint(android.R.string.search_go);
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires on every edit, including the clearing in closeSearch, which reports
                // an empty string.
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A listener that does not handle the submit leaves the keyboard to be hidden here.
                if (onQueryTextListener == null || !onQueryTextListener.onQueryTextSubmit(v.getText().toString())) {
                    hideKeyboard();
                }
                // The action is always consumed, whatever the listener returned.
                return true;
            }
        });
        // Hidden from the start, so isSearchOpen is false until the menu item is clicked.
        setVisibility(GONE);
    }

    /**
     * Clicking the item opens the search.
     */
    public void setMenuItem(MenuItem menuItem) {
        // This replaces any click listener on the item. Returning true consumes the click, so the
        // activity's onOptionsItemSelected is not called for it.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public boolean isSearchOpen() {
        // Open means visible, which is why both animations must make the view visible immediately.
        return getVisibility() == VISIBLE;
    }

    private void showSearch() {
        // A second click while the search is open does nothing, so the animation does not restart.
        if (isSearchOpen()) return;
        SearchAnimations.AnimationCallback callback = new SearchAnimations.AnimationCallback() {
            @Override
            public boolean onStart(View view) {
                return true;
            }

            @Override
            public boolean onEnd(View view) {
                return true;
            }

            @Override
            public boolean onCancel(View view) {
                return true;
            }
        };
        // Both animations make the view visible at once. A view never laid out has no size to reveal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWidth() > 0) {
            SearchAnimations.circularReveal(this, callback);
        } else {
            SearchAnimations.fadeIn(this, SearchAnimations.ANIMATION_DURATION_MEDIUM, callback);
        }
        // The keyboard is asked for on the focused field, so focus must come first.
        searchText.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears the text, which reports an empty query, and hides the search.
     */
    public void closeSearch() {
        if (!isSearchOpen()) return;
        // Setting null text leaves an empty field, and the change is reported to the listener as
        // "".
        searchText.setText(null);
        searchText.clearFocus();
        hideKeyboard();
        // The view is hidden at once, with no closing animation.
        setVisibility(GONE);
    }

    private void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * onQueryTextSubmit returns true when it has handled the search key, which leaves the keyboard
     * up. The return value of onQueryTextChange is not used here.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
