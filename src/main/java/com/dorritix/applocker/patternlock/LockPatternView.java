package com.dorritix.applocker.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 pattern grid. A touch starts a pattern on the first dot it reaches and each dot the
 * finger then passes is added once; a straight jump over a dot (row, column or diagonal) takes the
 * dot in between too. Lifting the finger hands the pattern to the OnPatternListener. In stealth
 * mode neither the path nor the lit dots are drawn, except for a pattern shown as wrong.
 */
public class LockPatternView extends View {

	/**
	 * One dot of the grid. There are only nine instances, so two patterns can be compared with
	 * List.equals.
	 */
	public static final class Cell {
		private static final Cell[][] sCells = new Cell[3][3];

		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "(row=" + row + ",column=" + column + ")";
		}
	}

	/**
	 * Correct draws the pattern in white, Wrong in red, and Wrong also shows it in stealth mode.
	 */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		/** The finger reached the first dot. */
		void onPatternStart();

		/** The pattern was dropped before it was finished. */
		void onPatternCleared();

		/** The finger was lifted; the list holds the dots in the order they were drawn. */
		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_REGULAR = 0xB3FFFFFF;
	private static final int COLOR_CORRECT = 0xFFFFFFFF;
	private static final int COLOR_WRONG = 0xFFF4511E;
	/** Fractions of a cell's shorter side: dot radius, ring radius and the radius that hits. */
	private static final float DOT_RATIO = 0.08f;
	private static final float RING_RATIO = 0.28f;
	private static final float HIT_RATIO = 0.35f;

	private final ArrayList<Cell> mPattern = new ArrayList<>(9);
	private final boolean[][] mPatternDrawLookup = new boolean[3][3];
	private OnPatternListener mOnPatternListener;
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	private boolean mInStealthMode = false;
	private boolean mEnableHapticFeedback = true;
	private boolean mPatternInProgress = false;
	private float mInProgressX = -1;
	private float mInProgressY = -1;

	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mCurrentPath = new Path();
	private final int mMinSize;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Three dots of 48 dp, the smallest comfortable touch target.
		mMinSize = (int) (3 * 48 * density);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(2 * density);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeWidth(6 * density);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		setClickable(true);
		setHapticFeedbackEnabled(true);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mDisplayMode = displayMode;
		invalidate();
	}

	/**
	 * A disabled view ignores touches; a pattern being drawn is kept as it is.
	 */
	public void setInputEnabled(boolean inputEnabled) {
		mInputEnabled = inputEnabled;
	}

	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
		invalidate();
	}

	/**
	 * With feedback on, each dot added gives a key tap, whatever the system's touch feedback
	 * setting is.
	 */
	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		mEnableHapticFeedback = tactileFeedbackEnabled;
	}

	/**
	 * Drops the drawn dots and returns to the correct display mode. The listener is not told.
	 */
	public void clearPattern() {
		mPattern.clear();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
		mDisplayMode = DisplayMode.Correct;
		mPatternInProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mMinSize, widthMeasureSpec);
		int height = getDefaultSize(mMinSize, heightMeasureSpec);
		// A side that is not fixed by the parent follows the other one, so the grid is square.
		int side = Math.min(width, height);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			width = side;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = side;
		}
		setMeasuredDimension(width, height);
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + cellWidth() * (column + 0.5f);
	}

	private float centerY(int row) {
		return getPaddingTop() + cellHeight() * (row + 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				clearPattern();
				handleMove(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				// Historical points keep fast moves from skipping dots between two events.
				for (int i = 0; i < event.getHistorySize(); i++) {
					handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				handleMove(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_UP:
				handleMove(event.getX(), event.getY());
				if (!mPattern.isEmpty()) {
					mPatternInProgress = false;
					invalidate();
					if (mOnPatternListener != null) {
						mOnPatternListener.onPatternDetected(new ArrayList<>(mPattern));
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mPatternInProgress) {
					clearPattern();
					if (mOnPatternListener != null) {
						mOnPatternListener.onPatternCleared();
					}
				}
				return true;
			default:
				return false;
		}
	}

	private void handleMove(float x, float y) {
		mInProgressX = x;
		mInProgressY = y;
		Cell hit = detectAndAddHit(x, y);
		if (hit != null && !mPatternInProgress) {
			mPatternInProgress = true;
			// From here on the gesture belongs to the grid, not to a scrolling parent.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternStart();
			}
		}
		invalidate();
	}

	/**
	 * Adds the dot under the point if it is not used yet, and first the dot it jumped over.
	 */
	private Cell detectAndAddHit(float x, float y) {
		Cell cell = checkForNewHit(x, y);
		if (cell == null) {
			return null;
		}
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			// Both steps are 0 or 2 only for a straight jump over one dot.
			if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
				int middleRow = last.row + dRow / 2;
				int middleColumn = last.column + dColumn / 2;
				if (!mPatternDrawLookup[middleRow][middleColumn]) {
					addCell(Cell.sCells[middleRow][middleColumn]);
				}
			}
		}
		addCell(cell);
		return cell;
	}

	private void addCell(Cell cell) {
		mPatternDrawLookup[cell.row][cell.column] = true;
		mPattern.add(cell);
		if (mEnableHapticFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
							| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
	}

	private Cell checkForNewHit(float x, float y) {
		float hitRadius = Math.min(cellWidth(), cellHeight()) * HIT_RATIO;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				if (mPatternDrawLookup[row][column]) {
					continue;
				}
				float dx = x - centerX(column);
				float dy = y - centerY(row);
				if (dx * dx + dy * dy <= hitRadius * hitRadius) {
					return Cell.sCells[row][column];
				}
			}
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float side = Math.min(cellWidth(), cellHeight());
		boolean showPattern = !mInStealthMode || mDisplayMode == DisplayMode.Wrong;
		int activeColor = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

		if (showPattern && !mPattern.isEmpty()) {
			mCurrentPath.rewind();
			Cell first = mPattern.get(0);
			mCurrentPath.moveTo(centerX(first.column), centerY(first.row));
			for (int i = 1; i < mPattern.size(); i++) {
				Cell cell = mPattern.get(i);
				mCurrentPath.lineTo(centerX(cell.column), centerY(cell.row));
			}
			if (mPatternInProgress) {
				mCurrentPath.lineTo(mInProgressX, mInProgressY);
			}
			mPathPaint.setColor(activeColor);
			mPathPaint.setAlpha(0x80);
			canvas.drawPath(mCurrentPath, mPathPaint);
		}

		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float cx = centerX(column);
				float cy = centerY(row);
				boolean lit = showPattern && mPatternDrawLookup[row][column];
				mDotPaint.setColor(lit ? activeColor : COLOR_REGULAR);
				canvas.drawCircle(cx, cy, side * DOT_RATIO * (lit ? 1.5f : 1f), mDotPaint);
				if (lit) {
					mRingPaint.setColor(activeColor);
					canvas.drawCircle(cx, cy, side * RING_RATIO, mRingPaint);
				}
			}
		}
	}
}
