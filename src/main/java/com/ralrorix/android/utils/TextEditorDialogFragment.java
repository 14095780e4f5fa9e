/*
 * Shows a full-screen dialog for editing one piece of text together with its colour, font,
 * alignment and size, and hands the result to a TextEditor callback when Done is tapped. show()
 * packs the starting values into the arguments bundle, and onViewCreated reads them back and
 * applies them to the EditText. A toolbar of icons switches between keyboard mode and three
 * panels: the shared colour/font list, the size panel and the alignment panel. Each icon handler
 * tints its own icon with button_bg and the other icons white. The panels update the shared fields
 * mColorCode, fontName, currentGravity and fontSize, and the Done handler passes those fields on.
 */
package com.ralrorix.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.adapter.DedicationFontAdapter;

public class TextEditorDialogFragment extends DialogFragment {
    /**
     * Also serves as the fragment-manager tag that show() commits under.
     */
    public static final String TAG = TextEditorDialogFragment.class.getSimpleName();
    /**
     * Argument keys written by show() and read back in onViewCreated; the two sides must use the
     * same constants.
     */
    private static final String EXTRA_INPUT_TEXT = "extra_input_text";
    private static final String EXTRA_COLOR_CODE = "extra_color_code";
    private static final String EXTRA_INPUT_FONT_TYPE = "extra_input_text_fam";
    private static final String EXTRA_INPUT_FONT_GRAVITY = "extra_input_text_gravity";
    private static final String EXTRA_FONT_SIZE = "extra_font_size";
    /**
     * One list serves both the colour picker and the font picker; getFontColor and getFontTypes
     * each install a new adapter and layout manager.
     */
    RecyclerView mRecyclerView;
    ImageView imgKeyboard, imgFontColor, imgFontType, imgFontSize, imgFontAlign;
    private InputMethodManager mInputMethodManager;
    private EditText mAddTextEditText;
    private TextView mAddTextDoneTextView;
    private DedicationFontAdapter dedicationFontAdapter;
    private int mColorCode = Color.WHITE;
    private TextEditor mTextEditor;
    private ConstraintLayout btnFontAlignment, btnFontSize;
    /**
     * Display names from the font_family_names array; a position reported by the font adapter
     * indexes into this array.
     */
    public String[] mAvailableFonts = new String[]{};

    /**
     * Holds the normalised name set by setFont (lower case, spaces turned into underscores), so
     * onDone reports "my_font" rather than "My Font".
     */
    private String fontName = "";
    /**
     * Set to true by keyboard mode and to false by each panel; it is read only at the end of
     * onViewCreated to decide whether to open the keyboard.
     */
    private boolean isKeyboard = true;
    private String currentGravity = "";
    /**
     * Passed to EditText.setTextSize(float), which reads the value as sp.
     */
    private int fontSize = 30;


    /**
     * Returns the fragment so the caller can attach a listener; the Done handler only reads that
     * listener at click time.
     */
    public static TextEditorDialogFragment show(@NonNull AppCompatActivity appCompatActivity, @NonNull String inputText,
                                                @ColorInt int colorCode, @NonNull String fontName, String gravity, int fontSize) {
        Bundle args = new Bundle();
        args.putString(EXTRA_INPUT_TEXT, inputText);
        args.putInt(EXTRA_COLOR_CODE, colorCode);
        args.putInt(EXTRA_FONT_SIZE, fontSize);
        args.putString(EXTRA_INPUT_FONT_TYPE, fontName);
        args.putString(EXTRA_INPUT_FONT_GRAVITY, gravity);
        TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        fragment.setArguments(args);
        fragment.show(appCompatActivity.getSupportFragmentManager(), TAG);
        return fragment;
    }


    /**
     * Defaults are empty text, the white colour resource, no font name, centre alignment and size
     * 30.
     */
    public static TextEditorDialogFragment show(@NonNull AppCompatActivity appCompatActivity) {
        return show(appCompatActivity, "", ContextCompat.getColor(appCompatActivity, R.color.white), "", "center", 30);
    }

