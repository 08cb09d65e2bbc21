/*
 * Tests the MFS100API wrapper: a width query, auto-capture with a preview callback, and conversion
 * of raw grey pixels to an image. The capture test writes random bytes to the file named by
 * MFS100_FINGER and counts callback frames.
 */
package MFS100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class MFS100APITest
{
    @Test
    public void nativeCallsAnswerOnceTheClassHasLoaded()
    {
        // Reaching this assertion needs MFS100API's native side loaded; 316 matches the 316 by 354
        // buffers used below.
        assertEquals(316, MFS100API.MFS100GetWidth());
    }
    
    @Test
    public void autoCaptureForwardsFramesOnlyToThePreviewThatIsSet() throws Exception
    {
        byte[] finger = new byte[316 * 354];
        new Random(1).nextBytes(finger);
        Files.write(Paths.get(System.getenv("MFS100_FINGER")), finger);
        int[] frames = new int[1];
        MFS100API.SetContext(RawData -> frames[0]++);
        assertEquals(MFS100API.MFS100_E_SUCCESS, MFS100API.MFS100Init(new byte[100]));
        assertEquals(MFS100API.MFS100_E_SUCCESS, capture());
        assertTrue(frames[0] > 0);
        // Clearing the context must stop forwarding, so the second capture leaves the count
        // unchanged.
        MFS100API.SetContext(null);
        int seen = frames[0];
        assertEquals(MFS100API.MFS100_E_SUCCESS, capture());
        assertEquals(seen, frames[0]);
        MFS100API.MFS100Uninit();
    }
    
    private static int capture()
    {
        return MFS100API.MFS100AutoCapture(5, 40, new byte[316 * 354], new byte[2048], new byte[2048],
                new int[1], new byte[316 * 354], new int[1], new int[1], new int[1]);
    }
    
    @Test
    public void writeBmpKeepsTheFirstRow()
    {
        byte[] raw = new byte[316 * 354];
        // Row 0 spans bytes 0 to 315 and row 7 spans 2212 to 2527, giving each row its own grey
        // level.
        Arrays.fill(raw, 0, 316, (byte) 250);
        Arrays.fill(raw, 316 * 7, 316 * 8, (byte) 200);
        BufferedImage image = MFS100API.WriteBmp316_354(raw, 316, 354);
        assertEquals(new Color(250, 250, 250).getRGB(), image.getRGB(5, 0));
        assertEquals(new Color(200, 200, 200).getRGB(), image.getRGB(5, 7));
    }
}
