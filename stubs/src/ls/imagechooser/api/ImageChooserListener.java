// Stand-in for the image chooser library's ImageChooserListener (ls.imagechooser.api).
package ls.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);

    void onImagesChosen(ChosenImages images);
}