    /**
     * getDialog() can return null when the fragment is not shown as a dialog, hence the check; the
     * window is stretched to fill the screen and given a transparent background.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.add_text_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAddTextEditText = view.findViewById(R.id.add_text_edit_text);
        mAddTextDoneTextView = view.findViewById(R.id.add_text_done_tv);
        mAvailableFonts = getResources().getStringArray(R.array.font_family_names);
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mRecyclerView = view.findViewById(R.id.add_text_color_rv);
        // Stays hidden until the colour or font icon fills it.
        mRecyclerView.setVisibility(View.GONE);

        btnFontAlignment = view.findViewById(R.id.text_font_alignment_lay);
        btnFontSize = view.findViewById(R.id.text_font_size_lay);
        imgKeyboard = view.findViewById(R.id.img_keyboard);
        imgFontColor = view.findViewById(R.id.img_font_color);
        imgFontType = view.findViewById(R.id.img_font_type);
        imgFontSize = view.findViewById(R.id.img_font_size);
        imgFontAlign = view.findViewById(R.id.img_font_align);

        ConstraintLayout btnAlignCenter = view.findViewById(R.id.btn_align_center);
        ConstraintLayout btnAlignLeft = view.findViewById(R.id.btn_align_left);
        ConstraintLayout btnAlignRight = view.findViewById(R.id.btn_align_right);

        // The step runs only while the size is at most 45, so the largest result is 50: 45 becomes
        // 50, and a further tap at 50 does nothing.
        view.findViewById(R.id.img_text_increment).setOnClickListener(v -> {
            if (this.fontSize <= 45) {
                this.fontSize = this.fontSize + 5;
                setUpFontSize(this.fontSize);
            }
        });

        // Steps down only while the size is above 15: 20 becomes 15, and a tap at 15 does nothing.
        // A starting size that is not a multiple of 5, such as 17, can end at 12.
        view.findViewById(R.id.img_text_decrement).setOnClickListener(v -> {
            if (this.fontSize > 15) {
                this.fontSize = this.fontSize - 5;
                setUpFontSize(this.fontSize);
            }
        });

        // The strings stored here match the ones parsed from the arguments below and are the
        // gravity that onDone receives.
        btnAlignCenter.setOnClickListener(v -> {
            mAddTextEditText.setGravity(Gravity.CENTER);
            currentGravity = "center";
        });

        // Opens the size panel: the keyboard is hidden and the other panels and the list are
        // closed, so only one area shows at a time.
        imgFontSize.setOnClickListener(v -> {
            imgKeyboard.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontColor.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontType.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontSize.setColorFilter(getActivity().getResources().getColor(R.color.button_bg));
            imgFontAlign.setColorFilter(getActivity().getResources().getColor(R.color.white));

            isKeyboard = false;
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            btnFontAlignment.setVisibility(View.GONE);
            btnFontSize.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        });

        btnAlignLeft.setOnClickListener(v -> {
            mAddTextEditText.setGravity(Gravity.LEFT);
            currentGravity = "left";
        });

        btnAlignRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddTextEditText.setGravity(Gravity.RIGHT);
                currentGravity = "right";
            }
        });

        // Returns to keyboard mode; openKeyboard also resets the tints and closes every panel.
        imgKeyboard.setOnClickListener(v -> {
            isKeyboard = true;

            openKeyboard();
        });

        imgFontAlign.setOnClickListener(v -> {
            imgKeyboard.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontColor.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontType.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontSize.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontAlign.setColorFilter(getActivity().getResources().getColor(R.color.button_bg));

            isKeyboard = false;
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            btnFontAlignment.setVisibility(View.VISIBLE);
            btnFontSize.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
        });

        // Unlike the size and alignment icons, this leaves the list visible; getFontColor shows it
        // and rebuilds the colour adapter on each tap.
        imgFontColor.setOnClickListener(v -> {
            imgKeyboard.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontColor.setColorFilter(getActivity().getResources().getColor(R.color.button_bg));
            imgFontType.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontSize.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontAlign.setColorFilter(getActivity().getResources().getColor(R.color.white));

            isKeyboard = false;
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            btnFontAlignment.setVisibility(View.GONE);
            btnFontSize.setVisibility(View.GONE);
            getFontColor();
        });

        // Shows the font list in the same RecyclerView and replaces whatever adapter it held.
        imgFontType.setOnClickListener(v -> {
            imgKeyboard.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontColor.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontType.setColorFilter(getActivity().getResources().getColor(R.color.button_bg));
            imgFontSize.setColorFilter(getActivity().getResources().getColor(R.color.white));
            imgFontAlign.setColorFilter(getActivity().getResources().getColor(R.color.white));

            isKeyboard = false;
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            btnFontAlignment.setVisibility(View.GONE);
            btnFontSize.setVisibility(View.GONE);
            getFontTypes();
        });


        // Assumes the arguments bundle exists, as it does when the dialog is created through
        // show().
        mAddTextEditText.setText(getArguments().getString(EXTRA_INPUT_TEXT));
        mColorCode = getArguments().getInt(EXTRA_COLOR_CODE);
        // A gravity other than "left", "right" or "center" (including null) leaves the EditText's
        // layout gravity unchanged, but it is still passed on to onDone.
        currentGravity = getArguments().getString(EXTRA_INPUT_FONT_GRAVITY);
        if ("left".equals(currentGravity)) {
            mAddTextEditText.setGravity(Gravity.LEFT);
        } else if ("right".equals(currentGravity)) {
            mAddTextEditText.setGravity(Gravity.RIGHT);
        } else if ("center".equals(currentGravity)) {
            mAddTextEditText.setGravity(Gravity.CENTER);
        }
        fontName = getArguments().getString(EXTRA_INPUT_FONT_TYPE);
        // getInt gives 0 when the key is missing.
        fontSize = getArguments().getInt(EXTRA_FONT_SIZE);


        // A colour of 0 is treated as absent and replaced with white, so fully transparent black
        // can never be kept as the starting colour.
        if (mColorCode == 0) {
            mColorCode = Color.WHITE;
        }

        mAddTextEditText.setTextColor(mColorCode);

        // setFont also rewrites fontName into its normalised form before the typeface lookup.
        setFont(fontName);

        setUpFontSize(fontSize);

        // Tapping the text while a panel is open brings back keyboard mode and closes the panels.
        mAddTextEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isKeyboard = true;
                    openKeyboard();
                }
            }
        });


        // On a first creation isKeyboard still holds its initial true here, so the keyboard opens
        // straight away.
        if (isKeyboard)
            openKeyboard();

        // Closes the keyboard, dismisses the dialog, then reports the current text and the shared
        // style fields. Empty text is reported as "", and with no listener set, Done only closes
        // the dialog.
        mAddTextDoneTextView.setOnClickListener(v -> {
            // Hide the keyboard
            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            dismiss();
            String inputText = mAddTextEditText.getText().toString();
            Logger.e("mAddTextEditText 1", inputText);
            if (mTextEditor != null) {
                if (!TextUtils.isEmpty(inputText)) {
                    mTextEditor.onDone(inputText, mColorCode, fontName, currentGravity, fontSize);
                } else {
                    mTextEditor.onDone("", mColorCode, fontName, currentGravity, fontSize);
                }
            }
        });
    }

    /**
     * setTextSize(float) interprets the value as sp.
     */
    private void setUpFontSize(int fontSize) {
        mAddTextEditText.setTextSize(fontSize);
    }

