/*
 * Lays out colour swatches in a table: setOptions fixes swatch size, margin, column count,
 * listener and accessibility text formats, and setColors then rebuilds the rows from a colour
 * array. Each colour becomes a ColorSwatch sized by createColorSwatch, labelled by
 * setSwatchDescription and placed by addSwatchToRow, which fills even rows left to right and odd
 * rows right to left. A short last row is padded with blank views so that every row has numColumns
 * cells. setOptions has to run before setColors, since the sizes are zero and the description
 * formats are null until it does.
 */
package it.gmariotti.android.example.colorpicker.calendarstock;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import c.a.a.a.a.f;

public class ColorPickerPalette extends TableLayout {

  /**
   * Swatch 尺寸
   */
  private int swatchSize;

  /**
   * Swatch 间距
   */
  private int swatchMargin;

  /**
   * 每行显示列数
   */
  private int numColumns;

  /**
   * 颜色监听接口 交给 {@link ColorSwatch}
   */
  public ColorSwatch.OnColorSelectedListener onColorSelectedListener;

  /**
   * 描述标签 formatter
   */
  private String descriptionFormat;

  /**
   * 被选中标签 formatter
   */
  private String selectedDescriptionFormat;


  public ColorPickerPalette(Context context) {
    super(context);
  }

  public ColorPickerPalette(Context context, AttributeSet attrs) {
    super(context, attrs);
  }


  private ImageView createBlankView() {
    ImageView view = new ImageView(getContext());
    TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);

    params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);

    view.setLayoutParams(params);
    return view;
  }


  /**
   * The selected flag comes from a plain int comparison, so if the array repeats the selected
   * colour, every copy is shown as selected.
   */
  private ColorSwatch createColorSwatch(int color, int selectedColor) {
    ColorSwatch swatch =
        new ColorSwatch(getContext(), color, color == selectedColor,
            onColorSelectedListener);
    TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
    params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
    swatch.setLayoutParams(params);
    return swatch;
  }


  /**
   * Here index holds the row number and row holds the 1-based position of the colour in the array,
   * as passed by setColors. On odd rows the number is recomputed to match what is seen left to
   * right: with 5 columns, the first colour of row 1 (column 0, position 6) ends up rightmost and
   * is labelled 2*5-0 = 10, while the last one (column 4) ends up leftmost and is labelled 6.
   */
  private void setSwatchDescription(int index, int row, int column, boolean selected,
      View swatch) {
    //Zigzag pattern
    if (index % 2 != 0) {
      row = ((index + 1) * numColumns) - column;
    }
    String description;
    if (selected) {
      description = String.format(selectedDescriptionFormat, row);
    } else {
      description = String.format(descriptionFormat, row);
    }

    swatch.setContentDescription(description);
  }


  /**
   * Inserting at index 0 pushes the earlier swatches to the right, so the last swatch added to an
   * odd row ends up leftmost.
   */
  private void addSwatchToRow(TableRow row, View swatch, int index) {
    //Add even rows left to right, odd rows right to left
    if (index % 2 == 0) {
      row.addView(swatch);
    } else {
      row.addView(swatch, 0);
    }
  }


  private TableRow createRow() {
    TableRow row = new TableRow(getContext());
    row.setLayoutParams(
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  /**
   * <p>
   * 界面需要设置的options
   * </p>
   *
   * @param sizeSpec          大 or 小尺寸
   * @param numColumns        每行显示列数
   * @param onColorSelectedListener 颜色监听接口
   */
  public void setOptions(int sizeSpec, int numColumns, ColorSwatch.OnColorSelectedListener onColorSelectedListener) {
    this.numColumns = numColumns;

    // sizeSpec 不是大尺寸时，一律按小尺寸处理
    Resources res = getResources();
    // Only the value 1 selects the large dimensions, and any other value falls through to the
    // small ones.
    if (sizeSpec == 1) {
      swatchSize = res.getDimensionPixelSize(c.a.a.a.a.b_2.color_swatch_large);
      swatchMargin = res.getDimensionPixelSize(c.a.a.a.a.b_2.color_swatch_margins_large);
    } else {
      swatchSize = res.getDimensionPixelSize(c.a.a.a.a.b_2.color_swatch_small);
      swatchMargin = res.getDimensionPixelSize(c.a.a.a.a.b_2.color_swatch_margins_small);
    }

    this.onColorSelectedListener = onColorSelectedListener;

    this.descriptionFormat = res.getString(f.color_swatch_description);
    this.selectedDescriptionFormat = res.getString(f.color_swatch_description_selected);
  }


  /**
   * <p>
   * void setColors(int[] colors, int selectedColor)
   * </p>
   *
   * @param colors        颜色
   * @param selectedColor 被选中的颜色
   */
  public void setColors(int[] colors, int selectedColor) {
    // A null array leaves the existing rows untouched, whereas an empty array clears the table and
    // adds nothing.
    if (colors == null) {
      return;
    }

    // 先删除老的
    removeAllViews();


    //动态添加所有的颜色
    int tableElement = 0;
    int rowElement = 0;
    int rowNumber = 0;
    TableRow row = createRow();
    for (int color : colors) {
      tableElement++;
      ColorSwatch colorSwatch = createColorSwatch(color, selectedColor);
      setSwatchDescription(rowNumber, tableElement, rowElement,
          color == selectedColor, colorSwatch);
      addSwatchToRow(row, colorSwatch, rowNumber);
      rowElement++;
      // A full row is attached and a fresh one is started, and incrementing rowNumber flips the
      // fill direction for the next row.
      if (rowElement == numColumns) {
        addView(row);
        row = createRow();
        rowElement = 0;
        rowNumber++;
      }
    }
    //添加任何空的方格
    if (rowElement > 0) {
      while (rowElement != numColumns) {
        addSwatchToRow(row, createBlankView(), rowNumber);
        rowElement++;
      }
      addView(row);
    }
  }
}
