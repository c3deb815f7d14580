import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Jetifies AARs in place, as Android's own build does for libraries made for the old support
 * library: their classes, layouts and manifests then name AndroidX instead.
 * Usage: java -cp <jetifier-processor and its dependencies> tools/Jetify.java <aar>...
 */
public class Jetify {

    public static void main(String[] args) throws Exception {
        Set<FileMapping> files = new HashSet<>();
        for (String aar : args) {
            files.add(new FileMapping(new File(aar), new File(aar + ".jetified")));
        }
        // The defaults of the jetifier's own command line: not strict, so a type that its map
        // lacks is moved by its package's rule.
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false,
                true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS()).transform2(files, true, false);
        for (FileMapping file : files) {
            Files.move(file.getTo().toPath(), file.getFrom().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
