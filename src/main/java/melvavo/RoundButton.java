package melvavo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Runder Button: zeichnet sein Icon in einem Kreis und nimmt Klicks nur innerhalb des Kreises an.
 * The int is the diameter, which sets the initial preferred size (diameter x diameter); a caller
 * that sets another size later, such as 120x120, gets the circle drawn to that size.
 */
public class RoundButton extends JButton {

    public RoundButton(Icon icon, int diameter) {
        super(icon);
        setPreferredSize(new Dimension(diameter, diameter));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing on a copy keeps the antialiasing hint and the clip out of the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Armed means pressed with the pointer still inside, so the darker fill shows the press.
        g2.setColor(getModel().isArmed() ? getBackground().darker() : getBackground());
        g2.fill(shape());				// Kreis als Hintergrund, da der Aufrufer die eckige Füllung abschaltet
        g2.clip(shape());				// Icon nur innerhalb des Kreises zeichnen
        super.paintComponent(g2);
        g2.dispose();
    }

    @Override
    public boolean contains(int x, int y) {
        return shape().contains(x, y);	// Klicks nur innerhalb des Kreises
    }

    private Ellipse2D shape() {
        // Follows the current size, so a button that is not square gets an ellipse.
        return new Ellipse2D.Float(0, 0, getWidth(), getHeight());
    }
}
