/*
 * Converts a numbered series of BMP images, P0.bmp, P1.bmp and so on in the working directory,
 * into one raw pixel file and a C array. main asks through a modal dialog for the pixel format,
 * the C element type and the image count. It writes every pixel of each image to test.bin in the
 * chosen format, recording each image's start offset in the static table text, which it saves to
 * test.txt. It then reads test.bin back and writes test.h as a hex initialiser list of the chosen
 * element type. The class is also an AWT frame that paints a few sample shapes when constructed.
 */
package javaapplication8;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

class JavaApplication8 extends Frame {
	
    class DrawingPanel extends Panel {
        /**
         * Paints a green square, a red circle, and blue text inside a white rectangle, all at
         * fixed pixel positions.
         */
        public void paint(Graphics g) {
            // Zeichencode hier:        
            g.setColor(Color.GREEN);
            g.fillRect(20,10,50,50);
            g.setColor(Color.RED);
            g.fillOval(100,10,50,50);
            g.setColor(Color.BLUE);
            g.drawString("Hallo Welt!", 200, 40);
            g.setColor(Color.WHITE);            
            g.drawRect(180,10,100,50);
        }
    }

    /**
     * Builds a 300x100 window holding a DrawingPanel and shows it at once.
     */
    public JavaApplication8() {
        setTitle("Panel-Beispiel");
        addWindowListener(new TestWindowListener());        
        add(new DrawingPanel());
        setSize(300,100);
        setVisible(true);
    } 
    
    class TestWindowListener extends WindowAdapter {

        /**
         * Disposes the window and then ends the whole process.
         */
        public void windowClosing(WindowEvent e) {
            e.getWindow().dispose();
            System.exit(0);
        }
    }
    
    static Enumeration portList;
    static CommPortIdentifier portId;
    
