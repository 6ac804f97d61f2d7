import java.io.File;

/** Writes the game's stand-in resources into the directory given as the first argument. */
public class ResourceGenerator {
    public static void main(String[] args) {
        new File(args[0]).mkdirs();
    }
}
