// Stand-in for the image chooser library's ChosenImages (multiple picks; the stand-in manager
// offers single picks only, so it never hands one out).
package ls.imagechooser.api;

import java.util.ArrayList;
import java.util.List;

public class ChosenImages {
    private final List<ChosenImage> images = new ArrayList<>();

    public int size() {
        return images.size();
    }

    public ChosenImage getImage(int index) {
        return images.get(index);
    }
}
