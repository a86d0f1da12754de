import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Class for common utility functions
 */
public class GameUtil
{

	/**
	 * Reseeding with seedTime + seed makes the same seed give the same value for the whole run.
	 * The mask drops the sign so the result lies in 0..range-1, and range must be positive.
	 */
	public static int randomInt(int seed, int range) {
		random.setSeed(seedTime + seed);
		return (random.nextInt() & 0x7FFFFFFF) % range;
	}
	
	private static final long seedTime = now();
	private static final Random random = new Random(seedTime);

	private static final Random randomSeeded = new Random(now());
	
	/**
	 * One cached slot per image id, so ids run 0..24. Images stay loaded once created.
	 */
	public static final Image[] images = new Image[25];

	/**
	 * Loads an image from the resources
	 */
	public static final Image loadImage(int id)
	{
		// On failure null is returned and the slot stays empty, so a later call tries again.
		if (images[id] == null)
		{
			System.gc();
			try
			{
				String uri = ("/" + id + ".png");
				images[id] = Image.createImage(uri);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return images[id];
	}


	public static final void drawSprite(final Graphics g, int id, final int x, final int y, final int align, final int[] clip) {
		if (id == -1) {
			return;
		}
		final Image i = loadImage(id);
		GameUtil.setClip(g, clip);
		final int imageW = i.getWidth();
		final int imageH = i.getHeight();
		// The single align value supplies both the horizontal and the vertical anchor.
		final int theX = x + GameUtil.alignX(imageW, align);
		final int theY = y + GameUtil.alignY(imageH, align);
		// Intersects the caller's clip with the image bounds. Drawing happens only while some
		// width remains.
		g.clipRect(theX, theY, imageW, imageH);
		if (g.getClipWidth() > 0) {
			g.drawImage(i, theX, theY, 0);
		}
	}

	public static final short getSpriteWidth(final int frame) {
		// Frame 47 reads index 190, width 10.
		return GameData.spriteRects[(frame << 2) + 2];
	}

	public static final short getSpriteHeight(final int frame) {
		return GameData.spriteRects[(frame << 2) + 3];
	}


	/**
	 * The image id comes from spriteFrames and the source rectangle from spriteRects. A frame of
	 * -1 draws nothing.
	 */
	public static final void drawFrame(final Graphics g, final int frame, final int x, final int y, final int align, final int[] clip) {
		if (frame == -1) {
			return;
		}
		final int sInd = frame << 2;
		final int imgId = GameData.spriteFrames[frame];
		final int frmX = GameData.spriteRects[sInd];
		final int frmY = GameData.spriteRects[sInd + 1];
		final int frmW = GameData.spriteRects[sInd + 2];
		final int frmH = GameData.spriteRects[sInd + 3];
		drawSpriteAligned(g, imgId, frmX, frmY, frmW, frmH, x, y, align, clip);
	}

	public static final void drawSpriteAligned(final Graphics g, int id, final int offsetX, final int offsetY, final int width, final int height, final int x, final int y, final int align, final int[] clip) {
		if (id == -1) {
			return;
		}
		final Image i = loadImage(id);
		GameUtil.setClip(g, clip);
		final int theX = x + GameUtil.alignX(width, align);
		final int theY = y + GameUtil.alignY(height, align);
		g.clipRect(theX, theY, width, height);
		if (g.getClipWidth() > 0) {
			// Shifting the image by the frame offset puts the frame's sub-rectangle at theX, theY.
			// The clip hides the rest of the image.
			g.drawImage(i, theX - offsetX, theY - offsetY, 0);
		}
	}
	
	
	public static final int alignX(final int width, final int align) {
		int x = 0;
		// HCENTER wins over RIGHT. A width of 65 gives -32.
		if ((align & Graphics.HCENTER) == Graphics.HCENTER) { // horizontal centered
			x = -(width >>> 1);
		}
		else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
			x = -width;
		}
		return x;
	}
	
	public static final int alignY(final int height, final int align) {
		int y = 0;
		if ((align & Graphics.VCENTER) == Graphics.VCENTER) { // vertical centered
			y = -(height >>> 1);
		}
		else if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y = -height;
		}
		return y;
	}
	
	
	/**
	 * Sets a clipping rectangle for drawing
	 */
	public static final void setClip(Graphics g, int[] clip)
	{
		// clip holds the corners x0, y0, x1, y1, not a size.
		g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
	}


