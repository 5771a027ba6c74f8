// Example start, standing in for Forge's loader: constructs the mod in the game folder (the working directory).
import com.norsalix.updater.PxlUpdater;

public class StartGame {
    public static void main(String[] args) {
        new PxlUpdater();
    }
}
