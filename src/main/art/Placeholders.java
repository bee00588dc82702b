import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the app's placeholder art: one small solid-colour PNG per drawable, in colours that tell
 * them apart and keep the button text readable. The build runs it before aapt:
 * java src/main/art/Placeholders.java OUTPUT_DRAWABLE_DIR
 */
public class Placeholders {
    public static void main(String[] args) throws IOException {
        // mkdirs lets the build pass an output directory that does not exist yet, which
        // ImageIO.write would not create.
        new File(args[0]).mkdirs();
        write(args[0], "connectbg", 16, 0x81C784);
        write(args[0], "diconnectbg", 16, 0xC62828);
        write(args[0], "ic_visibile", 48, 0x1565C0);
        write(args[0], "ic_invisibile", 48, 0x616161);
        write(args[0], "checkbox_on", 32, 0x43A047);
        write(args[0], "checkbox_off", 32, 0xBDBDBD);
    }
    /**
     * TYPE_INT_RGB has no alpha channel, so every pixel is opaque and the top byte of rgb plays no
     * part.
     */
    private static void write(String dir, String name, int size, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, new Color(rgb).getRGB());
            }
        }
        ImageIO.write(image, "png", new File(dir, name + ".png"));
    }
}