	public static final int[] makeRect(final int x0, final int y0, final int x1, final int y1)
	{
		return new int[] { x0, y0, x1, y1 };
	}

	public static final int[] makeRectSized(final int x, final int y, final int w, final int h)
	{
		// makeRectSized(10, 20, 30, 40) gives {10, 20, 40, 60}.
		return makeRect(x, y, x + w, y + h);
	}

	/**
	 * Converts positive and negative <code>byte</code> values to unsigned integer values.
	 * In Java, <code>byte</code>s are always signed, but by using a special conversion method
	 * we can use unsigned values up to 255 handily (NOTE: don't use the
	 * characters of your strings for these)
	 */
	public static final int unsignedByte(byte b)
	{
		// Example: -1 gives 255, -128 gives 128.
		if (b >= 0)
			return b;
		else
			return (256 + b);
	}



	/**
	 * Java's behaviour in the remainder division (&quot;%&quot;) regarding negative numbers
	 * is arguably not the expected nor desired outcome (indeed, the result has the sign of the
	 * dividend and not of the divisor, as you'd expect). This method performs the expected
	 * operation.
	 */
	public static final int positiveMod(int a, int b)
	{
		int c;

		// b must be positive. Example: -7 mod 3 is 3 - 1 = 2; -6 mod 3 first gives 3, which maps
		// to 0.
		if (a >= 0)
		{
			c = a % b;
		}
		else
		{
			c = b - (-a % b);
			if (c == b)
				c = 0;
		}
		return c;
	}

	/**
	 * Returns a String from the resource table
	 */
	public static final String getString(int id)
	{
		return (GameData.strings[id]);
	}


	/**
	 * Draws a String from the resource table
	 */
	public static final void drawStringById(Graphics g, int id,
			int posX, int posY, int align, int[] clip,
			Font font, int colText, int colShadow)
	{
		if (id == -1)
			return;
		GameUtil.drawShadowedText(g, getString(id), posX, posY, align, clip, font,
				colText, colShadow);
	}


	/**
	 * Formats a number to a string of minimum length by adding zero characters at the left
	 * of the string
	 */
	public static final String formatPadded(int num, int len)
	{
		return padLeft("" + num, len);
	}


	/**
	 * Pads a string with zero characters as placeholders until minimum length is reached
	 */
	public static final String padLeft(String s, int len)
	{
		String r = "" + s;
		// Pads only, so longer strings are returned unchanged. padLeft("7", 3) is "007".
		while (r.length() < len)
		{
			r = ("0" + r);
		}
		return r;
	}

	/**
	 * Draws a String with positioning and text effects
	 */
	public static final void drawShadowedText(Graphics g, String s, int x, int y,
			int align, int[] clip, Font font,
			int colText, int colShadow)
	{
		GameUtil.setClip(g, clip);


		x += GameUtil.alignX(font.stringWidth(s), align);
		y += GameUtil.alignY(font.getHeight(), align);
		g.setFont(font);
		// The shadow is drawn first, 2 pixels right and down, so the text covers it.
		g.setColor(colShadow);
		g.drawString(s, x + 2, y + 2, 0);
		g.setColor(colText);
		g.drawString(s, x, y, 0);
	}

	/**
	 * Returns the system time in milliseconds
	 */
	public static final long now()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Interpolate two colors from [C1..C2] and blend them
	 */
	public static final int blendColor(int c1, int c2, int subPos, int subSize)
	{
		if (subPos <= 0)
		{
			return (c1);
		}

		// The last step returns c2 outright. The formula below therefore only runs for 0 < subPos
		// < subSize - 1, where subSize is at least 3 and never zero.
		if (subPos >= (subSize - 1))
		{
			return (c2);
		}

		// Channels blend linearly and alpha bits are dropped. Black to 0x0000FF at step 1 of 4
		// gives blue 255 * 1 / 4 = 63.
		int r = (((((c1 & 0x00FF0000) >>> 16) * (subSize - subPos) + ((c2 & 0x00FF0000) >>> 16) * (subPos)) / subSize) << 16);
		int g = (((((c1 & 0x0000FF00) >>> 8) * (subSize - subPos) + ((c2 & 0x0000FF00) >>> 8) * (subPos)) / subSize) << 8);
		int b = ((((c1 & 0x000000FF)) * (subSize - subPos) + ((c2 & 0x000000FF)) * (subPos)) / subSize);
		int c = r | g | b;
		return (c);
	}

