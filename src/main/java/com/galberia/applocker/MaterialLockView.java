/*
 * Turns touch gestures into an ordered path over a 3x3 grid and draws it. A down event clears the
 * grid and starts a stroke. Each move adds every cell whose hit circle the finger reaches,
 * together with any skipped middle cell, and tells the listener after each cell. Lifting the
 * finger reports the finished pattern. The pattern list and the selected grid are kept in step, so
 * each cell can enter the pattern only once per stroke.
 */
package com.galberia.applocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3x3 pattern pad. A drawing is reported as the list of its cells and as a string of the cell
 * numbers 1 to 9 (counted row by row) in the order they were drawn, e.g. "1235". A cell that lies
 * exactly between the last cell and the next one is taken in on the way, as in "123" for a line
 * from 1 to 3.
 */
public class MaterialLockView extends View {

    /**
     * A row and column pair from 0 to 2. The fields are private but are read directly by the
     * enclosing view.
     */
    public static class PatternCell {
        private final int row, column;

        PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Call order per stroke is onPatternStart on touch down, then onPatternProgress once per added
     * cell, then onPatternDetected on lift if any cell was hit. onPatternCleared comes on a cancel
     * or on clearPattern. The lists passed in are copies, so a listener may keep them.
     */
    public interface PatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternProgress(List<PatternCell> pattern, String simplePattern);

        void onPatternDetected(List<PatternCell> pattern, String simplePattern);
    }

    /**
     * The pattern list holds cells in drawn order. The selected grid mirrors it for quick lookup,
     * so a cell already taken is skipped.
     */
    private final List<PatternCell> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private PatternListener listener;
    /**
     * drawing is true only between a touch down and its lift or cancel; moves and lifts outside a
     * stroke are ignored.
     */
    private boolean stealthMode, drawing;
    /**
     * The last touch point, used by onDraw to extend the line from the last cell to the finger.
     */
    private float fingerX, fingerY;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0xFFBDBDBD);
        selectedPaint.setColor(0xFF00BFA5);
        pathPaint.setColor(0xFF00BFA5);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    /**
     * While on, neither the path nor the selected cells are drawn.
     */
    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
        invalidate();
    }

    /**
     * Unlike resetCells, this also tells the listener.
     */
    public void clearPattern() {
        resetCells();
        if (listener != null)
            listener.onPatternCleared();
    }

    /**
     * Silent reset, used at the start of every stroke so that a new stroke does not fire
     * onPatternCleared.
     */
    private void resetCells() {
        pattern.clear();
        for (boolean[] row : selected)
            Arrays.fill(row, false);
        drawing = false;
        invalidate();
    }

    /**
     * The pad is square: it takes the smaller of the given width and height (260dp when unbounded).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, at a density of 2 this is 520 pixels.
        int fallback = (int) (260 * getResources().getDisplayMetrics().density);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(heightMeasureSpec);
        int side = Math.min(width, height);
        // An EXACTLY side keeps its size, and any other side takes the square side. For example,
        // AT_MOST 1080 wide by AT_MOST 600 high gives 600x600, while EXACTLY 1080 by AT_MOST 600
        // gives 1080x600 with the grid centred.
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? width : side,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? height : side);
    }

    private float cellSize() {
        // A third of the shorter side. For example, a 900x600 view gives cells of 200 pixels.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int column) {
        // The space left beside the square grid is split evenly. For example, width 900 and cell
        // 200 give an offset of 150, so column 0 is centred at 250 and column 2 at 650.
        return (getWidth() - 3 * cellSize()) / 2 + (column + 0.5f) * cellSize();
    }

    private float centerY(int row) {
        return (getHeight() - 3 * cellSize()) / 2 + (row + 0.5f) * cellSize();
    }

    private String patternString() {
        StringBuilder builder = new StringBuilder();
        for (PatternCell cell : pattern)
            builder.append(cell.row * 3 + cell.column + 1);
        return builder.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches on a disabled pad go to views behind it.
        if (!isEnabled())
            return false;
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetCells();
                drawing = true;
                // Stops a scrolling parent from taking over the gesture while a pattern is being
                // drawn.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onPatternStart();
                addCellAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawing)
                    break;
                // A fast stroke can pass a cell between two move events.
                for (int i = 0; i < event.getHistorySize(); i++)
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                addCellAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_UP:
                if (!drawing)
                    break;
                addCellAt(fingerX, fingerY);
                drawing = false;
                // A stroke that never reached a cell is dropped without onPatternDetected or
                // onPatternCleared, after onPatternStart was already sent.
                if (pattern.isEmpty())
                    resetCells();
                else if (listener != null)
                    listener.onPatternDetected(new ArrayList<>(pattern), patternString());
                break;
            case MotionEvent.ACTION_CANCEL:
                if (drawing)
                    clearPattern();
                break;
        }
        // Returning true for ACTION_DOWN is what makes the following move and up events of the
        // gesture come to this view.
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        float size = cellSize();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column), dy = y - centerY(row);
                // A cell is hit within a radius of sqrt(0.12), about 0.35 cell sizes, of its
                // centre. With 200-pixel cells that is about 69 pixels. Comparing squared
                // distances avoids a square root.
                if (selected[row][column] || dx * dx + dy * dy > size * size * 0.12f)
                    continue;
                if (!pattern.isEmpty()) {
                    PatternCell last = pattern.get(pattern.size() - 1);
                    // A middle cell exists only when both the row sums and the column sums are
                    // even. For example, (0,0) to (0,2) passes (0,1) and gives "123", and (0,0) to
                    // (2,2) passes (1,1) and gives "159". From (0,0) to (1,2) the row sum is odd,
                    // and neighbouring cells always have an odd sum, so neither gets a middle
                    // cell.
                    int middleRow = (last.row + row) / 2, middleColumn = (last.column + column) / 2;
                    if ((last.row + row) % 2 == 0 && (last.column + column) % 2 == 0 && !selected[middleRow][middleColumn])
                        addCell(middleRow, middleColumn);
                }
                addCell(row, column);
            }
        }
    }

    /**
     * Every cell, including a middle cell taken in on the way, produces its own progress call.
     */
    private void addCell(int row, int column) {
        selected[row][column] = true;
        pattern.add(new PatternCell(row, column));
        if (listener != null)
            listener.onPatternProgress(new ArrayList<>(pattern), patternString());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        if (!stealthMode && !pattern.isEmpty()) {
            // rewind clears the reused path while keeping its storage, so no new Path is made per
            // frame.
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                PatternCell cell = pattern.get(i);
                if (i == 0)
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                else
                    path.lineTo(centerX(cell.column), centerY(cell.row));
            }
            // While the finger is down, the line is drawn on from the last cell to the current
            // touch point.
            if (drawing)
                path.lineTo(fingerX, fingerY);
            // The stroke width is 6% of a cell, for example 12 pixels for 200-pixel cells.
            pathPaint.setStrokeWidth(size * 0.06f);
            canvas.drawPath(path, pathPaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // In stealth mode every dot is drawn small and grey, so the screen reveals none of
                // the selection.
                boolean shown = selected[row][column] && !stealthMode;
                canvas.drawCircle(centerX(column), centerY(row), size * (shown ? 0.12f : 0.07f), shown ? selectedPaint : dotPaint);
            }
        }
    }
}
