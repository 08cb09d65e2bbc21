/*
 * Loads the platform's native fingerprint libraries when the class first initializes, and declares
 * the native entry points, status codes and helpers built on them. The static initializer chooses
 * files by substrings of the os.name and os.arch properties. On Windows it extracts them into a
 * folder named by a random integer, and on Linux it loads them straight from the jar. The raw-data
 * callback forwards bytes to the one static preview receiver stored by SetContext.
 */
package MFS100;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Random;

class MFS100API
{   
    static MFS100Preview mfs100Preview;
    static boolean _ShowPreview = false;
    static FingerData previewFingerData = null;
    
    // Extracts or loads the native libraries for the current platform
    static
    {
        try {     
            // Both properties are lower-cased so the substring checks below ignore case. Any
            // os.arch containing "64", such as "amd64", selects the x64 files, and anything else
            // selects x86.
            String bits = System.getProperty("os.arch").toLowerCase();
            String OS = System.getProperty("os.name").toLowerCase();
            System.out.println(OS);
            System.out.println(bits);
            
            // A new random non-negative integer names the extraction folder, so each class
            // initialization asks for a different folder. The Linux branch never uses it.
            String AbsFolder=String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
            // An operating system whose name contains neither "windows" nor "linux" loads no
            // library, so the native methods below have nothing to bind to.
            if (OS.indexOf("windows") >= 0)
            {   
                if (bits.indexOf("64") >= 0)
                {
                    NativeUtils.ExtractLibraryFromJar("/lib/win/x64/iengine_ansi_iso.dll", "iengine_ansi_iso.dll", AbsFolder);
                    NativeUtils.ExtractLibraryFromJar("/lib/win/x64/MFS100Dll.dll", "MFS100Dll.dll", AbsFolder);
                }
                else
                {
                    NativeUtils.ExtractLibraryFromJar("/lib/win/x86/iengine_ansi_iso.dll", "iengine_ansi_iso.dll", AbsFolder);
                    NativeUtils.ExtractLibraryFromJar("/lib/win/x86/MFS100Dll.dll", "MFS100Dll.dll", AbsFolder);
                }
            }
            else if(OS.indexOf("linux") >= 0) 
            {   
                String arch = "x86";
                if (bits.indexOf("64") >= 0)
                {
                    arch = "x64";
                }
                NativeUtils.loadLibraryFromJar("/lib/linux/" + arch + "/libiengine_ansi_iso.so");
                NativeUtils.loadLibraryFromJar("/lib/linux/" + arch + "/libMFS100.9009.so");
                NativeUtils.loadLibraryFromJar("/lib/linux/" + arch + "/libMFS100JNIV9.so");
               
            }
            
        }
        catch (IOException e) {
            // A library that fails to extract or load stops the class from initializing.
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Replaces any earlier receiver, and the last call wins. Passing null stops forwarding,
     * because the callback checks for null before calling.
     */
    static void SetContext(MFS100Preview preview)
    {
        mfs100Preview=preview;
    }
    
    /**
     * Zero means success and every other code listed here is negative, so a sign check separates
     * success from failure for these values.
     */
    static final int MFS100_E_SUCCESS = 0;
    static final int MFS100_E_NO_DEVICE = -1307;
    static final int MFS100_E_INVALIDPARAM = -1101;
    static final int MFS100_E_NULLPARAM = -1121;
    static final int MFS100_E_MEMORY = -1120;
    static final int MFS100_E_CORRUPT_SERIAL = -1314;
    static final int MFS100_E_UNKNOWN_SENSOR = -1142;
    static final int MFS100_E_LOAD_FIRMWARE_FAILED = -1317;
    static final int MFS100_E_NOT_INITIALIZED = -1309;
    static final int MFS100_E_SYNC_PROBLEM = -1139;
    static final int MFS100_E_OTHER = -1122;
    static final int MFS100_E_TIMEOUT = -1140;
    static final int MFS100_E_NOT_GOOD_IMAGE = -1115;
    static final int MFS100_E_BLANKIMAGE = -1114;
    static final int MFS100_E_EXTRACTOR_INIT_FAILED = -1116;
    static final int MFS100_E_FILE_IO = -1117;
    static final int MFS100_E_BAD_LICENSE = -1129;
    static final int MFS100_E_BAD_FORMAT= -1132;    
    static final int MFS100_E_BAD_VALUE = -1133;
    static final int MFS100_E_BAD_TEMPLATE = -1135;
    static final int MFS100_E_READ_ONLY = -1136;
    static final int MFS100_E_NOT_DEFINED = -1137;
    static final int MFS100_E_NULL_TEMPLATE = -1138;
    static final int MFS100_E_NOT_IMPLEMENTED = -1134;
    static final int MFS100_E_BAD_QUALITY = -1318;
    static final int MFS100_E_CAPTURING_STOPPED = -1319;
    static final int MFS100_E_LATENT_FINGER = -1320;
    static final int MFS100_E_ALREADY_START_STOP = -1321;
    static final int MFS100_E_INVALID_KEY = -1322;    
    static final int MFS100_E_UNHANDLEDEXCEPTION = -1000;
    
     static native int MFS100Init(byte[] ImgHistPercent);
    
    static native int MFS100InitWithKey(byte[] ImgHistPercent, byte[] key);
    
    static native int MFS100Uninit();
    
    static native int MFS100StartXcan();
    
    static native int MFS100StopXcan();
    
    static native int MFS100GetFrame(byte[] outImg);
    
    static native int MFS100GetWidth();
             
    static native int MFS100GetHeight();
    
    static native int MFS100DeviceConnected();
    
    static native int MFS100RotateImage(int degree);

    static native int MFS100GetQuality(byte[] img, int[] q);
    
    static native int MFS100GetNFIQ(byte[] img, int[] nfiq);
    
    /**
     * The int[] arguments, unlike the plain int ones, are arrays whose contents a callee can
     * change and the caller can then read.
     */
    static native int MFS100AutoCapture(int timeOutInSecs, int threshold, byte[] rawImg, byte[] isoTemp, byte[] ansiTemp, int[] template_len, byte[] imgWSQ, int[] wsq_len, int[] BestImgSelFlag, int[] pQuality);
    
    /**
     * Hands the raw bytes unchanged to whatever receiver SetContext last stored, and drops them
     * when none is set.
     */
    private static void MFS100AutoCaptureCallBack(byte[] RawData)
    {
        if(mfs100Preview!=null)
            {
                mfs100Preview.MFS100OnPreview(RawData);
            }
    }
    
    static native int MFS100ConvertRawToBmp(byte[] rawImg,byte[] bmpImg, int width, int height);

    static native int MFS100ExtractISOTemplate(byte[]  bmpImg,byte[] isoTemplate);
    
    static native int MFS100ExtractANSITemplate(byte[]  img,byte[] ansiTemplate);
    
    static native int MFS100ExtractISOImage(byte[]  img,byte[] bmpImage,byte noOfBitsPerPixel);
    
    static native int MFS100MatchISO(byte[] img1,byte[] img2, int noOfBitsPerPixel);
    
    static native int MFS100MatchANSI(byte[]  img1,byte[] img2,int tsc);
        
    static native int MFS100ExtractWSQImage(byte[] img,byte[] wsqImg,long compressionRatio);
    
    static native int MFS100GetSDKVersion(); 

    static native String MFS100GetMake(); 
    
    static native String MFS100GetModel();
    
    static native int MFS100IsLive(long timeOutInSecs, byte[] img,int threshold);
    
    static BufferedImage WriteBmp316_354(byte[] bytearray, long width, long height) {

        // The image is width by height, narrowed from long to int. The source array must hold at
        // least width*height bytes, or the index below runs past its end.
        BufferedImage bi = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_BYTE_GRAY);

        for (int i = 0; i < width; i++)
        {
            for (int j = 0; j < height; j++)
            {
                // Pixels are read row by row: with width 316, pixel (2, 1) comes from index 2 +
                // 1*316 = 318. Masking with 0xFF turns the signed byte into 0..255, so -1 becomes
                // 255 rather than a negative channel.
                int val = bytearray[(int)(i + j * width)] & 0xFF; 
                // Equal red, green and blue make a grey colour, which setRGB stores into the
                // single-channel grey raster.
                bi.setRGB(i, j, new Color(val, val, val).getRGB());
            }
        }
        return bi;
    }
    
    /**
     * Callers implement this to receive raw frame bytes, and an implementation receives nothing
     * until it is passed to SetContext.
     */
    static interface MFS100Preview
    {
        public void MFS100OnPreview(byte[] RawData);
    }
}