	/**
	 * Deletes the specified RecordStore
	 */
	public static final void deleteStore(String storeName)
	{
		try
		{
			// Checked first because deleteRecordStore throws when the store does not exist.
			if (storeExists(storeName))
			{
				RecordStore.deleteRecordStore(storeName);
			}
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns whether or not the specified RecordStore exists
	 */
	public static final boolean storeExists(String name)
	{
		boolean storeExists = false;
		try
		{
			String[] recordStores = RecordStore.listRecordStores();
			// listRecordStores returns null when there are no stores. Any error reports false.
			if (recordStores != null)
			{
				for (int j = 0; j < recordStores.length && !storeExists; j++)
				{
					String availableStoreName = recordStores[j];
					storeExists = availableStoreName.equals(name);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return storeExists;
	}
	
	public static boolean fetching = false;
	
	/**
	 * Sends a request to the given URL and returns the response.
	 */
	public static final String fetch(String url) throws IOException, NumberFormatException {
		System.out.println("queryUrl(" + url + ")");
		// fetching returns to false after the whole body was read; GameMidlet.run clears it when
		// this throws.
		fetching = true;
		final StreamConnection c = (StreamConnection) Connector.open(url, Connector.READ_WRITE);
		StringBuffer response = new StringBuffer();
		try {
			InputStream is = c.openInputStream();
			try {
				int b = -1;
				while ((b = is.read()) != -1) {
					// Each byte becomes one char, so multi-byte text is not decoded here.
					response.append((char)b);
				}
			} finally {
				is.close();
			}
		} finally {
			c.close();
		}
		fetching = false;

		System.out.println("queryUrl: " + response.toString());

		return response.toString();
	}


	public static final String encodeUtf8(final String s) {
		System.out.println("encodeUTF8(" + s + ")");

		String r = "";
		final ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dOutputStream = new DataOutputStream(baOutputStream);
        try {
			dOutputStream.writeUTF(s);
        }
        catch (final IOException e) {
        }
        // writeUTF prefixes a two-byte length, so "A" encodes to "000141". padLeft keeps small
        // bytes at two hex digits.
        final byte[] b = baOutputStream.toByteArray();
        for (int i = 0; i < b.length; ++i) {
        	r += padLeft(Integer.toHexString(unsignedByte(b[i])), 2);
        }

		System.out.println("encodeUTF8=" + r);

		return r;
	}
	

	
	public static final String decodeUtf8(final String str) {
		System.out.println("decodeUTF8(" + str + ")");
		
		String r = "";
		final ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dOutputStream = new DataOutputStream(baOutputStream);
        try {
        	// Expects hex pairs in the encodeUtf8 layout, length prefix included. An odd last
        	// digit is ignored. A non-hex pair throws NumberFormatException to the caller, and a
        	// short or malformed byte sequence returns "".
        	final int len = str.length() / 2;
        	int k = 0;
System.out.println("[BEGIN]");
        	for (int i = 0; i < len; ++i) {
        		final String s = "" + str.charAt(k++) + str.charAt(k++);
System.out.print(s + " ");
    			dOutputStream.writeByte(Integer.parseInt(s, 16));
        	}
System.out.println(" [END] ");
    		final ByteArrayInputStream baInputStream = new ByteArrayInputStream(baOutputStream.toByteArray());
    		final DataInputStream dInputStream = new DataInputStream(baInputStream);
        	r = dInputStream.readUTF();
System.out.println(" > " + r);
        }
        catch (final IOException e) {
        }

        return r;
		}
	
	public static Vector split(final String str, char delim) {
		Vector<String> r = new Vector<String>();
		
		int begin = 0;
		int i = -1;
		// Empty fields between delimiters are kept, but a trailing delimiter adds none. "a,,b"
		// gives a, "", b; "a," gives only a; "" gives an empty vector.
		while (++i < str.length()) {
			if (str.charAt(i) == delim) {
				if (i - begin > 0) {
					r.addElement(str.substring(begin, i));
				}
				else {
					r.addElement("");
				}
				begin = i + 1;
			}
		}
		if (begin < i) {
			if (i - begin > 0) {
				r.addElement(str.substring(begin, i));
			}
			else {
				r.addElement("");
			}
		}
		
		return r;
	}


	public static final Font makeFont(int id) {
		// The masks match the MIDP Font face (0, 32, 64), style (bits 1, 2, 4) and size (0, 8, 16)
		// values, so fontCode and makeFont round-trip. Proportional bold large is 64 | 1 | 16 =
		// 81.
		int face = id & 0x60;
		int style = id & 0x07;
		int size = id & 0x18;
		return(Font.getFont(face, style, size));
	}

	public static final byte fontCode(Font f) {
		byte b = (byte) (f.getFace() | f.getStyle() | f.getSize());
		return (b);
	}


	/**
	 * Breaks a text into lines fitting the clip width. Layout of the result:
	 * [0] font code, [1] line count, [2] widest line, [3..6] clip rectangle,
	 * [7] scroll offset, [8] maximum scroll offset, then per line start, end and width.
	 */
	public static final short[] layoutText(String str, Font font, int[] clip) {
		int w = clip[2] - clip[0];
		int clipHeight = clip[3] - clip[1];
		// Nine header shorts plus room for 25 lines of three.
		short[] r = new short[84];

		r[0] = GameUtil.fontCode(font);

		//line count, widest line
		r[1] = 0;
		r[2] = 0;

		//clip rectangle
		r[3] = (short) clip[0];
		r[4] = (short) clip[1];
		r[5] = (short) clip[2];
		r[6] = (short) clip[3];

		//scroll offset
		r[7] = 0;

		int pos = 9;

		int textLen = str.length();

		char character;
		int x = 0;
		int lastBreak = 0;
		int lineStart = 0;
		int line_width = 0;

		while (x < str.length()) {
			if (pos >= r.length - 2) {
				short[] oldResult = r;
				int oldLen = r.length;
				// Growing doubles the per-line area: 84 becomes 9 + 75 * 2 = 159.
				int newLen = 9 + (oldLen - 9) * 2;

				r = new short[newLen];
				System.arraycopy(oldResult, 0, r, 0, oldLen);
			}

			character = str.charAt(x);
			int character_width = 0;

			// A newline ends the line without being part of it, and the next line starts after it.
			if (character == '\n') {
				r[pos++] = (short) lineStart;
				r[pos++] = (short) x;
				r[pos++] = (short) line_width;
				r[1]++;
				r[2] = (short) Math.max(r[2], line_width);

				line_width = 0;
				x++;
				lineStart = x;
				lastBreak = x;
				continue;
			}

			if (character == ' ') {
				lastBreak = x;
			}

			character_width = font.charWidth(character);

			// An overlong line breaks at the last space or punctuation mark since its start and
			// resumes past the space, or right after the mark. With no such mark it breaks mid-word
			// at the current character.
			if (line_width + character_width > w) {
				r[pos++] = (short) lineStart;
				if (lastBreak == lineStart) {
					r[pos++] = (short) x;
				}
				else {
					r[pos++] = (short) lastBreak;
					line_width = font.substringWidth(str, lineStart, lastBreak - lineStart);
					x = lastBreak + (str.charAt(lastBreak) == ' ' ? 1 : 0);
				}
				r[pos++] = (short) line_width;
				r[1]++;
				r[2] = (short) Math.max(r[2], line_width);

				line_width = 0;
				lineStart = x;
				lastBreak = x;
				continue;
			}

			line_width += character_width;
			x++;

			// Punctuation allows a break after it. The last character instead closes the final
			// line.
			if (x != textLen) {
				switch (character) {
					case '!':
					case ',':
					case '-':
					case '.':
					case ':':
					case ';':
					case '?':
						lastBreak = x;
						break;
				}
			}
			else {
				r[pos++] = (short) lineStart;
				r[pos++] = (short) x;
				r[pos++] = (short) line_width;
				r[1]++;
				r[2] = (short) Math.max(r[2], line_width);

				line_width = 0;
				lineStart = x;
				lastBreak = x;
				break;
			}
		}


		int textHeight = r[1] * font.getHeight();
		System.out.println("textHeight=" + textHeight + " clipHeight=" + clipHeight + " lines=" + r[1] + " font.getHeight()=" + font.getHeight());
		// Maximum scroll is total text height minus clip height, never below 0. Ten lines of 14
		// pixels in a 100-pixel clip give 40, and empty text gives 0.
		r[8] = (short) Math.max(0, textHeight - clipHeight);
		return r;
	}
	
	public static final void drawLayout(Graphics g, int x0, int y0, String str, short[] gameText, int color, int align) {
		Font font = makeFont(gameText[0]);
		int lineH = font.getHeight();
		
		int boxX = x0 + gameText[3];
		int y = y0 - gameText[7];
		int lineY = y + gameText[4];

		int pos = 9;
		int boxWidth = gameText[5] - gameText[3];
		int boxHeight = gameText[6] - gameText[4];
		g.setClip(boxX, gameText[4], boxWidth, boxHeight);

		g.setFont(font);
		g.setColor(color);
		int startX;

		for (int i = 0; i < gameText[1]; i++) {
			int lineStart = gameText[pos++];
			int lineEnd = gameText[pos++];
			short lineW = gameText[pos++];
			String subString = str.substring(lineStart, lineEnd);
			// Subtracting alignX shifts the line right. A 60-pixel line in a 100-pixel box moves
			// 40 with RIGHT and 20 with HCENTER.
			startX = (boxX - GameUtil.alignX(boxWidth-lineW, align));
			g.drawString(subString, startX, lineY, 0);
			lineY += lineH;
		}

		// A positive maximum scroll implies at least one line, so the divisions below never divide
		// by zero.
		if (gameText[8] > 0) {
			int figX = 2;
			int figY = 2;
			int figW = GameUtil.getSpriteWidth(47) - figX;
			int figH = GameUtil.getSpriteHeight(47);

			int[] clip = {
				gameText[5] + figX,
				gameText[4] + figH + figY,
				gameText[5] + figW,
				gameText[6] - figH - figY
			};
			GameUtil.setClip(g, clip);
            
			//scroll bar track
			g.setColor(0x202040);
			// The clip set above limits this fixed-size fill to the track column.
			g.fillRect(0, 0, 176, 208);

			int scroll_h = boxHeight - 2 * figH - 4;
			// Thumb height is track height squared over total text height. An 80-pixel track over
			// 160 pixels of text gives 40.
			scroll_h = scroll_h * scroll_h / (lineH * gameText[1]);
			int offsetY = (boxHeight - 2 * figH - 4 - scroll_h) * gameText[7] / gameText[8];
			//scroll bar thumb
			g.setColor(0x404080);
			g.fillRect(clip[0], clip[1] + offsetY, figW, scroll_h);

			if (!GameCanvas.instance.paused) {
				// blinkPhase alternates between 0 and 1 every 100 ms and holds while paused. It
				// moves the arrows by one pixel.
				GameCanvas.blinkPhase = (((int)(System.currentTimeMillis() / 100L)) & 0x01);
			}
			// The up arrow shows once scrolled down, and the down arrow until the offset reaches
			// the maximum minus one.
			if (gameText[7] > 0) {
				drawFrame(g, 47, gameText[5], gameText[4] + 1 - GameCanvas.blinkPhase, 0, GameCanvas.clipRect);
			}
			if (gameText[7] < gameText[8] - 1) {
				drawFrame(g, 48, gameText[5], gameText[6] - 1 + GameCanvas.blinkPhase, Graphics.BOTTOM, GameCanvas.clipRect);
			}
		}
	}

	/**
	 * Java only has a very basic replace method
	 */
	public static final String replaceAll(String str, String find, String rep)
	{
		String s = "";
		int pos = -1;
		for (;;)
		{
			// Matches are replaced left to right, and the replacement is not rescanned. "aaa" with
			// "aa" replaced by "b" gives "ba".
			int index = str.indexOf(find, pos + 1);
			if (index < 0)
			{
				s += str.substring(pos + 1);
				break;
			}
			s += str.substring(pos + 1, index);
			s += rep;
			pos = index + find.length() - 1;
		}
		System.out.println(s);
		return s;
	}


}
