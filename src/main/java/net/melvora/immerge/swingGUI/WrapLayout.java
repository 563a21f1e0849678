package net.melvora.immerge.swingGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;

/**
 * A FlowLayout whose preferred and minimum sizes count the rows its components wrap into at the
 * container's width, so a container that is narrower than one row grows in height. Before the
 * container has a width, the rows wrap at the screen's width.
 */
public class WrapLayout extends FlowLayout {

    public WrapLayout(int align) {
        super(align);
    }

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return wrappedSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return wrappedSize(target, false);
    }

    private Dimension wrappedSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int edges = insets.left + insets.right + 2 * getHgap();
            int targetWidth = target.getWidth() > 0 ? target.getWidth()
                    : Toolkit.getDefaultToolkit().getScreenSize().width;
            int maxRowWidth = targetWidth - edges;

            int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
            for (Component comp : target.getComponents()) {
                if (!comp.isVisible())
                    continue;
                Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
                // start a new row when this component does not fit beside the others
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxRowWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            return new Dimension(width + edges, height + insets.top + insets.bottom + 2 * getVgap());
        }
    }
}
