/*
 * Copies a native library stored as a class-path resource to a file on disk and loads it into the
 * JVM. Both entry points choose the target file, then share one copy-then-load step that
 * overwrites any existing file.
 */
package MFS100;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

class NativeUtils
{
    // Loads the class-path resource from a temporary folder of its own, under its own file name.
    static void loadLibraryFromJar(String path) throws IOException
    {
        File folder = Files.createTempDirectory("mfs100").toFile();
        load(path, new File(folder, new File(path).getName()));
    }
    
    // Loads the class-path resource from <java.io.tmpdir>/folder/fileName.
    static void ExtractLibraryFromJar(String path, String fileName, String folder) throws IOException
    {
        File dir = new File(System.getProperty("java.io.tmpdir"), folder);
        dir.mkdirs();
        load(path, new File(dir, fileName));
    }
    
    private static void load(String path, File file) throws IOException
    {
        try (InputStream in = NativeUtils.class.getResourceAsStream(path))
        {
            if (in == null)
            {
                // A missing resource fails here, before any file is written or loaded.
                throw new FileNotFoundException(path);
            }
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Runs after the stream has closed, so the copied file is complete.
        System.load(file.getAbsolutePath());
    }
}
