/*
 * A settings-screen entry that stores one chosen colour as an int and shows it as a preview in its
 * widget layout. initAttributes reads the layout, the column count and a string array of colour
 * choices from XML attributes, and onBindView paints the stored colour into the preview view. A
 * click opens a ColorPickerDialogFragment tagged "color_" plus the key. The shared
 * colorSelectedListener is reattached to that fragment when the preference is attached again, so a
 * dialog that is still showing is linked back. setColor is the path that changes, persists and
 * redraws the value.
 */
package it.gmariotti.android.example.colorpicker.calendarstock;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import c.a.a.a.a.e;
import c.a.a.a.a.f;
import c.a.a.a.a.g;
import c.a.a.a.a.h;

public class ColorPickerPreference extends Preference {
  /**
   * 所有的    ColorPicker
   */
  private int[] colorChoices = new int[0];

  /**
   * 当前选中。不选选default
   */
  private int selectedColor = 0;

  /**
   * 颜色布局。 方便控制。
   */
  private int itemLayout = e.calendar_grid_item_color;

  /**
   * 每行显示列数
   */
  private int numColumns = 5;

  private View colorView;

  /**
   * Created in every constructor before initAttributes runs, and handed to each dialog that this
   * preference opens or finds by tag.
   */
  ColorSwatch.OnColorSelectedListener colorSelectedListener;

  public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    colorSelectedListener = new ColorSelectionListener(this);
    initAttributes(attrs, defStyleAttr);
  }


  public ColorPickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    colorSelectedListener = new ColorSelectionListener(this);
    initAttributes(attrs, 0);
  }

  public ColorPickerPreference(Context context) {
    super(context);
    colorSelectedListener = new ColorSelectionListener(this);
    initAttributes(null, 0);
  }


  /**
   * <p>
   * 初始化属性
   * </p>
   *
   * @param attrs    attrs
   * @param defStyle defStyle
   */
  private void initAttributes(AttributeSet attrs, int defStyle) {
    TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
        attrs, g.ColorPickerPreference, defStyle, defStyle);

    try {
      itemLayout = typedArray.getResourceId(g.ColorPickerPreference_cal_itemLayout, itemLayout);
      numColumns = typedArray.getInteger(g.ColorPickerPreference_cal_numColumns, numColumns);
      // Falls back to the default choices array when the attribute is absent. Every entry must be
      // a string that Color.parseColor accepts, or construction throws IllegalArgumentException.
      int choicesResId = typedArray.getResourceId(g.ColorPickerPreference_cal_choices,
          c.a.a.a.a.a_2.default_color_choice_values);
      if (choicesResId > 0) {
        String[] choices = typedArray.getResources().getStringArray(choicesResId);
        colorChoices = new int[choices.length];
        for (int i = 0; i < choices.length; i++) {
          colorChoices[i] = Color.parseColor(choices[i]);
        }
      }
    } finally {
      typedArray.recycle();
    }

    setWidgetLayoutResource(itemLayout);
  }

  /**
   * Views that are neither an ImageView nor a TextView are left as they are, and this includes a
   * null view when the layout has no preview id.
   */
  private static void setColorPreview(View v, int color) {
    if (v instanceof ImageView) {
      ImageView preview = (ImageView) v;
      Context context = preview.getContext();
      Resources res = context.getResources();

      GradientDrawable shape = null;
      Drawable drawable = preview.getDrawable();
      // An existing GradientDrawable is recoloured in place, and any other drawable is replaced by
      // a new oval.
      if (drawable != null && drawable instanceof GradientDrawable) {
        shape = (GradientDrawable) drawable;
      } else {
        shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
      }

      // Stroke is the fill color darkened to 3/4
      int red = Color.red(color) * 192 / 256;
      int green = Color.green(color) * 192 / 256;
      int blue = Color.blue(color) * 192 / 256;
      int strokeColor = Color.rgb(red, green, blue);

      shape.setColor(color);
      int borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
          res.getDisplayMetrics());
      shape.setStroke(borderWidth, strokeColor);
      preview.setImageDrawable(shape);
    } else if (v instanceof TextView) {
      TextView colorText = (TextView) v;
      colorText.setTextColor(color);
    }
  }

  public String getFragmentTag() {
    // The tag ties the dialog to this preference's key, so two colour preferences with distinct
    // keys get separate dialogs.
    return "color_" + getKey();
  }

  /**
   * <p>
   * 手动设置新颜色。
   * </p>
   *
   * @param color
   */
  public void setColor(int color) {
    // A change listener that returns false vetoes the colour. Otherwise the value is persisted,
    // and notifyChanged leads to a rebind that repaints the preview.
    if (callChangeListener(color)) {
      selectedColor = color;
      persistInt(selectedColor);
      notifyChanged();
    }
  }

  public int getSelectedColor() {
    return selectedColor;
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();
    //if the dialog is already showing, make sure we update its listener to this preference
    ColorPickerDialogFragment dialog = (ColorPickerDialogFragment) ((Activity) getContext())
        .getFragmentManager()
        .findFragmentByTag(getFragmentTag());
    if (dialog != null) {
      dialog.setOnColorSelectedListener(colorSelectedListener);
    }
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    colorView = view.findViewById(c.a.a.a.a.d_2.calendar_color_view);
    setColorPreview(colorView, selectedColor);
  }

  @Override
  protected void onClick() {
    super.onClick();

    boolean isTablet = h.a(getContext());

    // 1: large swatches, 2: small swatches
    ColorPickerDialogFragment fragment = ColorPickerDialogFragment
        .newInstance(f.color_picker_default_title,
            colorChoices, getSelectedColor(),
            numColumns, isTablet ? 1 : 2
        );

    // commit only schedules the transaction rather than running it at once, so the listener is set
    // on the fragment object itself after the commit.
    android.app.FragmentManager manager = ((Activity) getContext()).getFragmentManager();
    manager.beginTransaction()
        .add(fragment, getFragmentTag())
        .commit();
    fragment.setOnColorSelectedListener(colorSelectedListener);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray typedArray, int index) {
    return typedArray.getInt(index, 0);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // With restoreValue the stored int is read, falling back to 0. Otherwise the XML default from
    // onGetDefaultValue is unboxed, which throws NullPointerException if that default is null.
    setColor(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
  }
}