    private void openKeyboard() {
        // Marks the keyboard icon as active and returns every other icon to white.
        imgKeyboard.setColorFilter(getActivity().getResources().getColor(R.color.button_bg));
        imgFontColor.setColorFilter(getActivity().getResources().getColor(R.color.white));
        imgFontType.setColorFilter(getActivity().getResources().getColor(R.color.white));
        imgFontSize.setColorFilter(getActivity().getResources().getColor(R.color.white));
        imgFontAlign.setColorFilter(getActivity().getResources().getColor(R.color.white));

        // This shows the keyboard for the edit box once the view is attached, so a second call
        // while the keyboard is showing leaves it open. The keyboard button and the focus
        // listener both reach this.
        mAddTextEditText.post(() -> {
            mAddTextEditText.requestFocus();
            mInputMethodManager.showSoftInput(mAddTextEditText, InputMethodManager.SHOW_FORCED);
        });
        // Keyboard mode and the panels are exclusive, so every panel and the list are closed here.
        mRecyclerView.setVisibility(View.GONE);
        btnFontAlignment.setVisibility(View.GONE);
        btnFontSize.setVisibility(View.GONE);

        Logger.i("keyboard", "visible");
    }

    /**
     * Takes the window token from the activity's focused view. When nothing has focus, a new View
     * that is not attached to any window is used so that the call still receives a view.
     */
    private void hideKeyboard() {
        Logger.i("keyboard", "hide");
        View view = getActivity().getCurrentFocus();
        if (view == null) {
            view = new View(getActivity());
        }
        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Each call installs a fresh horizontal layout manager and a new ColorPickerAdapter.
     */
    private void getFontColor() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity());
        colorPickerAdapter.setOnColorPickerClickListener(colorCode -> {
            // The full colour value, alpha included, is kept and is what onDone receives.
            this.mColorCode = colorCode;
            Logger.i("fontColor", colorCode);
            // Masking to the low 24 bits and parsing "#RRGGBB" drops the alpha. For example,
            // 0x80FF0000 becomes "#FF0000" and is shown as opaque 0xFFFF0000.
            String hexColor = String.format("#%06X", (0xFFFFFF & colorCode));
            mAddTextEditText.setTextColor(Color.parseColor(hexColor));
        });

