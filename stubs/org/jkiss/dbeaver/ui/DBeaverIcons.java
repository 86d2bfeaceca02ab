// Stand-in for the host: one cached blank 16x16 placeholder image per icon.
package org.jkiss.dbeaver.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.model.DBIcon;

public class DBeaverIcons {

    private static final Map<DBIcon, ImageDescriptor> DESCRIPTORS = new HashMap<>();
    private static final Map<DBIcon, Image> IMAGES = new HashMap<>();

    public static synchronized ImageDescriptor getImageDescriptor(DBIcon icon) {
        return DESCRIPTORS.computeIfAbsent(icon, i -> {
            // Every icon gets a blank 16x16 image here, while the host loads the icon's own image
            // file.
            ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB(255, 255, 255), new RGB(0, 0, 0)));
            data.transparentPixel = 0;
            return ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null);
        });
    }

    public static synchronized Image getImage(DBIcon icon) {
        return IMAGES.computeIfAbsent(icon, i -> getImageDescriptor(i).createImage(Display.getDefault()));
    }
}
