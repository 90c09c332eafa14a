package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A horizontal progress bar: a rounded track across the width it is given,
 * filled from the leading edge in proportion to value / max.
 */
public final class ProgressGauge extends Widget {
    private static final int barHeight = 8;
    private static final int trackColor = 0xDCDDDE;
    private static final int borderColor = 0xBEBFC0;
    private static final int fillColor = 0x2B84BC;

    private int maxValue;
    private int value;

    public ProgressGauge(int maxValue, int value) {
        super(4L);
        this.maxValue = maxValue;
        this.value = value;
    }

    public final void setValue(int value) {
        if (value != this.value) {
            this.value = value;
            repaint();
        }
    }

    public final void setMaxValue(int maxValue) {
        if (maxValue != this.maxValue) {
            this.maxValue = maxValue;
            repaint();
        }
    }

    public final void layoutContent(int maxWidth, int maxHeight) {
        setSize(maxWidth, Math.min(barHeight, maxHeight));
    }

    public final void paint(Graphics g, int x, int y, int w, int h) {
        int top = y + Math.max((h - barHeight) / 2, 0);
        int height = Math.min(barHeight, h);
        g.setColor(trackColor);
        g.fillRoundRect(x, top, w, height, height, height);
        int filled = 0;
        if (this.maxValue > 0) {
            filled = (int) ((long) w * Math.max(Math.min(this.value, this.maxValue), 0) / this.maxValue);
        }
        if (filled > 0) {
            g.setColor(fillColor);
            if (DeviceInfo2.isRtlLanguage()) {
                g.fillRoundRect(x + w - filled, top, filled, height, height, height);
            } else {
                g.fillRoundRect(x, top, filled, height, height, height);
            }
        }
        g.setColor(borderColor);
        g.drawRoundRect(x, top, w - 1, height - 1, height, height);
    }
}
