package allevo.graphics;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

/**
 * Draws filled shapes on a GC: each shape is filled with the fill colour and outlined with the
 * line colour.
 */
public class ExtendedGraphics {
	private GC g;
	private Color lineColor;
	private Color fillColor;

	public ExtendedGraphics(GC g) {
		this.g = g;
		// Until they are set, the colours are those the GC had when this object was built.
		lineColor = g.getForeground();
		fillColor = g.getBackground();
	}

	public void setLineColor(Color color) {
		lineColor = color;
	}

	public void setFillColor(Color color) {
		fillColor = color;
	}

	/**
	 * Octagon dia pixels wide and high around (cx, cy), whose straight sides are 2 * half long.
	 */
	public void drawOctagon(int cx, int cy, int dia, int half) {
		// An odd dia rounds down: dia 21 gives r 10, so the shape is 20 wide.
		int r = dia / 2;
		// The eight points run clockwise from the left end of the top side. For dia 40 and half 8,
		// the top side goes from cx-8 to cx+8 at cy-20. half must not exceed r.
		drawShape(new int[] {
				cx - half, cy - r, cx + half, cy - r,
				cx + r, cy - half, cx + r, cy + half,
				cx + half, cy + r, cx - half, cy + r,
				cx - r, cy + half, cx - r, cy - half });
	}

	public void drawArrowLeft(int x, int y, int shaftWidth, int shaftLength, int headWidth, int headLength) {
		drawArrow(x, y, -1, 0, shaftWidth, shaftLength, headWidth, headLength);
	}

	public void drawArrowRight(int x, int y, int shaftWidth, int shaftLength, int headWidth, int headLength) {
		drawArrow(x, y, 1, 0, shaftWidth, shaftLength, headWidth, headLength);
	}

	public void drawArrowUp(int x, int y, int shaftWidth, int shaftLength, int headWidth, int headLength) {
		drawArrow(x, y, 0, -1, shaftWidth, shaftLength, headWidth, headLength);
	}

	public void drawArrowDown(int x, int y, int shaftWidth, int shaftLength, int headWidth, int headLength) {
		drawArrow(x, y, 0, 1, shaftWidth, shaftLength, headWidth, headLength);
	}

	/**
	 * The shaft starts at (x, y) and runs in the direction (dx, dy), the head beyond it.
	 */
	private void drawArrow(int x, int y, int dx, int dy, int shaftWidth, int shaftLength, int headWidth, int headLength) {
		// Widths are halved with truncation, so an odd width loses a pixel.
		int sw = shaftWidth / 2;
		int hw = headWidth / 2;
		int tip = shaftLength + headLength;
		// pairs of (distance along the arrow, distance across it)
		int[] shape = { 0, -sw, shaftLength, -sw, shaftLength, -hw, tip, 0, shaftLength, hw, shaftLength, sw, 0, sw };
		int[] points = new int[shape.length];
		for (int i = 0; i < shape.length; i += 2) {
			// Maps (along, across) onto the direction. For down (0, 1), along becomes +y and
			// across becomes -x.
			points[i] = x + dx * shape[i] - dy * shape[i + 1];
			points[i + 1] = y + dy * shape[i] + dx * shape[i + 1];
		}
		drawShape(points);
	}

	private void drawShape(int[] points) {
		g.setBackground(fillColor);
		// Filled first and outlined after, so the outline stays on top. The GC is left holding
		// both colours.
		g.fillPolygon(points);
		g.setForeground(lineColor);
		g.drawPolygon(points);
	}
}
