package MFS100;

import java.io.File;
import javax.imageio.ImageIO;

// Captures a finger with a live preview and writes it as a PNG to the file named by args[0].
class MFS100Example
{
    static int frames = 0;
    
    public static void main(String[] args) throws Exception
    {
        MFS100API.SetContext(RawData -> frames++);
        System.out.println("Init: " + MFS100API.MFS100Init(new byte[100]));
        byte[] raw = new byte[316 * 354];
        int[] quality = new int[1];
        int status = MFS100API.MFS100AutoCapture(10, 40, raw, new byte[2048], new byte[2048],
                new int[1], new byte[316 * 354], new int[1], new int[1], quality);
        System.out.println("AutoCapture: " + status + ", quality " + quality[0] + ", frames " + frames);
        ImageIO.write(MFS100API.WriteBmp316_354(raw, 316, 354), "png", new File(args[0]));
        System.out.println("Uninit: " + MFS100API.MFS100Uninit());
    }
}