        mRecyclerView.setAdapter(colorPickerAdapter);
    }

    /**
     * Builds a new adapter on every call; a tap marks its position as selected in the adapter and
     * applies the matching font.
     */
    private void getFontTypes() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        dedicationFontAdapter = new DedicationFontAdapter(getActivity(), mAvailableFonts, position -> {
            dedicationFontAdapter.setSelectedIndex(position);
            setFont(mAvailableFonts[position]);
        });
        mRecyclerView.setAdapter(dedicationFontAdapter);
        dedicationFontAdapter.notifyDataSetChanged();
    }

    /**
     * Normalises the name and looks it up as a font resource in the app's package. For example,
     * "My Font" becomes "my_font".
     */
    private void setFont(String fontFamily) {
        try {
            // fontName is overwritten before the lookup, so it keeps the normalised name even when
            // the lookup fails; a null name throws a NullPointerException, which this catch does
            // not handle.
            fontName = fontFamily.toLowerCase();
            fontName = fontName.replace(" ", "_");
            Typeface typeface = ResourcesCompat.getFont(getActivity(), getResources().getIdentifier(fontName, "font", getActivity().getPackageName()));
            mAddTextEditText.setTypeface(typeface);
        } catch (Resources.NotFoundException e) {
            Logger.d("API_setFont NotFoundException", fontName);
            e.printStackTrace();
        }
    }

    /**
     * Callback to listener if user is done with text editing
     */
    public void setOnTextEditorListener(TextEditor textEditor) {
        // Held only in this field and not in the arguments bundle.
        mTextEditor = textEditor;
    }

    public interface TextEditor {
        /**
         * fontName arrives normalised, gravity is the stored string, colorCode may carry alpha,
         * and fontSize is in sp.
         */
        void onDone(String inputText, int colorCode, String fontName, String gravity, int fontSize);
    }
}
