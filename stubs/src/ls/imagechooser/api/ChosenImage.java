// Stand-in for the image chooser library's ChosenImage: the path of the thumbnail file made from
// the chosen picture.
package ls.imagechooser.api;

public class ChosenImage {
    private final String fileThumbnail;

    ChosenImage(String fileThumbnail) {
        this.fileThumbnail = fileThumbnail;
    }

    public String getFileThumbnail() {
        return fileThumbnail;
    }
}