    static SerialPort serialPort;
    static OutputStream outputStream;
    /**
     * Writes the image as BMP, printing the stack trace on an IOException instead of passing it
     * on.
     */
    private static void saveBMP(BufferedImage bi, String path) {
        try {
            RenderedImage rendImage = bi;
            File file = new File(path);
            ImageIO.write(rendImage, "bmp", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }    
    /**
     * pointer counts bytes written to test.bin across all images; lastpointer keeps the value it
     * had when the current image began.
     */
    static int pixels = 0;
    static int pointer = 0;
    static int lastpointer = 0;
    /**
     * Column header of the index table, with a CRLF line end; one row per image is appended in
     * main.
     */
    static String test = String.format(" %-15s, %-11s, %-10s, %s \r\n","Filename", "Width" , "Height", "Start-Address");
    /**
     * XXXX is replaced by the element count of test.h, and the "+ 1" stays in the text as written.
     */
    static String header = "static const uint8_t _picarray2[XXXXUL + 1] = {";
    static String headerint16 = "static const uint16_t _picarray[XXXXUL + 1] = {";
    static String headerint24 = "static const uint24_t _picarray[XXXXUL + 1] = {";
    static String footer = "};";
    public static void main(String... args) throws IOException {
        int value=0;
        int intvalue=0;
        // Opened for appending so that Cancel leaves test.bin as it was; it is emptied after OK.
        try (FileOutputStream fos = new FileOutputStream("test.bin", true)) {
                String[] myStrings = {"RGB24", "RGB565", "RGB8"};
                String[] myStrings2 = {"uint8_t", "uint16_t", "uint24_t"};
                JComboBox rgblist = new JComboBox(myStrings);
                JComboBox intlist = new JComboBox(myStrings2);
                rgblist.setSelectedIndex(0);
                intlist.setSelectedIndex(0);
                JTextField jtextField1 = new JTextField();
                Object[] message = {"Array format", intlist,
                                    "Output Format", rgblist,
                                    "Picture Count", jtextField1 };
                
                JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                // The dialog is modal, so this blocks until it is closed; only OK goes on to convert.
                pane.createDialog(null, "Converter").setVisible(true);
                if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) System.exit(0);
                fos.getChannel().truncate(0);
                value = rgblist.getSelectedIndex();
                intvalue = intlist.getSelectedIndex();
                // An empty or non-numeric count throws here and lands in the error dialog.
                // test.bin has already been emptied, so test.txt then holds only the header row
                // and test.h an empty array.
                int countint = Integer.parseInt(jtextField1.getText());
  
                BufferedImage res = new BufferedImage (42, 54, BufferedImage.TYPE_USHORT_565_RGB);
	
                // Runs countint times, so a count of zero or less converts no image. A missing
                // P<i>.bmp fails the read and stops the loop, keeping the bytes already written.
                for (int i = 0; i <= countint-1; i++) {
                    String filename = "P"+Integer.toString(i);
                    
                    // Start byte offset of this image inside test.bin.
                    lastpointer = pointer;
                    File file = new File(filename+".bmp");
                    BufferedImage bimage=new BufferedImage(42, 54, BufferedImage.TYPE_USHORT_565_RGB);
                    bimage = ImageIO.read(file);
                    int[] line = new int[bimage.getWidth()];
                    for (int y=0; y < bimage.getHeight(); y++){
                        // Reads one row, as default sRGB ARGB ints whatever the file's own format,
                        // into the buffer reused for every row.
                        bimage.getRGB(0,y,bimage.getWidth(),1,line,0,0);
                        for(int x=0; x < bimage.getWidth(); x++){
                            // value is the index in rgblist: 0 is RGB24 (3 bytes, red first), 1 is
                            // RGB565 (2 bytes), 2 is RGB8 (1 byte). It is chosen independently of
                            // the C element type.
                            switch (value) {
                                case 0:
                                    byte rgb1[]={0,0,0};
                                    rgb1[0] = (byte)((line[x] >> 16) & 0xFF);
                                    rgb1[1] = (byte)((line[x] >> 8) & 0xFF);
                                    rgb1[2] = (byte)((line[x]) & 0xFF);
                                    fos.write(rgb1[0]);
                                    fos.write(rgb1[1]);
                                    fos.write(rgb1[2]);
                                    pointer = pointer + 3;
                                    break;
                                case 1:
                                    int rgb2[]={0,0,0};
                                    rgb2[0] = (byte)((line[x] & 0xff0000 ) >>> 16);
                                    rgb2[1] = (byte)((line[x] & 0xff00 ) >>> 8);
                                    rgb2[2] = (byte)((line[x] & 0xff ));
                                    short rgb565 = 0;
                                    byte ret[] = {0,0};
                                    rgb2[0] >>= 3;
                                    rgb2[1] >>= 2;
                                    rgb2[2] >>= 3;
                                    short rgbb = (short)(((rgb2[0] & 0xf8) << 8) | ((rgb2[1] & 0xfc) << 3) | (rgb2[2]));

                                    // written low byte first
                                    ret = convertToRGB565(line[x]);
                                    fos.write(ret[1]);
                                    fos.write(ret[0]);
                                    pointer = pointer + 2;
                                    break;
                                case 2:
                                    byte rgb3[]={0,0,0};
                                    rgb3[0] = (byte)((line[x] >> 16) & 0xFF);
                                    rgb3[1] = (byte)((line[x] >> 8) & 0xFF);
                                    rgb3[2] = (byte)((line[x]) & 0xFF);
                                    // Keeps the top 3 bits of red, 3 of green and 2 of blue,
                                    // giving RRRGGGBB. For example 0xFF8040 gives 0xE0 | 0x10 |
                                    // 0x01 = 0xF1.
                                    byte rgbbyte = (byte)((((rgb3[0] & 0xFF)>>5)<<5)|(((rgb3[1] & 0xFF)>>5)<<2)|((rgb3[2] & 0xFF)>>6));
                                    fos.write(rgbbyte);
                                    pointer = pointer + 1;
                                    break;
                            }

                        }
                            
                    }
                    saveBMP(res,"./test.bmp");
                    // intvalue is the index in intlist: 0 is uint8_t, 1 is uint16_t, 2 is
                    // uint24_t.
                    switch (intvalue) {
                        case 0:
                            test = test +  String.format("%-15s, %-4d , %-4d, %d \r\n",i ,bimage.getWidth(), bimage.getHeight() , lastpointer);
                            break;
                        case 1:
                            // The start offset is divided by the element size so it indexes the C
                            // array. A 42x54 RGB565 image takes 4536 bytes, so the next image
                            // starts at element 2268.
                            test = test +  String.format("%-15s, %-4d , %-4d, %d \r\n",i ,bimage.getWidth(), bimage.getHeight() , lastpointer/2);
                            break;
                        case 2:
                            test = test +  String.format("%-15s, %-4d , %-4d, %d \r\n",i ,bimage.getWidth(), bimage.getHeight() , lastpointer/3);
                            break;
                    }
                    System.out.printf("loaded %dx%d pixel image%n"   , bimage.getWidth(), bimage.getHeight());
                    pixels += bimage.getWidth() * bimage.getHeight()*3;
                }
                fos.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error: \r\n Files Placed? \r\n Picture Count?");
            e.printStackTrace();          
        }
        // Runs even after a conversion error, so test.txt always holds whatever rows were
        // collected.
        try {
			File file = new File("./test.txt");
			try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(test);
                fileWriter.flush();
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Reads back everything just written, so test.h matches test.bin byte for byte.
        byte[] array = Files.readAllBytes(new File("./test.bin").toPath());
        
        try {
			File file = new File("./test.h");
			try (FileWriter fileWriter = new FileWriter(file)) {
                int sizetmp = array.length;
                switch (intvalue) {
                    case 0:
                        header = header.replace("XXXX", Integer.toString(sizetmp));
                        break;
                    case 1:  
                        // The element count is halved, rounding up, because two file bytes make one uint16_t.
                        header = headerint16.replace("XXXX", Integer.toString((sizetmp+1)/2));
                        break;
                    case 2:
                        // Three file bytes make one uint24_t, rounding up.
                        header = headerint24.replace("XXXX", Integer.toString((sizetmp+2)/3));
                        break;
                }
                fileWriter.write(header);
                // i advances by the element size, since the case bodies add 1 or 2 on top of the
                // loop's own step. The comma test works because the first element always starts at
                // i = 0.
                for (int i = 0; i < sizetmp; i++) {
                    if(i != 0) fileWriter.write(",");
                    switch (intvalue) {
                        case 0:
                            // Each byte becomes one two-digit hex element.
                            fileWriter.write(String.format("0x%02x ", (array[i] & 0xFF)));
                            break;
                        case 1:  
                            // File bytes are low byte first, so the next byte is the high half; an
                            // odd last byte gets a zero high half. A negative short still prints as
                            // four digits, so 0xffff and not a sign.
                            short val = (short)(((i+1 < sizetmp ? array[i+1] & 0xFF : 0) << 8) | (array[i] & 0XFF)); 
                            fileWriter.write( String.format("0x%04x ", val));
                            i = i + 1;
                            break;
                        case 2:
                            // RGB24 writes red first, so each element is the pixel's 0xRRGGBB; bytes
                            // missing at the end count as zero.
                            int val24 = ((array[i] & 0xFF) << 16) | ((i+1 < sizetmp ? array[i+1] & 0xFF : 0) << 8) | (i+2 < sizetmp ? array[i+2] & 0xFF : 0);
                            fileWriter.write( String.format("0x%06x ", val24));
                            i = i + 2;
                            break;
                        }
                    }
                fileWriter.write(footer);
                fileWriter.flush();
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The dialog started the AWT event thread, which would otherwise keep the JVM running
		// after main returns.
		System.exit(0);
	}
    
/**
 * Reverses the 16 bits of x: each pass takes x's lowest bit and places it at position, counting
 * down from 15. The right shift sign-extends, but only the original 16 bits are read. For example
 * 1 gives 0x8000, stored as -32768.
 */
public static short reverseBitsShort(short x)
{
    short y = 0;
    for (int position = Short.SIZE - 1; position >= 0; position--)
    {
        y += ((x & 1) << position);
        x >>= 1;
    }
    return y;
}
    
    /**
     * Scales each 8-bit channel down to 5, 6 and 5 bits and returns the packed value as {high
     * byte, low byte}.
     */
    private static byte[] convertToRGB565 ( int c ) {
            int     red   = (c >> 16) & 0xFF;
            int     green = (c >>  8) & 0xFF;
            int     blue  = (c >>  0) & 0xFF;
            // The divisors are integer divisions, 255/31 = 8 and 255/63 = 4, so 255 maps to 31 and
            // 63 and never overflows its field.
            red /= (0xFF / 31);
            green /= (0xFF / 63);
            blue /= (0xFF / 31);
            int pixel_to_send_int = 0;
            // For example 0xFF8040 gives red 31, green 32 and blue 8, so 0xF800 | 0x0400 | 0x0008
            // = 0xFC08.
            pixel_to_send_int = red << 11 | green << 5 | blue;
            byte byteH = (byte)(pixel_to_send_int >> 8 & 0xFF );
            byte byteL = (byte)(pixel_to_send_int & 0xFF);
           return new byte[] {byteH, byteL};
    }
 }
