package gov.pelvovio.jem.internal.view.util.classes;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.internal.constants.Align;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tracker;
import org.eclipse.swt.widgets.Widget;

/***************************************************************************************************
 * Contains convenience methods for determining if hovering over the bounds of a {@link Control} and
 * for customizing user feedback when hovering over a {@link Control}.
 * 
 **************************************************************************************************/
public final class Hover {

	private static Logger log = Logger.getLogger(Hover.class);

	/**
	 * Returns a listener that switches the cursor to a resize arrow when the pointer is within
	 * p_HoverMargin pixels of one of the given borders. p_Borders must be non-null and non-empty.
	 */
	public static MouseMoveListener createCursorChangingBorderListener(Control p_CursorControl, Set<Align> p_Borders,
			int p_HoverMargin, Callable<Boolean> p_IsEnabled) {
		Preconditions.checkNotNull(p_CursorControl, "Cursor control must be specified.");
		Preconditions.checkArgument(!p_Borders.isEmpty(), "No borders specified.");
		Preconditions.checkArgument(p_HoverMargin > 0, "Invalid hover margin. Must be > 0.");
		Preconditions.checkNotNull(p_IsEnabled, "Enabled-state callable must be provided.");

		MouseMoveListener mouseMoveListener = new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent p_Event) {
				Boolean isEnabled = false;

				try {
					// If this callable throws, the error is logged and the cursor is left as it
					// is.
					isEnabled = p_IsEnabled.call();
				} catch (Exception e) {
					String message = "Unable to determine state.";
					log.error(message, e);
					return;
				}

				if (!isEnabled) {
					return;
				}

				boolean leftBorderHover = p_Borders.contains(Align.LEFT)
						&& Hover.isLeftBorderHover(p_CursorControl, p_Event, p_HoverMargin);
				boolean rightBorderHover = p_Borders.contains(Align.RIGHT)
						&& Hover.isRightBorderHover(p_CursorControl, p_Event, p_HoverMargin);
				boolean topBorderHover = p_Borders.contains(Align.TOP)
						&& Hover.isTopBorderHover(p_CursorControl, p_Event, p_HoverMargin);
				boolean bottomBorderHover = p_Borders.contains(Align.BOTTOM)
						&& Hover.isBottomBorderHover(p_CursorControl, p_Event, p_HoverMargin);

				Display display = Display.getDefault();

				// Corners are tested first, so being near two borders at once picks a diagonal
				// cursor. Otherwise a single-axis cursor is used, and the arrow cursor is the
				// fallback.
				if (leftBorderHover && topBorderHover) {
					p_CursorControl.setCursor(display.getSystemCursor(SWT.CURSOR_SIZENW));
				} else if (topBorderHover && rightBorderHover) {
					p_CursorControl.setCursor(display.getSystemCursor(SWT.CURSOR_SIZENE));
				} else if (rightBorderHover && bottomBorderHover) {
					p_CursorControl.setCursor(display.getSystemCursor(SWT.CURSOR_SIZESE));
				} else if (bottomBorderHover && leftBorderHover) {
					p_CursorControl.setCursor(display.getSystemCursor(SWT.CURSOR_SIZESW));
				} else if (leftBorderHover || rightBorderHover) {
					p_CursorControl.setCursor(display.getSystemCursor(SWT.CURSOR_SIZEWE));
				} else if (topBorderHover || bottomBorderHover) {
					p_CursorControl.setCursor(display.getSystemCursor(SWT.CURSOR_SIZENS));
				} else {
					p_CursorControl.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
				}
			}
		};

		return mouseMoveListener;
	}

	/**
	 * Returns a listener that puts back the given SWT cursor constant when the pointer leaves the
	 * control.
	 */
	public static MouseTrackListener createCursorChangingExitListener(int p_CursorType) {
		MouseTrackListener mouseTrackListener = new MouseTrackAdapter() {

			@Override
			public void mouseExit(MouseEvent p_Event) {
				Display display = Display.getDefault();
				Widget widget = p_Event.widget;

				if (widget instanceof Control) {
					((Control) widget).setCursor(display.getSystemCursor(p_CursorType));
				}
			}
		};

		return mouseTrackListener;
	}

	/**
	 * Returns a listener that opens a stippled resize tracker when a mouse press lands on one of
	 * the enabled borders. p_SizeDifference gets the change in bounds and must be non-null.
	 */
	public static MouseListener createResizeTrackingListener(Control p_CursorControl, Set<Align> p_Borders,
			int p_HoverMargin, Callable<Boolean> p_IsEnabled, Consumer<Rectangle> p_SizeDifference) {
		Preconditions.checkNotNull(p_CursorControl, "Cursor control must be specified.");
		Preconditions.checkArgument(!p_Borders.isEmpty(), "No borders specified.");
		Preconditions.checkArgument(p_HoverMargin > 0, "Invalid hover margin. Must be > 0.");
		Preconditions.checkNotNull(p_IsEnabled, "Enabled-state callable must be provided.");

		MouseAdapter mouseDownListener = new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent p_Event) {
				Boolean isEnabled = false;

				try {
					isEnabled = p_IsEnabled.call();
				} catch (Exception e) {
					String message = "Unable to determine state.";
					log.error(message, e);
					return;
				}

				if (!isEnabled) {
					return;
				}

				boolean leftBorderHover = p_Borders.contains(Align.LEFT)
						&& Hover.isLeftBorderHover(p_CursorControl, p_Event, p_HoverMargin);
				boolean rightBorderHover = p_Borders.contains(Align.RIGHT)
						&& Hover.isRightBorderHover(p_CursorControl, p_Event, p_HoverMargin);
				boolean topBorderHover = p_Borders.contains(Align.TOP)
						&& Hover.isTopBorderHover(p_CursorControl, p_Event, p_HoverMargin);
				boolean bottomBorderHover = p_Borders.contains(Align.BOTTOM)
						&& Hover.isBottomBorderHover(p_CursorControl, p_Event, p_HoverMargin);

				// The style starts with SWT.RESIZE and gains one SWT direction flag per border
				// that was hit.
				int style = SWT.RESIZE;

				if (leftBorderHover) {
					style |= SWT.LEFT;
				}

				if (rightBorderHover) {
					style |= SWT.RIGHT;
				}

				if (topBorderHover) {
					style |= SWT.UP;
				}

				if (bottomBorderHover) {
					style |= SWT.DOWN;
				}

				// The tracker is created on the parent because getBounds() is in the parent's
				// coordinates.
				Tracker tracker = new Tracker(p_CursorControl.getParent(), SWT.RESIZE | style);
				tracker.setStippled(true);
				Rectangle beforeRect = p_CursorControl.getBounds();
				tracker.setRectangles(new Rectangle[] { beforeRect });

				// open() blocks until the drag ends and returns false if the drag is cancelled. In
				// that case the bounds stay the same and the consumer is not called.
				if (tracker.open()) {
					Rectangle afterRect = tracker.getRectangles()[0];
					p_CursorControl.setBounds(afterRect);

					// The result holds deltas, not bounds. Dragging the left edge from x=50,
					// width=200 to x=40, width=210 gives (-10, 0, 10, 0).
					Rectangle diffRect = new Rectangle(afterRect.x - beforeRect.x, afterRect.y - beforeRect.y,
							afterRect.width - beforeRect.width, afterRect.height - beforeRect.height);
					p_SizeDifference.accept(diffRect);
				}

				// The tracker is disposed on both paths, whether the drag is applied or cancelled.
				tracker.dispose();
			}
		};

		return mouseDownListener;
	}

	/**
	 * Determines if a mouse event has occurred within the bounds of a given control's border.
	 * 
	 * @param p_Control
	 *            The control.
	 * @param p_Event
	 *            The mouse event.
	 * @param p_HoverMargin
	 *            The margin for the control's border.
	 * @return True, if the mouse event occurred within the control's border.
	 */
	public static boolean isBorderHover(Control p_Control, MouseEvent p_Event, int p_HoverMargin) {
		return isTopBorderHover(p_Control, p_Event, p_HoverMargin)
				|| isBottomBorderHover(p_Control, p_Event, p_HoverMargin)
				|| isLeftBorderHover(p_Control, p_Event, p_HoverMargin)
				|| isRightBorderHover(p_Control, p_Event, p_HoverMargin);
	}

	/**
	 * Determines if a mouse event has occurred within the bounds of a given control's bottom border.
	 * 
	 * @param p_Control
	 *            The control.
	 * @param p_Event
	 *            The mouse event.
	 * @param p_HoverMargin
	 *            The margin for the control's border.
	 * @return True, if the mouse event occurred within the control's bottom border.
	 */
	public static boolean isBottomBorderHover(Control p_Control, MouseEvent p_Event, int p_HoverMargin) {
		// The test uses a square of side p_HoverMargin centred on the pointer, in the control's
		// own coordinates. Because of integer division, a margin of 5 shifts the square left and
		// up by 2.
		Rectangle mouseTarget = new Rectangle(p_Event.x - p_HoverMargin / 2, p_Event.y - p_HoverMargin / 2,
				p_HoverMargin, p_HoverMargin);
		// This strip is the bottom p_HoverMargin rows of the control, measured from its height.
		Rectangle bottom = new Rectangle(0, p_Control.getBounds().height - p_HoverMargin, p_Control.getBounds().width,
				p_HoverMargin);
		boolean intersectsBottom = mouseTarget.intersects(bottom);
		return intersectsBottom;
	}

	/**
	 * Determines if a mouse event has occurred within the bounds of a given control's left border.
	 * 
	 * @param p_Control
	 *            The control.
	 * @param p_Event
	 *            The mouse event.
	 * @param p_HoverMargin
	 *            The margin for the control's border.
	 * @return True, if the mouse event occurred within the control's left border.
	 */
	public static boolean isLeftBorderHover(Control p_Control, MouseEvent p_Event, int p_HoverMargin) {
		Rectangle mouseTarget = new Rectangle(p_Event.x - p_HoverMargin / 2, p_Event.y - p_HoverMargin / 2,
				p_HoverMargin, p_HoverMargin);
		Rectangle left = new Rectangle(0, 0, p_HoverMargin, p_Control.getBounds().height);
		boolean intersectsLeft = mouseTarget.intersects(left);
		return intersectsLeft;
	}

	/**
	 * Determines if a mouse event has occurred within the bounds of a given control's right border.
	 * 
	 * @param p_Control
	 *            The control.
	 * @param p_Event
	 *            The mouse event.
	 * @param p_HoverMargin
	 *            The margin for the control's border.
	 * @return True, if the mouse event occurred within the control's right border.
	 */
	public static boolean isRightBorderHover(Control p_Control, MouseEvent p_Event, int p_HoverMargin) {
		Rectangle mouseTarget = new Rectangle(p_Event.x - p_HoverMargin / 2, p_Event.y - p_HoverMargin / 2,
				p_HoverMargin, p_HoverMargin);
		// This strip is the rightmost p_HoverMargin columns of the control, measured from its
		// width.
		Rectangle right = new Rectangle(p_Control.getBounds().width - p_HoverMargin, 0, p_HoverMargin,
				p_Control.getBounds().height);
		boolean intersectsRight = mouseTarget.intersects(right);
		return intersectsRight;
	}

	/**
	 * Determines if a mouse event has occurred within the bounds of a given control's top border.
	 * 
	 * @param p_Control
	 *            The control.
	 * @param p_Event
	 *            The mouse event.
	 * @param p_HoverMargin
	 *            The margin for the control's border.
	 * @return True, if the mouse event occurred within the control's top border.
	 */
	public static boolean isTopBorderHover(Control p_Control, MouseEvent p_Event, int p_HoverMargin) {
		Rectangle mouseTarget = new Rectangle(p_Event.x - p_HoverMargin / 2, p_Event.y - p_HoverMargin / 2,
				p_HoverMargin, p_HoverMargin);
		Rectangle top = new Rectangle(0, 0, p_Control.getBounds().width, p_HoverMargin);
		boolean intersectsTop = mouseTarget.intersects(top);
		return intersectsTop;
	}

	/**
	 * Private constructor; this class only holds static utility methods.
	 */
	private Hover() {
	}
}
